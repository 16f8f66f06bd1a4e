/*
 * Shows one placement's details and a sortable list of its sites, with metric headers the user can
 * pick. onCreate restores the saved header metrics and sort order, reads the placement fields from
 * the intent, and builds the header and adapter. It then starts two independent fetches: the
 * description, and the details. A successful details fetch stores the DetailItem, rebuilds both
 * headers, clears the local site table and fetches sites. The sites callback starts loader 1,
 * which reads a sorted cursor from the local database into SiteAdapter. mCurrentIndex, mOrder,
 * mAsc and mIsFloat are shared by the loader query and the row formatting, so they must be set
 * before any restartLoader call.
 */
package com.obritor.obritor.ui;

import android.app.LoaderManager;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obritor.obritor.R;
import com.obritor.obritor.ObriTorApplication;
import com.obritor.obritor.bean.DetailItem;
import com.obritor.obritor.bean.UserItem;
import com.obritor.obritor.connection.MobileWebApi;
import com.obritor.obritor.model.CampaignModel;
import com.obritor.obritor.model.PlacementModel;
import com.obritor.obritor.sqlite.TuMoDBController;
import com.obritor.obritor.util.Constants;
import com.obritor.obritor.util.DateUtil;
import com.obritor.obritor.util.FormatUtil;
import com.obritor.obritor.util.LoadingHelper;
import com.obritor.obritor.util.RefreshTokenUtil;
import com.obritor.obritor.util.TBUtils;
import com.obritor.obritor.util.TMActivityTerminateManager;
import com.obritor.obritor.util.TMReference;
import com.obritor.obritor.widget.CalendarPopMenu;
import com.obritor.obritor.widget.CampaignFloatHeader;
import com.obritor.obritor.widget.PlacementEditDialog;
import com.obritor.obritor.widget.PlacementHeaderView;
import com.obritor.obritor.widget.SiteSwipeHorizontalView;
import com.obritor.obritor.widget.SwipeListView;
import com.obritor.obritor.widget.VerticalSwipeRefreshLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Placement Detail Screen
 */
public class PlacementDetailActivity extends TMActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Metric indexes for the four header slots, each an index into Constants.PLACEMENT_VALUES and
     * PLACEMENT_HEADERS. These defaults are overwritten in onCreate from TMReference, and
     * onHeaderChanged replaces a slot when the user changes it.
     */
    private int mIndexs[] = new int[]{4, 3, 1, 5};

    private SiteAdapter  mAdapter;

    private ImageView    mCalendarView;
    private PlacementHeaderView mHeaderView;
    private CalendarPopMenu     mMenu;

    private SwipeListView mListView;

    /**
     * Metric shown in every row and used for sorting unless sorting is by name. onCreate sets it
     * to slot 0's metric, and updateDatas sets it on later changes.
     */
    private int mCurrentIndex = 3;
    /**
     * Which of the four header slots (0 to 3) is selected. onHeaderChanged reloads data only when
     * the changed slot is this one.
     */
    private int mSelectedHeaderIndex = 0;

    private String mPlacementId;
    private String mPlacementName;
    private String mPlacementStartDate;
    private String mPlacementEndDate;
    private String mPlacementAdTemplate;
    private String mPlacementStatus;
    private String mCampaignTimeZone;
    private boolean mIsPackageLevel;

    /**
     * Sort column passed to SiteCursorLoader: either "name" or PLACEMENT_VALUES[mCurrentIndex].
     */
    private String mOrder = "total_fees";
    private boolean mAsc = false;

    private VerticalSwipeRefreshLayout mSwipeView;
    /**
     * Set when a pull-to-refresh starts. It is cleared in the details failure path or in the sites
     * callback, so a second pull during a fetch does not start another one.
     */
    private boolean mIsRefreshing = false;
    private DetailItem mDetailItem;

    private CampaignFloatHeader mFloatView;
    /**
     * Title height of the header view, measured after layout in initHeaders. While it is 0 the
     * scroll listener leaves the float header as it is.
     */
    private int mFloatHeight = 0;

    /**
     * Row heights keyed by adapter position, recorded as each row becomes the first visible child.
     * getScroll sums them.
     */
    private HashMap<Integer, Integer> listViewItemHeights = new HashMap<>();

    /**
     * Description values from fetchPlacementDescription; null until that fetch succeeds. Entries 0
     * to 5 go to the header; entry 0 is compared with "Package", 3 and 5 hold the budget and
     * max-bid text, and 6 and 7 feed the budget metric and cap flag.
     */
    private ArrayList<String> descriptions;
    /**
     * Taken from msg.arg2 of the description result and passed to every row bound after that
     * result arrives.
     */
    private boolean hasWhiteSite = true;
    private boolean isNewPe = false;
    /**
     * True when the current metric is shown as a percentage; recomputed each time mCurrentIndex
     * changes.
     */
    private boolean mIsFloat = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /** Restore column and order by */
        mAsc = TMReference.instance().isSortAsc();
        // Slot 0's metric becomes the current one, which matches mSelectedHeaderIndex starting at
        // 0.
        mIndexs[0] = TMReference.instance().firstIndex();
        mIndexs[1] = TMReference.instance().secondIndex();
        mIndexs[2] = TMReference.instance().thirdIndex();
        mIndexs[3] = TMReference.instance().fourthIndex();
        mCurrentIndex = mIndexs[0];
        mIsFloat = isFloatValue();
        // A saved name sort wins over the metric column, so the sort survives reopening the
        // screen.
        if (TMReference.instance().isSortByName()) {
            mOrder = "name";
        } else {
            mOrder = Constants.PLACEMENT_VALUES[mCurrentIndex];
        }

        Intent intent = getIntent();
        mPlacementId = intent.getStringExtra("Obritor_placement_request_id");
        mPlacementName = intent.getStringExtra("Obritor_placement_request_name");
        mPlacementStartDate = intent.getStringExtra("Obritor_placement_request_startdate");
        mPlacementEndDate = intent.getStringExtra("Obritor_placement_request_enddate");
        mPlacementAdTemplate = intent.getStringExtra("Obritor_placement_request_adtemplaet");
        mPlacementStatus = intent.getStringExtra("Obritor_placement_request_status");
        mCampaignTimeZone = intent.getStringExtra("Obritor_campaign_request_timezone");
        mIsPackageLevel = intent.getBooleanExtra("Obritor_placement_packagelevel", false);

        // Without a placement id nothing can be fetched, so the activity closes before any layout
        // is set.
        if (TextUtils.isEmpty(mPlacementId)) {
            finish();
        } else {
            setContentView(R.layout.activity_placement_detail);
            TextView titleTV = (TextView) findViewById(R.id.titleTV);
            titleTV.setTypeface(ObriTorApplication.REGULAR_TYPEFACE, Typeface.BOLD);

            mSwipeView = (VerticalSwipeRefreshLayout) findViewById(R.id.detailCalendarSL);
            // Both branches hide the swipe spinner right away; showLoading and hideLoading signal
            // progress during the fetch instead.
            mSwipeView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    if (mIsRefreshing) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mSwipeView.setRefreshing(false);
                            }
                        });
                    } else {
                        mIsRefreshing = true;
                        fetchPlacementDetails(true);

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mSwipeView.setRefreshing(false);
                            }
                        });
                    }
                }
            });

            mCalendarView = (ImageView) findViewById(R.id.detailCalendarIV);
            mMenu = (CalendarPopMenu) findViewById(R.id.detailCalendarMenu);
            mListView = (SwipeListView) findViewById(R.id.detailCalendarLV);

            // The header is added before setAdapter, which older ListView versions require. It
            // also occupies list position 0, which getScroll counts.
            mHeaderView = new PlacementHeaderView(this);
            mHeaderView.setLeftOrderName("Sites");
            mListView.addHeaderView(mHeaderView);
            mHeaderView.setPlacementOrderName(Constants.PLACEMENT_HEADERS[mCurrentIndex]);

            mFloatView = (CampaignFloatHeader) findViewById(R.id.detailFloatView);

            // Starts with no cursor; onLoadFinished supplies one once the sites are in the local
            // table.
            mAdapter = new SiteAdapter(this, null, false);
            mListView.setAdapter(mAdapter);

            // Listeners are installed before the fetches begin, so callbacks that arrive early
            // find the views wired.
            initFloatView();
            initCalendarDisplayShow();
            initHeaderView();
            initListener();

            // The two fetches run independently, and neither waits for the other.
            fetchPlacementDescription();
            fetchPlacementDetails(false);

            TMActivityTerminateManager.getInstance().addActivity(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        TMActivityTerminateManager.getInstance().removeActivity(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, not only at creation, so it is repeated when the activity returns
        // to the foreground.
        LoadingHelper.instance().inject(this);
    }

    private void initHeaderView() {
        mHeaderView.setPeriod(mPlacementStartDate, mPlacementEndDate);
        mHeaderView.setFrontInfo(mPlacementId, mPlacementName, mPlacementAdTemplate, mPlacementStatus);
    }

    /**
     * Estimates the list's vertical scroll offset as the negated top of the first visible child
     * plus the cached heights of all earlier positions. For example, first position 2 with top -30
     * and cached heights 200 and 80 gives 30 + 200 + 80 = 310. Positions never seen as first child
     * add nothing, so the result can fall short of the true offset.
     */
    private int getScroll() {
        int scrollY = 0;
        View c = mListView.getChildAt(0);
        if (c != null) {
            scrollY = - c.getTop();
            listViewItemHeights.put(mListView.getFirstVisiblePosition(), c.getHeight());
            for (int i = 0; i < mListView.getFirstVisiblePosition(); ++i) {
                if (listViewItemHeights.get(i) != null) {
                    scrollY += listViewItemHeights.get(i);
                }
            }
        }
        return scrollY;
    }

    private void initFloatView() {
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) { }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The float header appears once the list has scrolled past the header's title. For
                // example, with a title height of 120 and scrollY 310 it is shown; below 120 it is
                // hidden.
                int scrollY = getScroll();
                if (mFloatHeight > 0) {
                    mFloatView.setVisibility(scrollY >= mFloatHeight ? View.VISIBLE : View.GONE);
                }
            }
        });
    }

    /**
     * Maps the saved calendar index 0 to 4 to its icon. Any other value leaves the current image
     * unchanged.
     */
    private void initCalendarDisplayShow() {
        int index = TMReference.instance().calendarIndex();
        switch (index) {
            case 0:
                mCalendarView.setImageResource(R.drawable.calendar_today_0);
                break;
            case 1:
                mCalendarView.setImageResource(R.drawable.calendar_yester_0);
                break;
            case 2:
                mCalendarView.setImageResource(R.drawable.calendar_7_0);
                break;
            case 3:
                mCalendarView.setImageResource(R.drawable.calendar_30_0);
                break;
            case 4:
                mCalendarView.setImageResource(R.drawable.calendar_year_0);
                break;
        }
    }

    private void initListener() {
        mMenu.setCalendarMenuListener(new CalendarPopMenu.OnCalendarMenuListener() {
            @Override
            public void onCalendarSelected(int index) {
                // The index is saved before fetching, then the details and sites are fetched again
                // with refetch true so loader 1 is restarted.
                TMReference.instance().saveCalendarIndex(index);
                fetchPlacementDetails(true);
                initCalendarDisplayShow();
            }
        });

        // Clicks on either header set the same selected slot on both views and then switch the row
        // metric.
        mFloatView.setClickListener(new CampaignFloatHeader.ClickListener() {
            @Override
            public void onHeaderClicked(int headerIndex, int index) {
                mSelectedHeaderIndex = headerIndex;
                mFloatView.setSelectHeaderIndex(headerIndex);
                mHeaderView.setSelectHeaderIndex(headerIndex);
                updateDatas(index);
            }
        });

        mHeaderView.setClickListener(new PlacementHeaderView.ClickListener() {
            @Override
            public void onHeaderClicked(int headerIndex, int index) {
                mSelectedHeaderIndex = headerIndex;
                mFloatView.setSelectHeaderIndex(headerIndex);
                updateDatas(index);
            }

            @Override
            public void onSortClicked(boolean useName, boolean asc) {
                mAsc = asc;
                if (!useName) {
                    mOrder = Constants.PLACEMENT_VALUES[mCurrentIndex];
                } else {
                    mOrder = "name";
                }
                TMReference.instance().setIsSortByName(useName);
                TMReference.instance().setIsSortAsc(asc);
                getLoaderManager().restartLoader(1, null, PlacementDetailActivity.this);
            }

            @Override
            public void onHeaderChanged(int arrayIndex, int resultIndex) {
                if (arrayIndex == mSelectedHeaderIndex) {
                    updateDatas(resultIndex);
                }

                switch (arrayIndex) {
                    case 0:
                        TMReference.instance().saveFirstIndex(resultIndex);
                        break;
                    case 1:
                        TMReference.instance().saveSecondIndex(resultIndex);
                        break;
                    case 2:
                        TMReference.instance().saveThirdIndex(resultIndex);
                        break;
                    case 3:
                        TMReference.instance().saveFourthIndex(resultIndex);
                        break;
                }
                mIndexs[arrayIndex] = resultIndex;
                initHeaders();
            }

            @Override
            public void onEditClicked() {
                // Editing needs the current budget and max bid from the description fetch, so it
                // is ignored until that fetch succeeds.
                if(descriptions == null || descriptions.isEmpty()) {
                    return;
                }
                popEditDialog();
            }
        });
    }

    private void popEditDialog () {
        // Passes whether the placement is package level (entry 0 equals "Package") and the current
        // budget and max-bid text.
        new PlacementEditDialog(this, descriptions.get(0).equals("Package"), descriptions.get(3),
                descriptions.get(5), new PlacementEditDialog.OnPlacementDialogListener() {

            @Override
            public void onEditConfirmed(final String budget, final String maxbid, final int budgetType) {
                try {
                    // Only these three spellings of zero are rejected here; any other string,
                    // including an empty one, goes to updateDescription.
                    if (budget.equals("0.00") || budget.equals("0") || budget.equals(".00")) {
                        Toast.makeText(PlacementDetailActivity.this, R.string.error_budget_zero, Toast.LENGTH_SHORT).show();
                    } else {
                        updateDescription(budget, maxbid, budgetType);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }).show();
    }

    /**
     * Sends the edited budget and max bid as JSON of the form
     * {"budget_cap":{"interval","amount","metric","enforce_as_cap"},"max_bid"}. budgetType 0 to 3
     * maps to day, week, month or flight; any other value omits interval. For example, budget
     * "50", type 1 and an empty metric give interval "week", amount "50", metric "total_fees" and
     * enforce_as_cap "t".
     */
    private void updateDescription(final String budget, final String maxbid, final int budgetType) throws JSONException {
        showLoading();
        UserItem user = ObriTorApplication.instance().viewUser();
        List<Pair<String, String>> headers = new ArrayList<Pair<String, String>>();
        String auth = String.format("%s %s", user.tokenType, user.userToken);
        headers.add(new Pair<String, String>("Authorization", auth));
        headers.add(new Pair<String, String>("Content-Type", "application/json"));

        JSONObject object = new JSONObject();
        JSONObject budgetObj = new JSONObject();

        switch (budgetType) {
            case 0:
                budgetObj.put("interval", "day");
                break;
            case 1:
                budgetObj.put("interval", "week");
                break;
            case 2:
                budgetObj.put("interval", "month");
                break;
            case 3:
                budgetObj.put("interval", "flight");
                break;
        }

        String metrics= descriptions.get(6);

        budgetObj.put("amount", budget.isEmpty() ? "0" : budget);
        budgetObj.put("metric", metrics.isEmpty() ? "total_fees" : metrics);
        // Cap enforcement is "t" for the default or total_fees metric; otherwise the existing flag
        // in entry 7 is sent back.
        budgetObj.put("enforce_as_cap", (metrics.isEmpty() || metrics.equals("total_fees")) ? "t" : descriptions.get(7));
        object.put("budget_cap", budgetObj);
        object.put("max_bid", maxbid);

        // On success the display strings are rebuilt locally instead of refetched. They are
        // written back into descriptions so the next edit dialog opens with the new values.
        PlacementModel.updatePlacementDesc(this, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                hideLoading();
                if (msg.arg1 == MobileWebApi.SUCCESS) {
                    String bType = "";

                    switch (budgetType) {
                        case 0:
                            bType = " per day";
                            break;
                        case 1:
                            bType = " per week";
                            break;
                        case 2:
                            bType = " per month";
                            break;
                        case 3:
                            bType = " all time";
                            break;
                    }

                    // An empty budget went to the server as 0.
                    double budgetValue = budget.isEmpty() ? 0 : Double.valueOf(budget);
                    String budgetStr = FormatUtil.formatDoubleFeeKeepValue(budgetValue);
                    String budgetResult = TMReference.instance().getCurrency() + budgetStr + bType;
                    // A bare decimal gets a leading zero, so ".5" with currency "$" becomes "$0.5
                    // CPM".
                    String maxbidResult = TMReference.instance().getCurrency() + (maxbid.startsWith(".") ? "0" + maxbid : maxbid) + " CPM";

                    descriptions.set(3, budgetResult);
                    descriptions.set(5, maxbidResult);

                    mHeaderView.updateInfo(budgetResult, maxbidResult, budgetType);
                }else if(msg.arg1 == MobileWebApi.ERROR && msg.obj != null){
                    int code = (Integer) msg.obj;
                    if(code == 400) {
                        Toast.makeText(PlacementDetailActivity.this, "Max Bid is out of range", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }, headers, mPlacementId, object.toString());
    }

    /**
     * Attempts a token refresh. Only a failed refresh sends the user to the login screen; a
     * successful one just hides the loading view.
     */
    private void logout() {
        showLoading();
        RefreshTokenUtil.instance(new RefreshTokenUtil.OnReLoginListener() {
            @Override
            public void onRefreshSuccess() {
                hideLoading();
            }

            @Override
            public void onRefreshFailed() {
                hideLoading();
                backToLogin();
            }
        }).refreshToken(this);
    }

    private void backToLogin() {
        Intent intent = new Intent(PlacementDetailActivity.this, LoginActivity.class);
        // NEW_TASK with CLEAR_TASK drops every activity in the task, so back cannot return here.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    /**
     * Switches the row metric. A name sort is kept, otherwise the sort follows the new column.
     * mIsFloat is recomputed before the restart so rows are formatted for the new column.
     * notifyDataSetChanged rebinds the visible rows at once from the old cursor until the reload
     * finishes.
     */
    private void updateDatas(int index) {
        mCurrentIndex = index;
        if (!mOrder.equals("name")) {
            mOrder = Constants.PLACEMENT_VALUES[mCurrentIndex];
        }
        mHeaderView.setPlacementOrderName(Constants.PLACEMENT_HEADERS[mCurrentIndex]);

        mIsFloat = isFloatValue();
        getLoaderManager().restartLoader(1, null, this);
        mAdapter.notifyDataSetChanged();
    }

    public void onDetailCalendarClicked(View view) {
        showPopupWindow();
    }

    /**
     * Fades the menu in over 200 ms only when it is hidden. Alpha is set to 0 first so the
     * animation starts from invisible.
     */
    private void showPopupWindow() {
        if (mMenu.getVisibility() == View.GONE) {
            mMenu.setAlpha(0);
            mMenu.animate().alpha(1).setDuration(200);
            mMenu.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks up the value of each slot's metric in mDetailItem and gives the same values to both
     * headers, so mDetailItem must be loaded first.
     */
    private void initHeaders() {
        String values[] = new String[4];
        for (int i=0; i!=values.length; ++i) {
            values[i] = mDetailItem.valueForKey(mIndexs[i]);
        }

        mHeaderView.init(values, mIndexs);
        mFloatView.init(values, mIndexs);

        ViewTreeObserver vto = mHeaderView.getViewTreeObserver();
        // One-shot listener that removes itself on the first layout pass and then records the
        // title height for the scroll listener. API 16 renamed the removal method, hence the
        // version check.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (Build.VERSION.SDK_INT >= 16) {
                    mHeaderView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    mHeaderView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
                mFloatHeight = mHeaderView.getTitleHeight();
            }
        });
    }

    private void initDescriptionView(ArrayList<String> values) {
        // Expects at least six entries; the edit path also reads entries 6 and 7.
        mHeaderView.setPlacementInfo(values.get(0), values.get(1), values.get(2), values.get(3), values.get(4), values.get(5));
    }

    /**
     * Runs without the loading view. On failure descriptions stays null, which keeps editing
     * disabled.
     */
    private void fetchPlacementDescription() {
        UserItem user = ObriTorApplication.instance().viewUser();
        List<Pair<String, String>> headers = new ArrayList<Pair<String, String>>();
        String auth = String.format("%s %s", user.tokenType, user.userToken);
        headers.add(new Pair<String, String>("Authorization", auth));

        CampaignModel.fetchPlacementDescript(this, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (MobileWebApi.SUCCESS == msg.arg1) {
                    // These flags affect only rows bound afterwards; rows already on screen keep
                    // the old values until they are rebound.
                    isNewPe = msg.what == 1;
                    hasWhiteSite = msg.arg2 == 1;
                    descriptions = (ArrayList<String>) msg.obj;
                    initDescriptionView(descriptions);
                }
            }
        }, headers, mPlacementId, mIsPackageLevel);
    }

    /**
     * Shows the loading view, which stays up through the sites fetch and is hidden in the failure
     * branch here or in the fetchSites callback.
     */
    private void fetchPlacementDetails(final boolean refetch) {
        showLoading();
        UserItem user = ObriTorApplication.instance().viewUser();
        List<Pair<String, String>> headers = new ArrayList<Pair<String, String>>();
        String auth = String.format("%s %s", user.tokenType, user.userToken);
        headers.add(new Pair<String, String>("Authorization", auth));

        String startDate = DateUtil.startDate();
        String endDate = DateUtil.endDate();

        CampaignModel.fetchPlacementDetails(this, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.arg1 == MobileWebApi.SUCCESS) {
                    mDetailItem = (DetailItem) msg.obj;
                    initHeaders();

                    // The local site table is cleared before the sites fetch, so the loader reads
                    // only this placement's current rows.
                    TuMoDBController.instance().db_clearSites();
                    fetchSites(refetch);
                } else {
                    mIsRefreshing = false;
                    hideLoading();
                    // A CANCELLED result triggers a token refresh.
                    if(msg.arg1 == MobileWebApi.CANCELLED){
                        logout();
                    }
                }
            }
        }, headers, mPlacementId, startDate, endDate, mCampaignTimeZone);
    }

    /**
     * The callback loads the list whatever the result, so after a failure the list shows the table
     * as it is, which is empty after the clear in fetchPlacementDetails.
     */
    private void fetchSites(final boolean refetch) {
        UserItem user = ObriTorApplication.instance().viewUser();
        List<Pair<String, String>> headers = new ArrayList<Pair<String, String>>();
        String auth = String.format("%s %s", user.tokenType, user.userToken);
        headers.add(new Pair<String, String>("Authorization", auth));

        String startDate = DateUtil.startDate();
        String endDate = DateUtil.endDate();

        CampaignModel.fetchSites(this, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // The first load uses initLoader. Later fetches use restartLoader, because
                // initLoader would hand back the existing loader without querying again.
                if (refetch == false) {
                    getLoaderManager().initLoader(1, null, PlacementDetailActivity.this);
                } else {
                    getLoaderManager().restartLoader(1, null, PlacementDetailActivity.this);
                }
                mIsRefreshing = false;
                hideLoading();
                if(msg.arg1 == MobileWebApi.CANCELLED){
                    logout();
                }
            }
        }, headers, mPlacementId, startDate, endDate, mCampaignTimeZone);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new SiteCursorLoader(this, mOrder, mAsc);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // swapCursor does not close the previous cursor; the loader manages the cursors it
        // delivered.
        mAdapter.swapCursor(data);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        mAdapter.swapCursor(null);
    }

    /**
     * Static, so it holds no reference to the activity. loadInBackground runs the sorted query off
     * the main thread.
     */
    private static final class SiteCursorLoader extends SimpleCursorLoader {
        private String orderby;
        private boolean asc;

        public SiteCursorLoader(Context context, String orderby, boolean asc) {
            super(context);
            this.orderby = orderby;
            this.asc = asc;
        }

        @Override
        public Cursor loadInBackground() {
            return TuMoDBController.instance().db_getSiteCursor(orderby, asc);
        }
    }

    /**
     * Binds site rows from the local cursor. mSlideView remembers the last row that started a
     * swipe, so only one row stays open.
     */
    private class SiteAdapter extends CursorAdapter {
        private LayoutInflater mInflater;
        private SiteSwipeHorizontalView mSlideView;

        public SiteAdapter(Context context, Cursor c, boolean autoRequery) {
            super(context, c, autoRequery);
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // The inflated root is a SiteSwipeHorizontalView, which bindView casts to.
            View view = mInflater.inflate(R.layout.view_swipe_site_item, null);
            return view;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // Views are recycled, so the ids, swipe state and listener are reset on every bind
            // before the values are filled in.
            final SiteSwipeHorizontalView sv = (SiteSwipeHorizontalView) view;

            final String name = cursor.getString(cursor.getColumnIndex("name"));
            final String status = cursor.getString(cursor.getColumnIndex("status"));
            String value = "";
            final String columnName = Constants.PLACEMENT_VALUES[mCurrentIndex];
            final String siteId = cursor.getString(cursor.getColumnIndex("sid"));

            sv.setParentItemId(mPlacementId);
            sv.setSwipeItemId(siteId);
            sv.resetSwipeStatus();

            boolean isSocialOrPTV = TBUtils.isSocialOrPTVPlacement(mPlacementAdTemplate);
            // Social or PTV placements hide the status and skip the read-only setting below.
            if (isSocialOrPTV) {
                sv.setIsIntercept(true);
                sv.setStatusVisibility(false);
            }
            sv.setPrefixOfPEWS(isNewPe, hasWhiteSite);
            sv.setIsSocialOrPTV(isSocialOrPTV);
            sv.setSwipeListener(new SiteSwipeHorizontalView.OnSwipeNotifyListener() {
                @Override
                public void onSwipeStart() {
                    // Only one row stays swiped open. The previously swiped row is closed, unless
                    // its placement id matches ObriTorApplication.slideItemId.
                    if (mSlideView != null && !mSlideView.getPlacementId().equals(ObriTorApplication.slideItemId)) {
                        mSlideView.resetSwipeStatus();
                    }
                    mSlideView = sv;
                }

                @Override
                public void onSwipeFrontClicked() { }

                @Override
                public void onStatusChanged() {
                    getLoaderManager().restartLoader(1, null, PlacementDetailActivity.this);
                }
            });

            String strValue;
            // Percentage metrics use a double column. Indexes above 9 are double fees, index 4 is
            // a long fee, and every other index is a long count. For example, index 4 with a
            // stored value of 1234 is shown through formatFeeValue(1234).
            if (mIsFloat) {
                double d1 = cursor.getDouble(cursor.getColumnIndex(columnName));
                strValue = FormatUtil.formatDetailPercentValue(d1) + "%";
            } else {
                // The fee branches set the row and return early, so the shared code at the end is
                // not run twice.
                if (mCurrentIndex > 9) {
                    double d = cursor.getDouble(cursor.getColumnIndex(columnName));
                    strValue = FormatUtil.formatFeeDoubleValue(d);
                    sv.setFrontInfo(siteId, name, status, strValue);

                    if(!isSocialOrPTV) { sv.setIsReadOnly(TMReference.instance().isReadOnly()); }
                    return;
                } else {
                    long l = cursor.getLong(cursor.getColumnIndex(columnName));
                    value = String.format("%d", l);
                    if (mCurrentIndex == 4) {
                        value = FormatUtil.formatFeeValue(l);
                        sv.setFrontInfo(siteId, name, status, value);

                        if(!isSocialOrPTV) { sv.setIsReadOnly(TMReference.instance().isReadOnly()); }
                        return;
                    } else {
                        strValue = FormatUtil.getFormatNumber(value, l);
                    }
                }
            }

            if(!isSocialOrPTV) { sv.setIsReadOnly(TMReference.instance().isReadOnly()); }

            sv.setFrontInfo(siteId, name, status, strValue);
        }
    }

    /**
     * Public with a single View parameter, the signature used by click handlers declared in
     * layouts.
     */
    public void onDetailBackClicked(View view) {
        finish();
    }

    /**
     * Checks only the first three entries of Constants.PLACEMENT_DOUBLE.
     */
    private boolean isFloatValue() {
        for (int i=0; i!=3; ++i) {
            if (mCurrentIndex == Constants.PLACEMENT_DOUBLE[i]) {
                return true;
            }
        }
        return false;
    }
}
