/*
 * Signs in as the admin and drives the switch screen opened from the drawer. The tests cover
 * searching accounts, picking one to view, handing the result back to the campaign list and going
 * back to the admin's own view. They also check that the screen stays usable when the server
 * forgets its tokens or doesn't answer, and that only the ten newest previously used accounts are
 * kept. accounts and pick read the result list by position, skipping header rows, and returnResult
 * delivers the switch screen's result code to the main screen by hand.
 */
package com.obritor.obritor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obritor.obritor.bean.AccountItem;
import com.obritor.obritor.connection.MobileWebApi;
import com.obritor.obritor.sqlite.TuMoDBController;
import com.obritor.obritor.ui.MainActivity;
import com.obritor.obritor.ui.SwitchAccountActivity;
import com.obritor.obritor.util.TMReference;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import standin.ObritorServer;

public class SwitchAccountTest extends AppTestBase {

    /**
     * Settles pending work, then reads the email of every row below the headers. A hint row, such
     * as the type-at-least-three text, shows up here as its email.
     */
    private static List<String> accounts(SwitchAccountActivity switcher) {
        ListView list = switcher.findViewById(R.id.saResultLV);
        settle();
        List<String> texts = new ArrayList<String>();
        for (int i = list.getHeaderViewsCount(); i < list.getCount(); i++) {
            texts.add(((AccountItem) list.getItemAtPosition(i)).email);
        }
        return texts;
    }

    private static void pick(SwitchAccountActivity switcher, String email) {
        ListView list = switcher.findViewById(R.id.saResultLV);
        for (int i = list.getHeaderViewsCount(); i < list.getCount(); i++) {
            if (email.equals(((AccountItem) list.getItemAtPosition(i)).email)) {
                // Clicks the row by its list position, which counts the header rows; i is passed
                // as both position and id.
                list.performItemClick(null, i, i);
                return;
            }
        }
        // Throws when no row has the email, so a missing search result fails the test here rather
        // than later.
        throw new AssertionError("no account " + email);
    }

    private SwitchAccountActivity openSwitcher(MainActivity main) {
        main.findViewById(R.id.drawerView).findViewById(R.id.slideSwitchLL).performClick();
        return follow(main, SwitchAccountActivity.class);
    }

    private static int campaigns(MainActivity main) {
        return ((ListView) main.findViewById(R.id.mainLV)).getAdapter().getCount();
    }

    /** What the switch screen hands back to the campaign list when it finishes. */
    private static void returnResult(MainActivity main, Activity switcher) {
        waitUntil("the switch screen to finish", switcher::isFinishing);
        // The switch screen was started for a result, and Robolectric doesn't deliver that result
        // by itself. This hands the switch screen's result code to main with the same request
        // intent and no data.
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(request, shadowOf(switcher).getResultCode(), null);
    }

    @Test
    public void adminSearchesAViewsAnotherAccountAndReturns() {
        MainActivity main = signIn("admin@obritor.example", "admin-pass");
        assertEquals(1, campaigns(main));
        View drawer = main.findViewById(R.id.drawerView);
        assertEquals(View.VISIBLE, drawer.findViewById(R.id.slideSwitchLL).getVisibility());
        SwitchAccountActivity switcher = openSwitcher(main);
        assertEquals(View.VISIBLE, switcher.findViewById(R.id.saInfoLL).getVisibility());

        EditText search = switcher.findViewById(R.id.searchET);
        search.requestFocus();
        // Until three characters are typed, the list holds only the hint row; "ex" has two and
        // still shows it.
        assertEquals(switcher.getString(R.string.type_at_least_three), accounts(switcher).get(0));
        search.setText("ex");
        settle();
        assertEquals(switcher.getString(R.string.type_at_least_three), accounts(switcher).get(0));
        search.setText("advertiser");
        // Typing starts the search only after a pause, so the test waits for the results;
        // "advertiser" matches one account.
        waitUntil("the search results after a pause", () -> accounts(switcher).contains("ann@advertiser.example"));
        assertEquals(1, accounts(switcher).size());

        search.setText("exa");
        // Enter searches at once, and "exa" matches all four accounts' emails.
        search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        waitUntil("every account", () -> accounts(switcher).size() == 4);

        pick(switcher, "ann@advertiser.example");
        returnResult(main, switcher);
        // Viewing another account changes the viewed user, not the signed-in one, and takes on the
        // viewed account's currency.
        assertEquals("ann@advertiser.example", ObriTorApplication.instance().viewUser().userName);
        assertEquals("admin@obritor.example", ObriTorApplication.instance().currentUser().userName);
        assertEquals("€", TMReference.instance().getCurrency());
        waitUntil("ann's campaigns", () -> campaigns(main) == 3);
        assertEquals("ann@advertiser.example", ((TextView) drawer.findViewById(R.id.slideCurrentTV)).getText().toString());

        // the account is now among the previously used ones
        SwitchAccountActivity again = openSwitcher(main);
        assertEquals(View.VISIBLE, again.findViewById(R.id.saResultLV).getVisibility());
        // Row 0 is the previously used header, so accounts skips it and lists only ann.
        assertEquals(again.getString(R.string.previous_used), ((TextView) ((ListView) again.findViewById(R.id.saResultLV))
                .getAdapter().getView(0, null, null)).getText().toString());
        assertEquals(List.of("ann@advertiser.example"), accounts(again));
        again.finish();

        // Tapping the signed-in user's name in the drawer goes back to the admin's own view and
        // currency.
        drawer.findViewById(R.id.slideNameTV).performClick();
        assertEquals("admin@obritor.example", ObriTorApplication.instance().viewUser().userName);
        assertEquals("$", TMReference.instance().getCurrency());
        waitUntil("the admin's campaigns", () -> campaigns(main) == 1);
    }

    @Test
    public void aRefusedSearchOrAFailedPickLeavesTheScreenUsable() throws Exception {
        MainActivity main = signIn("admin@obritor.example", "admin-pass");
        SwitchAccountActivity switcher = openSwitcher(main);
        EditText search = switcher.findViewById(R.id.searchET);
        search.requestFocus();
        // a restarted stand-in refuses the old token: the session is renewed and searches go on
        String oldToken = TMReference.instance().getCToken();
        // A new ObritorServer keeps no tokens from the old one, so the next search is refused with
        // 401. The test waits for the app to get a new token and go on searching.
        server.stop();
        server = new ObritorServer(0);
        System.setProperty(MobileWebApi.SERVER_PROPERTY, server.url());
        search.setText("rita");
        search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        waitUntil("a new token", () -> !oldToken.equals(TMReference.instance().getCToken()));
        // the search that the typing started runs after its pause
        waitUntil("rita", () -> accounts(switcher).contains("rita@readonly.example"));

        // a pick that gets no answer hides the loading and keeps the screen
        System.setProperty(MobileWebApi.SERVER_PROPERTY, "http://127.0.0.1:1");
        pick(switcher, "rita@readonly.example");
        // The pick shows a loading dialog; after the failed request it must be hidden, with the
        // switch screen still open.
        waitUntil("the loading to hide", () -> !ShadowDialog.getLatestDialog().isShowing());
        assertFalse(switcher.isFinishing());
    }

    @Test
    public void previouslyUsedAccountsKeepTheTenNewest() {
        MainActivity main = signIn("admin@obritor.example", "admin-pass");
        // Ten stored accounts fill the previously used list before the pick adds an eleventh.
        for (int i = 0; i < 10; i++) {
            AccountItem item = new AccountItem();
            item.userid = "90" + i;
            item.email = "old" + i + "@example.com";
            TuMoDBController.instance().db_insertAccount(item);
        }
        SwitchAccountActivity switcher = openSwitcher(main);
        EditText search = switcher.findViewById(R.id.searchET);
        search.requestFocus();
        search.setText("rita");
        search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        waitUntil("rita", () -> accounts(switcher).contains("rita@readonly.example"));
        pick(switcher, "rita@readonly.example");
        waitUntil("the switch", switcher::isFinishing);

        List<AccountItem> kept = TuMoDBController.instance().db_getAccounts();
        // Eleven accounts were stored but ten are kept. Rita, the newest, is first and old1 is
        // last, so old0, the oldest, was dropped.
        assertEquals(10, kept.size());
        assertEquals("rita@readonly.example", kept.get(0).email);
        assertEquals("old1@example.com", kept.get(9).email);
        // The switch flag stays set after switching to another account.
        assertTrue(TMReference.instance().isSwitchAccount());
    }
}
