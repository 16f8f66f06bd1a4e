/*
 * Signs in through the login screen against a fresh ObritorServer from AppTestBase, then checks
 * the campaign list screen end to end: paging and refresh, token renewal after the server forgets
 * sessions, name search, favourites, opening a campaign, the side drawer, exiting and the store
 * update prompt. Tests change server.data before or between actions. They then wait on the list
 * adapter's count or on started activities, because loads arrive on the main looper only as time
 * is idled.
 */
package com.obritor.obritor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obritor.obritor.connection.MobileWebApi;
import com.obritor.obritor.ui.CampaignDetailActivity;
import com.obritor.obritor.ui.LoginActivity;
import com.obritor.obritor.ui.MainActivity;
import com.obritor.obritor.ui.NoPackDetailActivity;
import com.obritor.obritor.util.TMReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Arrays;

import standin.ObritorServer;

public class CampaignListTest extends AppTestBase {

    /**
     * Every test signs in as this account, with password "ann-pass".
     */
    private static final String ANN = "ann@advertiser.example";

    /**
     * Calls the listener that MainActivity registered, read from SwipeRefreshLayout's private
     * mListener field, so a refresh runs without a pull gesture; it depends on that field's name
     * in the support library.
     */
    private static void pullToRefresh(MainActivity main) throws Exception {
        SwipeRefreshLayout layout = main.findViewById(R.id.mainSRL);
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    private static int count(MainActivity main) {
        return ((ListView) main.findViewById(R.id.mainLV)).getAdapter().getCount();
    }

    @Test
    public void listsEveryPageWithoutInactiveCampaignsNewestFirstAndRefreshes() throws Exception {
        JSONArray campaigns = server.data.getJSONArray("campaigns");
        // Adds 1001 campaigns dated 2025-01-01; only index 1000 is Inactive, so 1000 of them
        // should be listed.
        for (int i = 0; i < 1001; i++) {
            campaigns.put(new JSONObject().put("campaign_id", "9" + i).put("account_id", "2")
                    .put("campaign_name", "Bulk " + i).put("advertiser_id", "1").put("start_time", "2025-01-01")
                    .put("end_time", "2025-12-31").put("status", i == 1000 ? "Inactive" : "Active").put("timezone_id", "UTC"));
        }
        MainActivity main = signIn(ANN, "ann-pass");
        // 1003 is the three seeded campaigns plus the 1000 active bulk rows, so this holds only
        // once every page has been fetched and the inactive row left out.
        waitUntil("both pages", () -> count(main) == 1003);
        // Only laid-out rows are read, so just the first four are checked: the seeded campaigns,
        // then the first bulk row.
        assertEquals(Arrays.asList("Winter Sale", "Summer Promo", "Spring Launch", "Bulk 0"),
                rowTexts(main.findViewById(R.id.mainLV), R.id.campaignNameTV).subList(0, 4));

        // Copies campaign 2004 through its JSON text so that changing the copy leaves 2004 as it
        // was; the later start date should put it first.
        campaigns.put(new JSONObject(stored("campaigns", "campaign_id", "2004").toString())
                .put("campaign_id", "2005").put("campaign_name", "New Year").put("start_time", "2026-12-31"));
        pullToRefresh(main);
        // 1004 rather than 2007 shows that the refresh replaces the rows instead of appending to
        // them.
        waitUntil("the new campaign", () -> count(main) == 1004);
        assertEquals("New Year", rowTexts(main.findViewById(R.id.mainLV), R.id.campaignNameTV).get(0));
    }

    @Test
    public void anExpiredSessionRefreshesTheTokenOrGoesBackToLogin() throws Exception {
        MainActivity main = signIn(ANN, "ann-pass");
        String oldToken = TMReference.instance().getCToken();
        // a restarted stand-in has forgotten every token
        server.stop();
        server = new ObritorServer(0);
        // The new server has its own url, so the app's server setting is pointed at it before the
        // next request.
        System.setProperty(MobileWebApi.SERVER_PROPERTY, server.url());
        pullToRefresh(main);
        // The old token is unknown to the restarted server, so the refresh only succeeds once the
        // app has obtained a new one.
        waitUntil("a new token", () -> !oldToken.equals(TMReference.instance().getCToken()));
        assertEquals(TMReference.instance().getCToken(), TMReference.instance().getVToken());
        settle();
        pullToRefresh(main);
        settle();
        // A second refresh with the renewed token loads the three campaigns again.
        assertEquals(3, count(main));

        server.stop();
        server = new ObritorServer(0);
        System.setProperty(MobileWebApi.SERVER_PROPERTY, server.url());
        // Edits the new server's live data, so renewing the session fails and the refresh ends on
        // the login screen.
        stored("users", "user_id", "201").put("password", "changed");
        pullToRefresh(main);
        follow(main, LoginActivity.class);
    }

    @Test
    public void searchesByNameWithEscapedWildcardsAndClears() throws Exception {
        // Adds a copy of campaign 2004 whose name holds % and _, the characters SQL LIKE treats as
        // wildcards.
        server.data.getJSONArray("campaigns").put(new JSONObject(stored("campaigns", "campaign_id", "2004").toString())
                .put("campaign_id", "2006").put("campaign_name", "50% Off_Sale"));
        MainActivity main = signIn(ANN, "ann-pass");
        EditText search = main.findViewById(R.id.searchET);
        ListView list = main.findViewById(R.id.mainLV);
        search.setText("summer");
        // Enter starts the search; "summer" finds "Summer Promo" despite the different case.
        search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        waitUntil("one match", () -> count(main) == 1);
        assertEquals(Arrays.asList("Summer Promo"), rowTexts(list, R.id.campaignNameTV));

        // Taken as a wildcard, "%" would match every name; a single match shows that it is
        // searched literally.
        search.setText("%");
        search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        waitUntil("the literal match", () -> count(main) == 1);
        assertEquals(Arrays.asList("50% Off_Sale"), rowTexts(list, R.id.campaignNameTV));

        // Four rows are the three seeded campaigns plus the added one.
        main.onSearchClearClicked(null);
        waitUntil("all campaigns", () -> count(main) == 4);
        assertEquals("", search.getText().toString());
    }

    @Test
    public void starsFavouritesListsThemAndShowsNoResultWhenTheLastGoes() {
        MainActivity main = signIn(ANN, "ann-pass");
        ListView list = main.findViewById(R.id.mainLV);
        // The row is looked up again after the click because the list may rebind its views.
        row(list, R.id.campaignNameTV, "Summer Promo").findViewById(R.id.campaignStarIV).performClick();
        assertTrue(row(list, R.id.campaignNameTV, "Summer Promo").findViewById(R.id.campaignStarIV).isSelected());

        main.findViewById(R.id.favIV).performClick();
        assertTrue(main.findViewById(R.id.favIV).isSelected());
        assertEquals(View.GONE, main.findViewById(R.id.searchRL).getVisibility());
        assertEquals(Arrays.asList("Summer Promo"), rowTexts(list, R.id.campaignNameTV));

        // Unstarring the only row in the favourites view removes the favourite itself, so the list
        // empties and the no-result text shows.
        list.getChildAt(0).findViewById(R.id.campaignStarIV).performClick();
        settle();
        assertEquals(0, list.getAdapter().getCount());
        assertVisible(main.findViewById(R.id.mainNoResultTV));

        // Leaving the filter lists every campaign again, with Summer Promo no longer starred.
        main.findViewById(R.id.favIV).performClick();
        assertFalse(row(list, R.id.campaignNameTV, "Summer Promo").findViewById(R.id.campaignStarIV).isSelected());
    }

    @Test
    public void opensACampaignByWhetherItHasPackages() {
        MainActivity main = signIn(ANN, "ann-pass");
        ListView list = main.findViewById(R.id.mainLV);
        View spring = row(list, R.id.campaignNameTV, "Spring Launch");
        // getPositionForView counts header rows, so the position matches what the list's click
        // listener receives.
        list.performItemClick(spring, list.getPositionForView(spring), 0);
        CampaignDetailActivity detail = follow(main, CampaignDetailActivity.class);
        assertEquals("2001", detail.getIntent().getStringExtra(CampaignDetailActivity.CAMPAIGN_REQUEST_ID));
        assertEquals("America/New_York", detail.getIntent().getStringExtra(CampaignDetailActivity.CAMPAIGN_REQUEST_TIMEZONE));

        View summer = row(list, R.id.campaignNameTV, "Summer Promo");
        list.performItemClick(summer, list.getPositionForView(summer), 0);
        // Summer Promo opens the no-package screen instead, flagged as opened from the list.
        NoPackDetailActivity noPack = follow(main, NoPackDetailActivity.class);
        assertTrue(noPack.getIntent().getBooleanExtra(CampaignDetailActivity.CAMPAIGN_NO_PACK_FROM_MAIN, false));
    }

    @Test
    public void drawerShowsTheUserAndVersionSendsFeedbackAndLogsOut() {
        MainActivity main = signIn(ANN, "ann-pass");
        View drawer = main.findViewById(R.id.drawerView);
        main.onShowDrawerClicked(null);
        // The drawer cuts the email to its first nine characters plus an ellipsis, while the
        // current-account line shows it whole.
        assertEquals("ann@adver\u2026", ((TextView) drawer.findViewById(R.id.slideNameTV)).getText().toString());
        assertEquals(ANN, ((TextView) drawer.findViewById(R.id.slideCurrentTV)).getText().toString());
        assertEquals("Version: 1.0", ((TextView) drawer.findViewById(R.id.slideVersionTV)).getText().toString());
        assertEquals(View.GONE, drawer.findViewById(R.id.slideSwitchLL).getVisibility());

        drawer.findViewById(R.id.slideFeedbackLL).performClick();
        Intent mail = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:feedback@app.example", mail.getDataString());

        drawer.findViewById(R.id.slideLogoutLL).performClick();
        // Confirming logout returns to the login screen and resets the stored login time to -1.
        AlertDialog logout = (AlertDialog) ShadowDialog.getLatestDialog();
        logout.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        follow(main, LoginActivity.class);
        assertEquals(-1, TMReference.instance().getLoginTime());
    }

    @Test
    public void backOnTheListAsksBeforeExiting() {
        MainActivity main = signIn(ANN, "ann-pass");
        // Back only shows the exit prompt; the activity finishes after its positive button is
        // clicked.
        main.onBackPressed();
        AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.exit_remind), shadowOf(exit).getMessage().toString());
        assertFalse(main.isFinishing());
        exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(main.isFinishing());
    }

    @Test
    public void aNewerStoreVersionSendsTheUserToTheStore() throws Exception {
        // Signing in leaves a saved session for the auto-login launch below to reuse.
        signIn(ANN, "ann-pass").finish();
        // versions compare part by part as numbers: 1.10 is newer than 1.9
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo("com.obritor.obritor").versionName = "1.9";
        server.data.put("store_version", "1.10");
        MainActivity main = launch(MainActivity.class, new Intent().putExtra(MainActivity.TM_AUTO_LOGIN, true));
        // The update prompt is a support-library AlertDialog, so the wait checks for that type to
        // skip any other dialog.
        waitUntil("the update dialog", () -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        android.support.v7.app.AlertDialog update = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("the store", () -> shadowOf(main).peekNextStartedActivity() != null);
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.obritor.obritor", store.getDataString());
        assertNotEquals("", TMReference.instance().getUpdatedVersionName());
    }
}
