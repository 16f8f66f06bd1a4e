/*
 * Exercises the SQLite controller TuMoDBController directly, without activities or a server:
 * favourites scoped to the viewed user, name search through MainActivity.sqliteEscape,
 * newest-first campaigns, and package and site sort orders. Each test starts from a new
 * controller. Tables are filled through the controller's insert callbacks, binding values by
 * column position, and read back as value lists with AppTestBase.column.
 */
package com.obritor.obritor;

import static com.obritor.obritor.AppTestBase.column;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import com.obritor.obritor.bean.CampaignItem;
import com.obritor.obritor.bean.UserItem;
import com.obritor.obritor.sqlite.TuMoDBController;
import com.obritor.obritor.ui.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

/**
 * The local tables' rules: favourites per viewed user, the escaped name search and the sort orders.
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseRulesTest {

    private TuMoDBController db;

    @Before
    public void freshController() throws Exception {
        // Clearing the singleton makes instance() build a new controller for each test.
        Field instance = TuMoDBController.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        db = TuMoDBController.instance();
    }

    /**
     * Favourites are stored and read under the viewed user's name, so this decides whose
     * favourites the following calls see.
     */
    private static void viewAs(String name) {
        UserItem user = new UserItem();
        user.userName = name;
        ObriTorApplication.instance().setViewUser(user);
    }

    private static CampaignItem campaign(String id, String name) {
        CampaignItem item = new CampaignItem();
        item.campaignId = id;
        item.campaignName = name;
        item.advertiseId = "1";
        // The start date ends in the id's last digit, so id "7" starts on 2026-01-07 and
        // newest-first order is descending id.
        item.startTime = "2026-01-0" + id.charAt(id.length() - 1);
        item.endTime = "2026-12-31";
        // The timezone goes in uri; the favourites query returns this column when its flag is
        // false.
        item.uri = "UTC";
        item.status = "Active";
        return item;
    }

    private void insertCampaigns(CampaignItem... items) {
        db.db_insertCampaigns(statement -> {
            for (CampaignItem item : items) {
                // Bound in the insert statement's column order; SQLite bind indices start at 1,
                // hence i + 1.
                String[] values = {item.campaignId, item.campaignName, item.advertiseId, item.startTime, item.endTime, item.uri, item.status};
                for (int i = 0; i < values.length; i++) {
                    statement.bindString(i + 1, values[i]);
                }
                statement.executeInsert();
            }
            return true;
        });
    }

    @Test
    public void favouritesBelongToTheViewedUserAndFilterByName() {
        viewAs("ann@advertiser.example");
        db.db_insertFavCampaign(campaign("1", "Spring Launch"));
        db.db_insertFavCampaign(campaign("2", "Summer Promo"));
        db.db_insertFavCampaign(campaign("3", "Mother's Day"));
        assertEquals(Arrays.asList("1", "2", "3"), db.db_getFavCampaigns(null, true));
        // The escaped apostrophe still matches, though the case differs from the stored name.
        assertEquals(Arrays.asList("3"), db.db_getFavCampaigns(MainActivity.sqliteEscape("mother's"), true));
        assertEquals(Arrays.asList("2"), db.db_getFavCampaigns("summ", true));
        // With the flag false the timezone comes back instead of the id.
        assertEquals(Arrays.asList("UTC"), db.db_getFavCampaigns("summ", false));
        assertEquals("Summer Promo", db.db_getFavCampaignName("2"));

        viewAs("max@managed.example");
        // Another viewed user sees none of ann's favourites.
        assertTrue(db.db_getFavCampaigns(null, true).isEmpty());

        viewAs("ann@advertiser.example");
        db.db_deleteFavCampaign("1");
        assertEquals(Arrays.asList("2", "3"), db.db_getFavCampaigns(null, true));
        assertEquals("", db.db_getFavCampaignName("1"));
    }

    @Test
    public void campaignSearchTakesWildcardsLiterallyNewestFirst() {
        insertCampaigns(campaign("1", "50% Off"), campaign("2", "50 Percent"), campaign("3", "a_b [x]"),
                campaign("4", "axb (y)"), campaign("5", "path/to"), campaign("6", "Fifty"), campaign("7", "Mother's Day"));
        assertEquals(Arrays.asList("Mother's Day", "Fifty", "path/to", "axb (y)", "a_b [x]", "50 Percent", "50% Off"),
                column(db.db_getCampaignCursor(), "campaign_name"));
        // Unescaped, "0%" would also match "50 Percent"; escaped, it finds only the literal
        // percent sign.
        assertEquals(Arrays.asList("50% Off"), column(db.db_getCampaignCursor(MainActivity.sqliteEscape("0%")), "campaign_name"));
        // Unescaped, "_" matches any single character and so would match every name.
        assertEquals(Arrays.asList("a_b [x]"), column(db.db_getCampaignCursor(MainActivity.sqliteEscape("_")), "campaign_name"));
        assertEquals(Arrays.asList("a_b [x]"), column(db.db_getCampaignCursor(MainActivity.sqliteEscape("[x]")), "campaign_name"));
        assertEquals(Arrays.asList("axb (y)"), column(db.db_getCampaignCursor(MainActivity.sqliteEscape("(y)")), "campaign_name"));
        assertEquals(Arrays.asList("path/to"), column(db.db_getCampaignCursor(MainActivity.sqliteEscape("h/t")), "campaign_name"));
        // An unescaped letter matches anywhere, ignoring case: "Fifty" and the f of "50% Off",
        // newest first.
        assertEquals(Arrays.asList("Fifty", "50% Off"), column(db.db_getCampaignCursor("f"), "campaign_name"));
        assertEquals(Arrays.asList("Mother's Day"), column(db.db_getCampaignCursor(MainActivity.sqliteEscape("mother's")), "campaign_name"));

        db.db_clearCampaigns();
        assertFalse(db.db_getCampaignCursor().moveToFirst());
    }

    @Test
    public void listsSortByNameIgnoringCaseOrByFigureWithTheNoPackageRowFirst() {
        db.db_insertPackage(statement -> {
            String[][] rows = {{"10", "beta", "1"}, {"-1", "No Package Association", "1"}, {"11", "Alpha", "1"}};
            for (String[] row : rows) {
                // The seventh column is "1" only for the id -1 "No Package Association" row.
                String[] values = {row[0], row[1], "", "Active", "", "", row[0].equals("-1") ? "1" : ""};
                for (int i = 0; i < values.length; i++) {
                    statement.bindString(i + 1, values[i]);
                }
                statement.executeInsert();
            }
            return true;
        });
        // That row comes first in both directions, though by name it would sort after "Alpha"
        // ascending.
        assertEquals(Arrays.asList("No Package Association", "Alpha", "beta"), column(db.db_getPackageCursor("name", true), "name"));
        assertEquals(Arrays.asList("No Package Association", "beta", "Alpha"), column(db.db_getPackageCursor("name", false), "name"));

        db.db_insertSite(statement -> {
            Object[][] rows = {{"1", "b.example", 900L}, {"2", "A.example", 50L}, {"3", "c.example", 10000L}};
            for (Object[] row : rows) {
                statement.bindString(1, (String) row[0]);
                statement.bindString(2, (String) row[1]);
                // Columns 3 to 18 all take the row's figure, so total_fees is 900, 50 and 10000.
                for (int i = 3; i <= 18; i++) {
                    statement.bindLong(i, (Long) row[2]);
                }
                statement.bindString(19, "Active");
                statement.bindString(20, "");
                statement.bindString(21, "");
                statement.executeInsert();
            }
            return true;
        });
        assertEquals(Arrays.asList("A.example", "b.example", "c.example"), column(db.db_getSiteCursor("name", true), "name"));
        // Descending by number gives 10000, 900, 50; compared as text, the order would be 900, 50,
        // 10000.
        assertEquals(Arrays.asList("c.example", "b.example", "A.example"), column(db.db_getSiteCursor("total_fees", false), "name"));
        db.db_updateSiteStatus("2", "Blocked");
        assertEquals(Arrays.asList("Active", "Blocked", "Active"), column(db.db_getSiteCursor("sid", true), "status"));
    }
}
