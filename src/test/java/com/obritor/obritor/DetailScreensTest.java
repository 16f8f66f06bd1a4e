/*
 * Drives the campaign, package, no-package and placement detail screens against the shared test
 * server and checks what each list and header shows. Each test signs in, taps rows down the chain
 * and waits for the next screen's rows to load. Headers, metric slots, sorting, the date range
 * menu, pull to refresh, the edit dialog and swipe actions are then checked. Most tests check
 * results twice: on screen, and in the server records read back through stored() or the local
 * database. The metric slots and the date range live in the TMReference singleton, so a test that
 * saves them changes what later screens in the same test show.
 */
package com.obritor.obritor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obritor.obritor.connection.MobileWebApi;
import com.obritor.obritor.sqlite.TuMoDBController;
import com.obritor.obritor.ui.CampaignDetailActivity;
import com.obritor.obritor.ui.MainActivity;
import com.obritor.obritor.ui.NoPackDetailActivity;
import com.obritor.obritor.ui.PackageDetailActivity;
import com.obritor.obritor.ui.PlacementDetailActivity;
import com.obritor.obritor.util.TMReference;
import com.obritor.obritor.widget.PlacementEditDialog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

public class DetailScreensTest extends AppTestBase {

    /**
     * Every detail screen in these tests puts its rows in the list with this id, so all the
     * helpers below find rows through it.
     */
    private static ListView list(Activity activity) {
        return activity.findViewById(R.id.detailCalendarLV);
    }

    private static List<String> names(Activity activity) {
        return rowTexts(list(activity), R.id.swipeNameTV);
    }

    /**
     * Finds the row whose name text matches and reads its value text; this is the figure for
     * whichever metric the first header slot holds.
     */
    private static String value(Activity activity, String name) {
        return ((TextView) row(list(activity), R.id.swipeNameTV, name).findViewById(R.id.swipeValueTV)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The adapter count is one above the row count because the list also carries a header view,
     * the child at position 0 that the tests click for slots and sorting. Waiting for the exact
     * count and then settling keeps the tests from asserting against a half-bound list.
     */
    private static <T extends Activity> T loaded(T activity, int rows) {
        waitUntil("the rows", () -> list(activity).getAdapter().getCount() == rows + 1);
        settle();
        return activity;
    }

    /**
     * Signs in and taps the named campaign row in the main list. It then follows the started
     * CampaignDetailActivity and waits for the given number of package rows.
     */
    private CampaignDetailActivity openCampaign(String user, String password, String campaign, int rows) {
        MainActivity main = signIn(user, password);
        ListView campaigns = main.findViewById(R.id.mainLV);
        View row = row(campaigns, R.id.campaignNameTV, campaign);
        campaigns.performItemClick(row, campaigns.getPositionForView(row), 0);
        return loaded(follow(main, CampaignDetailActivity.class), rows);
    }

    /**
     * Taps inside the named row rather than calling performItemClick, so the row's own touch
     * handling opens the next screen.
     */
    private static <T extends Activity> T open(Activity from, String name, Class<T> type, int rows) {
        tap(row(list(from), R.id.swipeNameTV, name), 10, 10);
        return loaded(follow(from, type), rows);
    }

    /**
     * Walks from the Spring Launch campaign through Video Package to Homepage Video. The row
     * counts 3, 2 and 3 are the rows each screen lists for this account.
     */
    private PlacementDetailActivity homepageVideo() {
        PackageDetailActivity pack = open(openCampaign("ann@advertiser.example", "ann-pass", "Spring Launch", 3),
                "Video Package", PackageDetailActivity.class, 2);
        return open(pack, "Homepage Video", PlacementDetailActivity.class, 3);
    }

    /**
     * Fires the refresh callback directly, the same one a pull gesture would reach. It reads the
     * support library's private field mListener by reflection, so getDeclaredField throws
     * NoSuchFieldException if that field is renamed.
     */
    private static void pullToRefresh(Activity activity) throws Exception {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(activity.findViewById(R.id.detailCalendarSL))).onRefresh();
    }

    /**
     * Walks the cursor from its current position and returns the status of the first row whose id
     * column equals id. It returns null when no row matches, and the finally block closes the
     * cursor either way.
     */
    private static String dbStatus(Cursor cursor, String idColumn, String id) {
        try {
            while (cursor.moveToNext()) {
                if (id.equals(cursor.getString(cursor.getColumnIndex(idColumn)))) {
                    return cursor.getString(cursor.getColumnIndex("status"));
                }
            }
            return null;
        } finally {
            cursor.close();
        }
    }

    @Test
    public void campaignDetailShowsTotalsPackagesMetricsSortRangeAndRefresh() throws Exception {
        // Twelve extra active packages under campaign 2001 make 15 rows with the three the
        // campaign already lists. The longer list is needed so that setSelection(8) below can
        // scroll the header out of view.
        JSONArray packages = server.data.getJSONArray("packages");
        for (int i = 0; i < 12; i++) {
            packages.put(new JSONObject().put("package_id", "39" + i).put("campaign_id", "2001").put("package_name", "Extra " + i)
                    .put("status", "Active").put("start_time", "2026-03-01").put("end_time", "2027-03-01"));
        }
        CampaignDetailActivity detail = openCampaign("ann@advertiser.example", "ann-pass", "Spring Launch", 15);
        assertEquals("Spring Launch", text(detail, R.id.headerTitleTV));
        View section1 = list(detail).getChildAt(0).findViewById(R.id.headerSection1TV);
        assertEquals("€83.10", ((TextView) section1.findViewById(R.id.sectionTopTV)).getText().toString());
        // No Package Association stays first, ahead of the real packages, and a package with
        // status Dropped is not listed.
        assertEquals(Arrays.asList("No Package Association", "Video Package", "Social Package"), names(detail).subList(0, 3));
        assertFalse(names(detail).contains("Dropped Package"));
        assertEquals("€68.10", value(detail, "Video Package"));

        // the second slot (impressions) shows its metric in the rows
        list(detail).getChildAt(0).findViewById(R.id.headerSection2TV).performClick();
        eventually("17,100", () -> value(detail, "Video Package"));

        // a long press puts another metric in the slot
        list(detail).getChildAt(0).findViewById(R.id.headerSection4TV).performLongClick();
        // The long press opens a chooser; picking item 0 and confirming stores slot 4's metric as
        // index 0, labelled Clicks.
        AlertDialog choose = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(choose).clickOnItem(0);
        choose.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(0, TMReference.instance().fourthIndex());
        assertEquals("Clicks", ((TextView) list(detail).getChildAt(0).findViewById(R.id.headerSection4TV)
                .findViewById(R.id.sectionBottomTV)).getText().toString());

        // sort by name, ascending
        list(detail).getChildAt(0).findViewById(R.id.headerDefaultTV).performClick();
        // No Package Association keeps first place under the name sort, and the Extra packages
        // sort before Social and Video.
        eventually(Arrays.asList("No Package Association", "Extra 0", "Extra 1"), () -> names(detail).subList(0, 3));

        // the floating header shows once the header has scrolled away
        assertEquals(View.GONE, detail.findViewById(R.id.detailFloatView).getVisibility());
        list(detail).setSelection(8);
        settle();
        assertEquals(View.VISIBLE, detail.findViewById(R.id.detailFloatView).getVisibility());
        list(detail).setSelection(0);
        settle();

        // the date range menu: yesterday
        detail.onDetailCalendarClicked(null);
        assertEquals(View.VISIBLE, detail.findViewById(R.id.detailCalendarMenu).getVisibility());
        detail.findViewById(R.id.yesterdayCMV).performClick();
        waitUntil("yesterday's totals", () -> ((TextView) list(detail).getChildAt(0).findViewById(R.id.headerSection1TV)
                .findViewById(R.id.sectionTopTV)).getText().toString().equals("€40.00"));
        // Index 1 is the yesterday range, matching DateUtil's range for index 1 in
        // FormatRulesTest.
        assertEquals(1, TMReference.instance().calendarIndex());

        // pull to refresh reads the server again
        stored("placements", "placement_id", "4001").getJSONArray("figures").put(new JSONArray("[1, 1, 0, 0, 0, 0, 10000000, 0]"));
        pullToRefresh(detail);
        waitUntil("the refreshed totals", () -> ((TextView) list(detail).getChildAt(0).findViewById(R.id.headerSection1TV)
                .findViewById(R.id.sectionTopTV)).getText().toString().equals("€50.00"));

        // Opening No Package Association leads to the no-package screen with one row.
        open(detail, "No Package Association", NoPackDetailActivity.class, 1);
    }

    /**
     * Reads the header text that names the first slot's metric, the metric the rows are ordered
     * by.
     */
    private static String orderName(Activity activity) {
        return ((TextView) list(activity).getChildAt(0).findViewById(R.id.headerPlacementTV)).getText().toString();
    }

    @Test
    public void comingBackWithOtherMetricsRedrawsAndResorts() throws Exception {
        // The same intent, carrying campaign 2001 and package 3001, serves both the campaign and
        // the package activity.
        Intent intent = new Intent().putExtra(CampaignDetailActivity.CAMPAIGN_REQUEST_ID, "2001")
                .putExtra(CampaignDetailActivity.PACKAGE_REQUEST_ID, "3001");
        // the first fetch failed: the screens still take the new metrics
        System.setProperty(MobileWebApi.SERVER_PROPERTY, "http://127.0.0.1:1");
        ActivityController<CampaignDetailActivity> unloaded = Robolectric.buildActivity(CampaignDetailActivity.class, intent).setup();
        ActivityController<PackageDetailActivity> unloadedPackage = Robolectric.buildActivity(PackageDetailActivity.class, intent).setup();
        settle();
        TMReference.instance().saveFirstIndex(5);
        TMReference.instance().saveFourthIndex(4);
        // Saving new slot indices and then pausing, stopping and restarting the screens must
        // redraw the headers, even though no rows ever loaded.
        unloaded.pause().stop().restart().resume();
        unloadedPackage.pause().stop().restart().resume();
        assertEquals("CTR %", orderName(unloaded.get()));
        assertEquals("CTR %", orderName(unloadedPackage.get()));
        System.setProperty(MobileWebApi.SERVER_PROPERTY, server.url());
        TMReference.instance().saveFirstIndex(4);
        TMReference.instance().saveFourthIndex(5);

        // a metric sort follows the first slot's new metric, with sports the higher CTR
        signIn("ann@advertiser.example", "ann-pass").finish();
        // Replaces placement 4002's figures so that, for this account, Sports Video sorts ahead of
        // Homepage Video once CTR is the sort metric.
        stored("placements", "placement_id", "4002").put("figures", new JSONArray("[[0, 5000, 4000, 3000, 500, 3500, 20000000, 2]]"));
        ActivityController<PackageDetailActivity> pack = Robolectric.buildActivity(PackageDetailActivity.class, intent).setup();
        PackageDetailActivity packDetail = loaded(pack.get(), 2);
        // With slot 1 at index 4, Homepage Video comes first; after the resume with slot 1 at
        // index 5 the order flips.
        assertEquals(Arrays.asList("Homepage Video", "Sports Video"), names(packDetail));
        TMReference.instance().saveFirstIndex(5);
        TMReference.instance().saveFourthIndex(4);
        pack.pause().stop().restart().resume();
        eventually(Arrays.asList("Sports Video", "Homepage Video"), () -> names(packDetail));
    }

    @Test
    public void packageDetailShowsItsSettingsAndPlacements() {
        CampaignDetailActivity campaign = openCampaign("ann@advertiser.example", "ann-pass", "Spring Launch", 3);
        PackageDetailActivity pack = open(campaign, "Video Package", PackageDetailActivity.class, 2);
        assertEquals("Video Package", text(pack, R.id.headerTitleTV));
        // The settings fill in asynchronously after the rows, hence the wait before reading the
        // level and the other setting fields.
        waitUntil("the settings", () -> text(pack, R.id.plevelTV).equals("Package"));
        assertEquals("03/01/26 - 03/01/27", text(pack, R.id.pflightTV));
        assertEquals("500K Impressions a month", text(pack, R.id.pgoalTV));
        assertEquals("Even", text(pack, R.id.pstrategyTV));
        assertEquals("€25K all time", text(pack, R.id.pbudgetTV));
        assertEquals(Arrays.asList("Homepage Video", "Sports Video"), names(pack));
        assertEquals("€48", value(pack, "Homepage Video"));

        // A placement opened from a package screen receives the package-level flag and the row's
        // status, Paused here, as intent extras.
        PlacementDetailActivity placement = open(pack, "Sports Video", PlacementDetailActivity.class, 3);
        assertTrue(placement.getIntent().getBooleanExtra(CampaignDetailActivity.PLACEMENT_REQUEST_PACKAGELEVEL, false));
        assertEquals("Paused", placement.getIntent().getStringExtra(CampaignDetailActivity.PLACEMENT_REQUEST_STATUS));
    }

    @Test
    public void noPackageDetailListsThePlacementsWithoutAPackage() {
        MainActivity main = signIn("ann@advertiser.example", "ann-pass");
        ListView campaigns = main.findViewById(R.id.mainLV);
        View summer = row(campaigns, R.id.campaignNameTV, "Summer Promo");
        campaigns.performItemClick(summer, campaigns.getPositionForView(summer), 0);
        // For Summer Promo the main list opens NoPackDetailActivity directly rather than a
        // campaign screen.
        NoPackDetailActivity noPack = loaded(follow(main, NoPackDetailActivity.class), 2);
        assertEquals("Summer Promo", text(noPack, R.id.headerTitleTV));
        assertEquals(Arrays.asList("Summer Pre-roll", "Summer PTV"), names(noPack));
        assertEquals("€36", value(noPack, "Summer Pre-roll"));

        PlacementDetailActivity placement = open(noPack, "Summer PTV", PlacementDetailActivity.class, 1);
        // Placements opened from the no-package screen carry a false package-level flag, and their
        // level shows as Placement.
        assertFalse(placement.getIntent().getBooleanExtra(CampaignDetailActivity.PLACEMENT_REQUEST_PACKAGELEVEL, true));
        waitUntil("the settings", () -> text(placement, R.id.plevelTV).equals("Placement"));
    }

    @Test
    public void placementDetailShowsItsSettingsAndSites() {
        PlacementDetailActivity placement = homepageVideo();
        View title = placement.findViewById(R.id.headerTitleTV);
        // The placement title is itself a swipe row; its value field is hidden, leaving only the
        // name and status.
        assertEquals("Homepage Video", ((TextView) title.findViewById(R.id.swipeNameTV)).getText().toString());
        assertEquals(View.GONE, title.findViewById(R.id.swipeValueTV).getVisibility());
        waitUntil("the settings", () -> text(placement, R.id.pmaxbidTV).equals("€12.50 CPM"));
        assertEquals("Package", text(placement, R.id.plevelTV));
        assertEquals("Set by Package", text(placement, R.id.pgoalTV));
        assertEquals("€1.50K a week", text(placement, R.id.pbudgetTV));
        assertEquals("Even", text(placement, R.id.pstrategyTV));
        assertEquals(Arrays.asList("news.example", "weather.example", "sports.example"), names(placement));
        assertEquals("Blocked", ((TextView) row(list(placement), R.id.swipeNameTV, "sports.example")
                .findViewById(R.id.swipeStatusTV)).getText().toString());

        // a percent metric in the first slot shows as a percent from the start
        TMReference.instance().saveFirstIndex(5);
        TMReference.instance().saveFourthIndex(4);
        // Relaunching with the same intent picks up the new slot indices from TMReference at
        // creation, so the values show as percents without any tap.
        PlacementDetailActivity ctr = loaded(launch(PlacementDetailActivity.class, placement.getIntent()), 3);
        for (String value : rowTexts(list(ctr), R.id.swipeValueTV)) {
            assertTrue(value, value.endsWith("%"));
        }

        // a pick in a chooser closed with back is not applied by the next chooser
        View header = list(ctr).getChildAt(0);
        header.findViewById(R.id.headerSection4TV).performLongClick();
        AlertDialog choose = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(choose).clickOnItem(0);
        // Item 0 is picked in slot 4's chooser, which is then cancelled. Slot 3's chooser is
        // confirmed untouched, so slot 3 keeps index 1 and slot 4 keeps 4 instead of taking the
        // pending 0.
        choose.cancel();
        header.findViewById(R.id.headerSection3TV).performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(1, TMReference.instance().thirdIndex());
        assertEquals(4, TMReference.instance().fourthIndex());
    }

    @Test
    public void editsBudgetAndMaxBidRefusingZeroAndOutOfRange() throws Exception {
        PlacementDetailActivity placement = homepageVideo();
        waitUntil("the settings", () -> text(placement, R.id.pmaxbidTV).equals("€12.50 CPM"));
        placement.findViewById(R.id.editIV).performClick();
        PlacementEditDialog dialog = (PlacementEditDialog) ShadowDialog.getLatestDialog();
        // The dialog seeds its hint from the shown "€1.50K a week": 1.50K becomes 1500.0, and the
        // weekly interval shows as Per week.
        assertEquals("1500.0", ((TextView) dialog.findViewById(R.id.editBudgetET)).getHint().toString());
        assertEquals("Per week", ((TextView) dialog.findViewById(R.id.editPerTV)).getText().toString());
        ((TextView) dialog.findViewById(R.id.editBudgetET)).setText("2500");
        ((TextView) dialog.findViewById(R.id.editMaxbidET)).setText("20");
        dialog.findViewById(R.id.confirmTV).performClick();
        waitUntil("the new budget", () -> text(placement, R.id.pbudgetTV).equals("€2.50K per week"));
        assertEquals("€20.00 CPM", text(placement, R.id.pmaxbidTV));
        JSONObject stored = stored("placements", "placement_id", "4001");
        // The dialog sends amounts with two decimals, 2500 becoming "2500.00", and the interval as
        // the word week.
        assertEquals("2500.00", stored.getJSONObject("budget_cap").getString("amount"));
        assertEquals("week", stored.getJSONObject("budget_cap").getString("interval"));
        assertEquals("20.00", stored.getString("max_bid"));

        placement.findViewById(R.id.editIV).performClick();
        dialog = (PlacementEditDialog) ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.editBudgetET)).setText("0");
        dialog.findViewById(R.id.confirmTV).performClick();
        // A zero budget is refused on the spot by a toast, with no wait, so the check happens
        // before any request is sent.
        assertEquals(placement.getString(R.string.error_budget_zero), ShadowToast.getTextOfLatestToast());

        placement.findViewById(R.id.editIV).performClick();
        dialog = (PlacementEditDialog) ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.editMaxbidET)).setText("500");
        dialog.findViewById(R.id.confirmTV).performClick();
        // The out-of-range bid is refused only after a wait; the stored bid and the shown bid both
        // stay at 20.00.
        waitUntil("the refusal", () -> "Max Bid is out of range".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("20.00", stored.getString("max_bid"));
        assertEquals("€20.00 CPM", text(placement, R.id.pmaxbidTV));

        // with no budget set, a blank budget goes as 0
        stored.put("budget_cap", JSONObject.NULL);
        // A fresh screen is needed so the settings are read again with no budget cap.
        PlacementDetailActivity noBudget = launch(PlacementDetailActivity.class, placement.getIntent());
        waitUntil("the settings", () -> text(noBudget, R.id.pmaxbidTV).equals("€20.00 CPM"));
        noBudget.findViewById(R.id.editIV).performClick();
        dialog = (PlacementEditDialog) ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.editMaxbidET)).setText("15");
        dialog.findViewById(R.id.confirmTV).performClick();
        waitUntil("the new bid", () -> text(noBudget, R.id.pmaxbidTV).equals("€15.00 CPM"));
        // With no budget cap and the budget field left blank, the amount goes to the server as the
        // string "0".
        assertEquals("0", stored.getJSONObject("budget_cap").getString("amount"));
    }

    @Test
    public void swipingPausesAndActivatesPackagesAndPlacements() throws Exception {
        CampaignDetailActivity campaign = openCampaign("ann@advertiser.example", "ann-pass", "Spring Launch", 3);
        View video = row(list(campaign), R.id.swipeNameTV, "Video Package");
        // Swiping the Video Package row and tapping its action flips Active to Paused. The change
        // shows in the row, the server record and the local package table, keyed by pid.
        swipeAndTapAction(video);
        waitUntil("the package paused", () -> "Paused".equals(((TextView) video.findViewById(R.id.swipeStatusTV)).getText().toString()));
        assertEquals("Paused", stored("packages", "package_id", "3001").getString("status"));
        assertEquals("Paused", dbStatus(TuMoDBController.instance().db_getPackageCursor("name", true), "pid", "3001"));

        PackageDetailActivity pack = open(campaign, "Video Package", PackageDetailActivity.class, 2);
        View sports = row(list(pack), R.id.swipeNameTV, "Sports Video");
        swipeAndTapAction(sports);
        // Sports Video starts Paused, so the same action activates it, and the local placement
        // table follows.
        waitUntil("the placement active", () -> "Active".equals(((TextView) sports.findViewById(R.id.swipeStatusTV)).getText().toString()));
        assertEquals("Active", stored("placements", "placement_id", "4002").getString("status"));
        assertEquals("Active", dbStatus(TuMoDBController.instance().db_getPlacementCursor("placement_name", true), "placement_id", "4002"));

        PlacementDetailActivity placement = open(pack, "Homepage Video", PlacementDetailActivity.class, 3);
        View title = placement.findViewById(R.id.headerTitleTV);
        // Swiping the title row acts on the placement itself, 4001.
        swipeAndTapAction(title);
        waitUntil("the title row paused", () -> "Paused".equals(((TextView) title.findViewById(R.id.swipeStatusTV)).getText().toString()));
        assertEquals("Paused", stored("placements", "placement_id", "4001").getString("status"));
    }

    @Test
    public void readOnlyUsersAndSocialPlacementsCannotSwipe() throws Exception {
        CampaignDetailActivity campaign = openCampaign("ann@advertiser.example", "ann-pass", "Spring Launch", 3);
        PackageDetailActivity social = open(campaign, "Social Package", PackageDetailActivity.class, 1);
        // swipe() returns false when the row does not open. That happens for a placement under the
        // social package and for every row when the signed-in user is read-only.
        assertFalse(swipe(row(list(social), R.id.swipeNameTV, "Social Story")));

        CampaignDetailActivity readOnly = openCampaign("rita@readonly.example", "rita-pass", "Readonly Reach", 1);
        assertTrue(TMReference.instance().isReadOnly());
        assertFalse(swipe(row(list(readOnly), R.id.swipeNameTV, "Reach Package")));
    }

    @Test
    public void blockingAndAllowingSitesChangesThePlacementsLists() throws Exception {
        PlacementDetailActivity placement = homepageVideo();
        waitUntil("the flags", () -> text(placement, R.id.pmaxbidTV).equals("€12.50 CPM"));
        swipeAndTapAction(row(list(placement), R.id.swipeNameTV, "news.example"));
        waitUntil("news blocked", () -> "Blocked".equals(((TextView) row(list(placement), R.id.swipeNameTV, "news.example")
                .findViewById(R.id.swipeStatusTV)).getText().toString()));
        JSONObject stored = stored("placements", "placement_id", "4001");
        // Blocking news.example appends its id 5001 after 5002, the sports.example site that was
        // already excluded.
        assertEquals("[\"5002\",\"5001\"]", stored.getJSONArray("exclude").toString());
        // The local site table also records news.example (5001) as Blocked.
        assertEquals("Blocked", dbStatus(TuMoDBController.instance().db_getSiteCursor("name", true), "sid", "5001"));

        swipeAndTapAction(row(list(placement), R.id.swipeNameTV, "sports.example"));
        // Swiping the blocked sports.example row allows it, which removes 5002 from the exclude
        // list.
        waitUntil("sports allowed", () -> "[\"5001\"]".equals(stored.optJSONArray("exclude").toString()));
    }

    @Test
    public void blockingASiteOfAnIncludeListTakesItOut() throws Exception {
        CampaignDetailActivity campaign = openCampaign("ann@advertiser.example", "ann-pass", "Spring Launch", 3);
        PackageDetailActivity pack = open(campaign, "Video Package", PackageDetailActivity.class, 2);
        PlacementDetailActivity placement = open(pack, "Sports Video", PlacementDetailActivity.class, 3);
        waitUntil("the flags", () -> text(placement, R.id.pmaxbidTV).equals("€8.00 CPM"));
        // rows bound before the placement's settings arrived take its site list kind now
        ((BaseAdapter) ((HeaderViewListAdapter) list(placement).getAdapter()).getWrappedAdapter()).notifyDataSetChanged();
        swipeAndTapAction(row(list(placement), R.id.swipeNameTV, "news.example"));
        JSONObject stored = stored("placements", "placement_id", "4002");
        // For an include list, blocking a site removes its id from include instead of adding it to
        // exclude, which stays empty.
        waitUntil("news out of the include list", () -> "[\"405991\"]".equals(stored.optJSONArray("include").toString()));
        assertEquals(0, stored.getJSONArray("exclude").length());
    }
}
