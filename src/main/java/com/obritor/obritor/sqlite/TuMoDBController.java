/*
 * Wraps the app's SQLite tables for account history, favourite campaigns, campaigns, placements,
 * packages and sites behind one lazily created object reached through instance(). Each write is
 * placed in a DBRunnable and handed to the helper from getHelper(), which runs it against a
 * SQLiteDatabase. Reads either go through queryDB with one of the two inner factories, which turn
 * a Cursor into a list, or return a raw Cursor for the caller to close. Bulk writes compile one
 * statement, begin a transaction and pass the statement to an OnStatementListener, which binds and
 * executes it per row. The controller then ends the transaction and closes the database. The small
 * writes share the inherited mCommonValues and clear it before filling it.
 */
package com.obritor.obritor.sqlite;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;
import android.util.Log;

import com.obritor.obritor.ObriTorApplication;
import com.obritor.obritor.bean.AccountItem;
import com.obritor.obritor.bean.CampaignItem;
import com.obritor.obritor.bean.UserItem;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class TuMoDBController extends DBController {

    /**
     * Set on the first instance() call and returned by every later call.
     */
    private static TuMoDBController sInstance;

    /**
     * These factories hold only constants, so one instance of each serves every query.
     */
    private final CampaignDBFactory mCampaignDBFactory = new CampaignDBFactory();
    private final AccountDBFactory mAccountDBFactory = new AccountDBFactory();

    private TuMoDBController() {
    }

    /**
     * The constructor is private, so this method is the only way to obtain the controller.
     */
    public static TuMoDBController instance() {
        if (sInstance == null) {
            sInstance = new TuMoDBController();
        }
        return sInstance;
    }

    /**
     * Rows come newest id first because of the order "id desc". AccountDBFactory reads user_id and
     * email from each row.
     */
    public List<AccountItem> db_getAccounts() {

        List<AccountItem> items = getHelper().queryDB(mAccountDBFactory, AccountDBFactory.TRANSACTION_QUERY_ALL_ACCOUNTS,
                false,
                "ACCOUNT_HISTORY",
                null, null, null, null, null, "id desc",
                null);

        return items;
    }

    /**
     * Any matching ACCOUNT_HISTORY row gives true, and a null cursor gives false. sqlEscapeString
     * quotes the value and doubles inner quotes, so o'neil becomes 'o''neil'. A null email becomes
     * the text 'null' through String.valueOf.
     */
    public boolean containAccount(String email) {
        String queryString = "select * from ACCOUNT_HISTORY where email = " + DatabaseUtils.sqlEscapeString(String.valueOf(email));
        Cursor cursor = getHelper().queryItems(queryString);
        if (cursor != null) {
            int count = cursor.getCount();
            if (count > 0) {
                cursor.close();
                return true;
            }
            cursor.close();
        }
        return false;
    }

    /**
     * Removes the single row with the lowest ID, so each call trims the history by one entry. On
     * an empty table the subquery is empty and nothing is deleted.
     */
    public void db_deleteExtraAccount() {
        DBRunnable onDBRunnable = new DBRunnable() {

            @Override
            public void onDBRunning(SQLiteDatabase db) {
                String deleteQuery = "delete from ACCOUNT_HISTORY where ID in " +
                        "(select ID from ACCOUNT_HISTORY order by ID limit 1)";

                db.execSQL(deleteQuery);
            }
        };

        getHelper().runDBRunnable(onDBRunnable);
    }

    /**
     * Adds one history row without checking for duplicates; containAccount can test for an
     * existing email first.
     */
    public void db_insertAccount(final AccountItem item) {

        DBRunnable onDBRunnable = new DBRunnable() {

            @Override
            public void onDBRunning(SQLiteDatabase db) {
                // mCommonValues is inherited and reused by other writes. Clearing it keeps columns
                // from an earlier call out of this row.
                mCommonValues.clear();
                mCommonValues.put("user_id", item.userid);
                mCommonValues.put("email", item.email);

                db.insert("ACCOUNT_HISTORY", null, mCommonValues);
            }
        };

        getHelper().runDBRunnable(onDBRunnable);
    }

    /**
     * Returns campaign ids when isId is true, and uri values when it is false, from the favourites
     * stored under the current username. A null or empty name keeps only the username filter.
     */
    public List<String> db_getFavCampaigns(String campaignName, boolean isId) {

        UserItem uInfo = ObriTorApplication.instance().viewUser();
        String whereStr = "username=?";
        String[] whereArgs = new String[]{uInfo.userName};
        if (!TextUtils.isEmpty(campaignName)) {
            // The LIKE pattern wraps the name in %, so "sum" matches "Summer Sale". LIKE ignores
            // ASCII case in SQLite.
            whereStr = "username=? and campaign_name like ?";

            whereArgs = new String[]{uInfo.userName, "%" + campaignName + "%"};
        }

        List<String> items = getHelper().queryDB(mCampaignDBFactory, isId ? CampaignDBFactory.TRANSACTION_QUERY_ALL_CAMPAIGNIDS : CampaignDBFactory.TRANSACTION_QUERY_ALL_TIMEZONES,
                false, "FAVCAMPAIGN", null,
                whereStr,
                whereArgs, null, null, null, null);
        // queryDB may return null. The method turns that into an empty list, so callers can
        // iterate without checking.
        if (items == null) {
            items = new ArrayList<String>();
        }
        return items;

    }

    /**
     * Returns the name of the first favourite with this id, or an empty string when none matches.
     * Unlike db_getFavCampaigns, it does not filter by username.
     */
    public String db_getFavCampaignName(String campaignId) {
        String str = "SELECT campaign_name"
                + " FROM FAVCAMPAIGN"
                + " WHERE campaign_id"
                + " ="
                + DatabaseUtils.sqlEscapeString(String.valueOf(campaignId));

        String record = "";
        Cursor cursor = getHelper().queryItems(str);
        // Only the first matching row is read. The cursor is closed before the method returns.
        if (cursor.moveToNext()) {
            record = cursor.getString(0);
        }
        cursor.close();

        return record;
    }

    /**
     * Same lookup as db_getFavCampaignName, but it returns the uri column. That column is where
     * the value this method treats as a time zone is stored.
     */
    public String db_getFavCampaignTimeZone(String campaignId) {
        String str = "SELECT uri"
                + " FROM FAVCAMPAIGN"
                + " WHERE campaign_id"
                + " ="
                + DatabaseUtils.sqlEscapeString(String.valueOf(campaignId));

        String record = "";
        Cursor cursor = getHelper().queryItems(str);
        if (cursor.moveToNext()) {
            record = cursor.getString(0);
        }
        cursor.close();

        return record;
    }

    public void db_insertFavCampaign(final CampaignItem item) {
        // The user is read when the method is called, not when the runnable runs. Because it is
        // final, the anonymous class can capture it.
        final UserItem uInfo = ObriTorApplication.instance().viewUser();

        DBRunnable onDBRunnable = new DBRunnable() {
            @Override
            public void onDBRunning(SQLiteDatabase db) {
                mCommonValues.clear();
                mCommonValues.put("campaign_id", item.campaignId);
                mCommonValues.put("campaign_name", item.campaignName);
                mCommonValues.put("advertiser_id", item.advertiseId);
                mCommonValues.put("start_time", item.startTime);
                mCommonValues.put("end_time", item.endTime);
                mCommonValues.put("uri", item.uri);
                mCommonValues.put("status", item.status);
                mCommonValues.put("username", uInfo.userName);
                db.insert("FAVCAMPAIGN", null, mCommonValues);
            }
        };

        getHelper().runDBRunnable(onDBRunnable);
    }

    /**
     * Deletes every favourite with this campaign id under any username. The id is bound as a
     * parameter rather than pasted into the SQL.
     */
    public void db_deleteFavCampaign(final String campaignId) {
        DBRunnable onDBRunnable = new DBRunnable() {

            @Override
            public void onDBRunning(SQLiteDatabase db) {
                String deleteQuery = "delete from FAVCAMPAIGN where campaign_id = ?";

                db.execSQL(deleteQuery, new Object[]{String.valueOf(campaignId)});
            }
        };

        getHelper().runDBRunnable(onDBRunnable);
    }

    //campaign table
    public Cursor db_getCampaignCursor() {
        // id is aliased to _id, the column Android cursor adapters expect. Rows are ordered by
        // latest start_time first, with ties broken by name A to Z. The caller must close the
        // returned Cursor.
        String queryString = "SELECT DISTINCT id as _id, " +
                "campaign_id, campaign_name, " +
                "advertiser_id, start_time, " +
                "end_time, uri, " +
                "status FROM CAMPAIGN ORDER BY start_time DESC, campaign_name ASC";
        return getHelper().queryItems(queryString);
    }

    //when user input campaign name, query
    public Cursor db_getCampaignCursor(String keyword) {
        // The % signs are added before escaping, so the keyword "a" gives LIKE '%a%'. With escape
        // '/', a '/' in the keyword makes the next character literal, so "50/%" matches names that
        // contain "50%".
        String queryString = "SELECT DISTINCT id as _id, " +
                "campaign_id, campaign_name, " +
                "advertiser_id, start_time, " +
                "end_time, uri, " +
                "status FROM CAMPAIGN WHERE " +
                "campaign_name LIKE " + DatabaseUtils.sqlEscapeString("%" + keyword + "%") + " escape '/'" +
                " ORDER BY start_time DESC, campaign_name ASC";

        return getHelper().queryItems(queryString);
    }

    public void db_clearCampaigns() {
        DBRunnable onDBRunnable = new DBRunnable() {
            @Override
            public void onDBRunning(SQLiteDatabase db) {
                // A null where clause deletes every row of CAMPAIGN.
                db.delete("CAMPAIGN", null, null);
            }
        };
        getHelper().runDBRunnable(onDBRunnable);
    }

    /**
     * The listener binds parameters 1 to 7 in the column order below, campaign_id first and status
     * last, and executes the statement once per campaign.
     */
    public void db_insertCampaigns(final OnStatementListener listener) {
        DBRunnable onDBRunnable = new DBRunnable() {

            @Override
            public void onDBRunning(SQLiteDatabase db) {

                try {
                    String sql = "insert into CAMPAIGN(" +
                            "campaign_id,"
                            + "campaign_name,"
                            + "advertiser_id,"
                            + "start_time,"
                            + "end_time,"
                            + "uri,"
                            + "status) values(?,?,?,?,?,?,?)";

                    SQLiteStatement stmt = db.compileStatement(sql);
                    // If the listener throws, setTransactionSuccessful is skipped, and
                    // endTransaction in finally rolls back every row bound so far.
                    db.beginTransaction();

                    // A null listener or a false return is only logged. The transaction is still
                    // marked successful, so rows the listener already executed are kept.
                    if (listener == null || listener.onExecuteTransaction(stmt) == false) {
                        Log.e("ObriTor", "Insert Campaign failed");
                    }
                    stmt.close();
                    db.setTransactionSuccessful();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // endTransaction commits only if setTransactionSuccessful ran. The database is
                    // then closed, and errors from either step are only printed.
                    if (db != null) {
                        try {
                            db.endTransaction();
                            db.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        };

        getHelper().runDBRunnableWithOutException(onDBRunnable);
    }

    //placement table

    public void db_clearPlacements() {
        DBRunnable onDBRunnable = new DBRunnable() {
            @Override
            public void onDBRunning(SQLiteDatabase db) {
                db.delete(PLACEMENT_TABLE.TABLE_NAME, null, null);
            }
        };
        getHelper().runDBRunnable(onDBRunnable);
    }

    /**
     * Sorting by placement_name wraps the column in lower(), so "apple" sorts before "Banana";
     * other column names are used as given. orderby and the direction are pasted into the SQL
     * text, so orderby must be a column name. A null orderby throws at equals.
     */
    public Cursor db_getPlacementCursor(String orderby, boolean asc) {
        String ascdesc;
        if (asc) {
            ascdesc = "ASC";
        } else {
            ascdesc = "DESC";
        }
        if (orderby.equals("placement_name")) {
            orderby = "lower(" + orderby + ")";
        }
        // Selects every placement column, with id aliased to _id for cursor adapters. The caller
        // must close the returned Cursor.
        String queryString = String.format("SELECT DISTINCT %s as _id, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s FROM %s ORDER BY %s %s",
                "id", PLACEMENT_TABLE.PLACEMENT_ID, PLACEMENT_TABLE.PLACEMENT_NAME,
                PLACEMENT_TABLE.TOTAL_FEES, PLACEMENT_TABLE.IMPRESSIONS, PLACEMENT_TABLE.VIEWS, PLACEMENT_TABLE.COMPLETIONS, PLACEMENT_TABLE.PCT_COMPLETIONS, PLACEMENT_TABLE.CLICK,
                PLACEMENT_TABLE.CTR, PLACEMENT_TABLE.VIEWABLE_IMPRESSIONS, PLACEMENT_TABLE.VIEWABLE_IMPRESSIONS_RATE, PLACEMENT_TABLE.CONVERSIONS, PLACEMENT_TABLE.CPM,
                PLACEMENT_TABLE.CPA, PLACEMENT_TABLE.CPC, PLACEMENT_TABLE.CPCV, PLACEMENT_TABLE.CPV, PLACEMENT_TABLE.vCPM, PLACEMENT_TABLE.STATUS, PLACEMENT_TABLE.START_DAY, PLACEMENT_TABLE.END_DAY, PLACEMENT_TABLE.AD_TEMPLATE,
                PLACEMENT_TABLE.TABLE_NAME,
                orderby, ascdesc
        );
        return getHelper().queryItems(queryString);
    }

    /**
     * Changes only the status of rows whose placement_id matches and leaves their statistics
     * untouched. If no row matches, nothing changes.
     */
    public void db_updatePlacementStatus(final String placement_id, final String status) {
        DBRunnable onDBRunnable = new DBRunnable() {
            @Override
            public void onDBRunning(SQLiteDatabase db) {
                mCommonValues.clear();
                mCommonValues.put(PLACEMENT_TABLE.STATUS, status);
                String where = PLACEMENT_TABLE.PLACEMENT_ID + " = ?";
                // String.valueOf turns a null id into the text 'null'.
                db.update(PLACEMENT_TABLE.TABLE_NAME, mCommonValues, where, new String[]{String.valueOf(placement_id)});
            }
        };
        getHelper().runDBRunnable(onDBRunnable);
    }

    /**
     * Inserts the identity rows for placements. The listener binds 1 placement_id, 2 name, 3
     * status, 4 ad_template, 5 start_day and 6 end_day. The statistic columns are written later by
     * db_updatePlacement.
     */
    public void db_insertPlacement(final OnStatementListener listener) {
        DBRunnable onDBRunnable = new DBRunnable() {
            @Override
            public void onDBRunning(SQLiteDatabase db) {
                try {
                    String sql = "insert into " + PLACEMENT_TABLE.TABLE_NAME + "(" +
                            PLACEMENT_TABLE.PLACEMENT_ID + ","
                            + PLACEMENT_TABLE.PLACEMENT_NAME + ","
                            + PLACEMENT_TABLE.STATUS + ","
                            + PLACEMENT_TABLE.AD_TEMPLATE + ","
                            + PLACEMENT_TABLE.START_DAY + ","
                            + PLACEMENT_TABLE.END_DAY + ") values(?,?,?,?,?,?)";

                    SQLiteStatement stmt = db.compileStatement(sql);
                    // The transaction and commit handling is the same as in db_insertCampaigns.
                    db.beginTransaction();

                    if (listener == null || listener.onExecuteTransaction(stmt) == false) {
                        Log.e("ObriTor", "Insert Placement failed");
                    }
                    stmt.close();
                    db.setTransactionSuccessful();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (db != null) {
                        try {
                            db.endTransaction();
                            db.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        };
        getHelper().runDBRunnableWithOutException(onDBRunnable);
    }

    /**
     * Writes statistics onto placements that already exist. The listener binds the metrics from
     * total_fees at 1 to vcpm at 16, then the placement_id at 17, once per placement. An id that
     * was never inserted updates no row.
     */
    public void db_updatePlacement(final OnStatementListener listener) {
        DBRunnable onDBRunnable = new DBRunnable() {
            @Override
            public void onDBRunning(SQLiteDatabase db) {
                try {
                    String sql = "update " + PLACEMENT_TABLE.TABLE_NAME + " set " +
                            PLACEMENT_TABLE.TOTAL_FEES + " = ?, " +
                            PLACEMENT_TABLE.IMPRESSIONS + " = ?, " +
                            PLACEMENT_TABLE.VIEWS + " = ?, " +
                            PLACEMENT_TABLE.COMPLETIONS + " = ?, " +
                            PLACEMENT_TABLE.PCT_COMPLETIONS + " = ?, " +
                            PLACEMENT_TABLE.CLICK + " = ?, " +
                            PLACEMENT_TABLE.CTR + " = ?, " +
                            PLACEMENT_TABLE.VIEWABLE_IMPRESSIONS + " = ?, " +
                            PLACEMENT_TABLE.VIEWABLE_IMPRESSIONS_RATE + " = ?, " +
                            PLACEMENT_TABLE.CONVERSIONS + " = ?, " +
                            PLACEMENT_TABLE.CPM + " = ?, " +
                            PLACEMENT_TABLE.CPA + " = ?, " +
                            PLACEMENT_TABLE.CPC + " = ?, " +
                            PLACEMENT_TABLE.CPCV + " = ?, " +
                            PLACEMENT_TABLE.CPV + " = ?, " +
                            PLACEMENT_TABLE.vCPM + " = ? where " +
                            PLACEMENT_TABLE.PLACEMENT_ID + " = ?";

                    SQLiteStatement stmt = db.compileStatement(sql);
                    db.beginTransaction();

                    if (listener == null || listener.onExecuteTransaction(stmt) == false) {
                        Log.e("ObriTor", "Update Placement failed");
                    }
                    stmt.close();
                    db.setTransactionSuccessful();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (db != null) {
                        try {
                            db.endTransaction();
                            db.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        };
        getHelper().runDBRunnableWithOutException(onDBRunnable);
    }

    public void db_clearPackages() {
        DBRunnable onDBRunnable = new DBRunnable() {
            @Override
            public void onDBRunning(SQLiteDatabase db) {
                // A null where clause deletes every PACKAGE row.
                db.delete("PACKAGE", null, null);
            }
        };
        getHelper().runDBRunnable(onDBRunnable);
    }

    /**
     * Matches package rows by pid and changes their status only.
     */
    public void db_updatePackageStatus(final String packageId, final String status) {
        DBRunnable onDBRunnable = new DBRunnable() {
            @Override
            public void onDBRunning(SQLiteDatabase db) {
                mCommonValues.clear();
                mCommonValues.put("status", status);
                String where = "pid = ?";
                db.update("PACKAGE", mCommonValues, where, new String[]{String.valueOf(packageId)});
            }
        };
        getHelper().runDBRunnable(onDBRunnable);
    }

    /**
     * Rows are ordered by sort_order descending first, so the chosen column only orders rows that
     * share a sort_order. For example, a package with sort_order 2 is listed before one with 1
     * even when sorting by name ASC. Sorting by name uses lower(name) so case is ignored.
     */
    public Cursor db_getPackageCursor(String orderby, boolean asc) {
        String ascdesc;
        if (asc) {
            ascdesc = "ASC";
        } else {
            ascdesc = "DESC";
        }
        if (orderby.equals("name")) {
            orderby = "lower(" + orderby + ")";
        }
        String queryString = String.format("SELECT DISTINCT id as _id, pid, name, total_fees, impressions, views, completions, pct_completions, clicks, ctr, view_impressions, view_impressions_rate, conversions, cpm, cpa, cpc, cpcv, cpv, vcpm, status, description, start_day, end_day FROM PACKAGE ORDER BY sort_order DESC, %s %s",
                orderby, ascdesc
        );
        return getHelper().queryItems(queryString);
    }

    /**
     * The listener binds 1 pid, 2 name, 3 description, 4 status, 5 start_day, 6 end_day and 7
     * sort_order. sort_order is the first key that db_getPackageCursor sorts by.
     */
    public void db_insertPackage(final OnStatementListener listener) {
        DBRunnable onDBRunnable = new DBRunnable() {
            @Override
            public void onDBRunning(SQLiteDatabase db) {
                try {
                    String sql = "insert into PACKAGE(" +
                            "pid,"
                            + "name,"
                            + "description,"
                            + "status,"
                            + "start_day,"
                            + "end_day,"
                            + "sort_order) values(?,?,?,?,?,?,?)";

                    SQLiteStatement stmt = db.compileStatement(sql);
                    db.beginTransaction();

                    if (listener == null || listener.onExecuteTransaction(stmt) == false) {
                        Log.e("ObriTor", "Insert Package failed");
                    }
                    stmt.close();
                    db.setTransactionSuccessful();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (db != null) {
                        try {
                            db.endTransaction();
                            db.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        };
        getHelper().runDBRunnableWithOutException(onDBRunnable);
    }

    /**
     * Same binding layout as db_updatePlacement: the sixteen metrics at 1 to 16 and pid at 17. A
     * pid with no row updates nothing.
     */
    public void db_updatePackage(final OnStatementListener listener) {
        DBRunnable onDBRunnable = new DBRunnable() {
            @Override
            public void onDBRunning(SQLiteDatabase db) {
                try {
                    String sql = "update PACKAGE set " +
                            "total_fees = ?, " +
                            "impressions = ?, " +
                            "views = ?, " +
                            "completions = ?, " +
                            "pct_completions = ?, " +
                            "clicks = ?, " +
                            "ctr = ?, " +
                            "view_impressions = ?, " +
                            "view_impressions_rate = ?, " +
                            "conversions = ?, " +
                            "cpm = ?, " +
                            "cpa = ?, " +
                            "cpc = ?, " +
                            "cpcv = ?, " +
                            "cpv = ?, " +
                            "vcpm = ? where " +
                            "pid = ?";

                    SQLiteStatement stmt = db.compileStatement(sql);
                    db.beginTransaction();

                    if (listener == null || listener.onExecuteTransaction(stmt) == false) {
                        Log.e("ObriTor", "Update Package failed");
                    }
                    stmt.close();
                    db.setTransactionSuccessful();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (db != null) {
                        try {
                            db.endTransaction();
                            db.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        };
        getHelper().runDBRunnableWithOutException(onDBRunnable);
    }

    /**
     * Sites are inserted together with their statistics in one step. The listener binds sid at 1,
     * name at 2, the metrics from total_fees to vcpm at 3 to 18, then status at 19, start_day at
     * 20 and end_day at 21.
     */
    public void db_insertSite(final OnStatementListener listener) {
        DBRunnable onDBRunnable = new DBRunnable() {
            @Override
            public void onDBRunning(SQLiteDatabase db) {
                try {
                    String sql = "insert into " + SITE_TABLE.TABLE_NAME + "(" +
                            SITE_TABLE.SITE_ID + ","
                            + SITE_TABLE.SITE_NAME + ","
                            + SITE_TABLE.TOTAL_FEES + ","
                            + SITE_TABLE.IMPRESSIONS + ","
                            + SITE_TABLE.VIEWS + ","
                            + SITE_TABLE.COMPLETIONS + ","
                            + SITE_TABLE.PCT_COMPLETIONS + ","
                            + SITE_TABLE.CLICK + ","
                            + SITE_TABLE.CTR + ","
                            + SITE_TABLE.VIEWABLE_IMPRESSIONS + ","
                            + SITE_TABLE.VIEWABLE_IMPRESSIONS_RATE + ","
                            + SITE_TABLE.CONVERSIONS + ","
                            + SITE_TABLE.CPM + ","
                            + SITE_TABLE.CPA + ","
                            + SITE_TABLE.CPC + ","
                            + SITE_TABLE.CPCV + ","
                            + SITE_TABLE.CPV + ","
                            + SITE_TABLE.vCPM + ","
                            + SITE_TABLE.STATUS + ","
                            + SITE_TABLE.START_DAY + ","
                            + SITE_TABLE.END_DAY + ") values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

                    SQLiteStatement stmt = db.compileStatement(sql);
                    db.beginTransaction();

                    if (listener == null || listener.onExecuteTransaction(stmt) == false) {
                        Log.e("ObriTor", "Insert Site failed");
                    }
                    stmt.close();
                    db.setTransactionSuccessful();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (db != null) {
                        try {
                            db.endTransaction();
                            db.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        };
        getHelper().runDBRunnableWithOutException(onDBRunnable);
    }

    public void db_clearSites() {
        DBRunnable onDBRunnable = new DBRunnable() {
            @Override
            public void onDBRunning(SQLiteDatabase db) {
                // A null where clause deletes every row of the site table.
                db.delete(SITE_TABLE.TABLE_NAME, null, null);
            }
        };
        getHelper().runDBRunnable(onDBRunnable);
    }

    /**
     * Matches site rows by sid and changes their status only.
     */
    public void db_updateSiteStatus(final String site_id, final String status) {
        DBRunnable onDBRunnable = new DBRunnable() {
            @Override
            public void onDBRunning(SQLiteDatabase db) {
                mCommonValues.clear();
                mCommonValues.put(SITE_TABLE.STATUS, status);
                String where = SITE_TABLE.SITE_ID + " = ?";
                db.update(SITE_TABLE.TABLE_NAME, mCommonValues, where, new String[]{String.valueOf(site_id)});
            }
        };
        getHelper().runDBRunnable(onDBRunnable);
    }

    /**
     * Works like db_getPlacementCursor. The case-insensitive lower() sort applies when orderby is
     * name, the site name column.
     */
    public Cursor db_getSiteCursor(String orderby, boolean asc) {
        String ascdesc;
        if (asc) {
            ascdesc = "ASC";
        } else {
            ascdesc = "DESC";
        }
        if (orderby.equals("name")) {
            orderby = "lower(" + orderby + ")";
        }
        String queryString = String.format("SELECT DISTINCT %s as _id, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s FROM %s ORDER BY %s %s",
                "id", SITE_TABLE.SITE_ID, SITE_TABLE.SITE_NAME,
                SITE_TABLE.TOTAL_FEES, SITE_TABLE.IMPRESSIONS, SITE_TABLE.VIEWS, SITE_TABLE.COMPLETIONS, SITE_TABLE.PCT_COMPLETIONS, SITE_TABLE.CLICK,
                SITE_TABLE.CTR, SITE_TABLE.VIEWABLE_IMPRESSIONS, SITE_TABLE.VIEWABLE_IMPRESSIONS_RATE, SITE_TABLE.CONVERSIONS, SITE_TABLE.CPM,
                SITE_TABLE.CPA, SITE_TABLE.CPC, SITE_TABLE.CPCV, SITE_TABLE.CPV, SITE_TABLE.vCPM, SITE_TABLE.STATUS, SITE_TABLE.START_DAY, SITE_TABLE.END_DAY,
                SITE_TABLE.TABLE_NAME,
                orderby, ascdesc
        );

        return getHelper().queryItems(queryString);
    }

    /**
     * Turns a favourite-campaign cursor into strings. The transaction code picks the column: uri
     * for TRANSACTION_QUERY_ALL_TIMEZONES, and campaign_id for TRANSACTION_QUERY_ALL_CAMPAIGNIDS
     * and for any other code.
     */
    private class CampaignDBFactory implements IDBResult<String> {
        public static final int TRANSACTION_QUERY_ALL_CAMPAIGNIDS = 1;
        public static final int TRANSACTION_QUERY_ALL_TIMEZONES = 2;

        @Override
        public List<String> resultFromCursor(int nTransactionCode, Cursor cursor) {

            List<String> items = new ArrayList<String>();
            int i_index = cursor
                    .getColumnIndex("campaign_id");
            if (nTransactionCode == TRANSACTION_QUERY_ALL_TIMEZONES) {
                i_index = cursor
                        .getColumnIndex("uri");
            }

            // Reads one string per row in cursor order, so an empty cursor yields an empty list.
            while (cursor.moveToNext()) {

                String item = cursor.getString(i_index);
                items.add(item);
            }
            return items;
        }
    }

    /**
     * Maps each ACCOUNT_HISTORY row to an AccountItem holding userid and email. Any code other
     * than TRANSACTION_QUERY_ALL_ACCOUNTS returns an empty list without reading the cursor.
     */
    private class AccountDBFactory implements IDBResult<AccountItem> {
        public static final int TRANSACTION_QUERY_ALL_ACCOUNTS = 1;

        @Override
        public List<AccountItem> resultFromCursor(int nTransactionCode, Cursor cursor) {

            List<AccountItem> items = new LinkedList<AccountItem>();
            if (nTransactionCode == TRANSACTION_QUERY_ALL_ACCOUNTS) {
                int i_uid = cursor
                        .getColumnIndex("user_id");
                int i_email = cursor
                        .getColumnIndex("email");
                cursor.getColumnIndex("uri");

                while (cursor.moveToNext()) {

                    AccountItem item = new AccountItem();
                    item.userid = cursor.getString(i_uid);
                    item.email = cursor.getString(i_email);
                    items.add(item);
                }
            }
            return items;
        }
    }

    /**
     * Callback for the bulk insert and update methods. It receives a compiled statement inside an
     * open transaction, binds and executes it once per row, and returns whether it succeeded. The
     * statement is closed as soon as the callback returns, so it must not be kept.
     */
    public interface OnStatementListener {
        public boolean onExecuteTransaction(SQLiteStatement stment);
    }
}
