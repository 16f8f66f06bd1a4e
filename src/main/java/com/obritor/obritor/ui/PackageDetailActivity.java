/*
 * Shows one package's summary and a sortable, swipeable list of its placements, with a figure per
 * row that depends on the chosen metric and period. Loading runs as a chain: the details call
 * redraws the headers and clears the local placement table, then the placement list and placement
 * figures are fetched, and a loader reads the table into PlacementAdapter ordered by mOrder and
 * mAsc. The package description is fetched alongside the details, independently of the chain.
 * Header taps, sort taps and the calendar menu change mCurrentIndex, mOrder, mAsc or the saved
 * period, which the loader and adapter read when they next run. A CANCELLED result from any chain
 * call starts a token refresh, and only a failed refresh leads to the login screen.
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

import com.obritor.obritor.R;
import com.obritor.obritor.ObriTorApplication;
import com.obritor.obritor.bean.DetailItem;
import com.obritor.obritor.bean.UserItem;
import com.obritor.obritor.connection.MobileWebApi;
import com.obritor.obritor.model.CampaignModel;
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
import com.obritor.obritor.widget.PackageHeaderView;
import com.obritor.obritor.widget.SwipeHorizontalView;
import com.obritor.obritor.widget.SwipeListView;
import com.obritor.obritor.widget.VerticalSwipeRefreshLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PackageDetailActivity extends TMActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Set from the description fetch (true when its first item equals "Package") and passed to the
     * placement detail screen; stays true if that fetch never succeeds.
     */
    private boolean isPackageLevel = true;
    /**
     * Metric index for each of the four header slots; onCreate overwrites the literal values with
     * the saved choices before anything reads them.
     */
    private int[] mIndexs = {4, 3, 1, 5};
    /**
     * Metric shown in each row and used for metric sorting; indexes Constants.PLACEMENT_VALUES and
     * PLACEMENT_HEADERS.
     */
    private int mCurrentIndex = 4;
    /**
     * Which of the four slots (0 to 3) is selected; onStart uses it to find the slot's metric
     * again after the saved metrics change.
     */
    private int mSelectedHeaderIndex = 0;
    /**
     * Column name handed to the loader: either "placement_name" or an entry of PLACEMENT_VALUES.
     */
    private String mOrder = "total_fees";
    private boolean mAsc = false;
    /**
     * Keeps pull-to-refresh from starting a second chain; cleared when a chain call fails or the
     * last call finishes.
     */
    private boolean mIsRefreshing = false;
    /**
     * Title height of the header view, measured after layout in initHeaders; while it is zero the
     * scroll listener leaves the float header alone.
     */
    private int mFloatHeight = 0;
    /**
     * Lets onStart skip its reload work on the first start, since onCreate has already started the
     * fetches.
     */
    private boolean mIsCreated = false;

    /**
     * Period index that was last drawn; onStart compares it with the saved one to detect a change
     * made elsewhere.
     */
    private int mCurrentCalendarIndex;
    private CalendarPopMenu mMenu;
    private ImageView mCalendarView;
    private SwipeListView mListView;
    private PlacementAdapter mAdapter;
    private String mPackageId;
    private String mCampaignId;
    private PackageHeaderView mHeaderView;

    private CampaignFloatHeader mFloatView;

    /**
     * Row heights keyed by list position, recorded as each row becomes the first visible one;
     * getScroll sums them.
     */
    private HashMap<Integer, Integer> listViewItemHeights = new HashMap<>();
    /**
     * True when mCurrentIndex is one of the PLACEMENT_DOUBLE metrics, which rows read as doubles
     * and show as percentages.
     */
    private boolean mIsFloat = false;
    private String mCampaignTimeZone;
    /**
     * Null until a details fetch succeeds; initHeaders reads its name and values.
     */
    private DetailItem mDetailItem;
    private VerticalSwipeRefreshLayout mSwipeView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The saved slot choices replace the defaults, and the first slot's metric becomes the
        // initial display metric.
        mIndexs[0] = TMReference.instance().firstIndex();
        mIndexs[1] = TMReference.instance().secondIndex();
        mIndexs[2] = TMReference.instance().thirdIndex();
        mIndexs[3] = TMReference.instance().fourthIndex();

        mCurrentIndex = mIndexs[0];
        // isFloatValue reads mCurrentIndex, so it has to run after the line above sets it.
        mIsFloat = isFloatValue();
        // The initial sort is the first slot's metric column, descending because mAsc starts
        // false.
        mOrder = Constants.PLACEMENT_VALUES[mCurrentIndex];
        Intent intent = getIntent();
        mCampaignId = intent.getStringExtra("Obritor_campaign_request_id");
        mCampaignTimeZone = intent.getStringExtra("Obritor_campaign_request_timezone");
        mPackageId = intent.getStringExtra("Obritor_package_request_id");
        // Without a campaign id the screen closes before any layout or fetch is set up.
        if (TextUtils.isEmpty(mCampaignId)) {
            finish();
        } else {
            setContentView(R.layout.activity_package_detail);
            ((TextView) findViewById(R.id.titleTV)).setTypeface(ObriTorApplication.REGULAR_TYPEFACE, Typeface.BOLD);
            mSwipeView = (VerticalSwipeRefreshLayout)findViewById(R.id.detailCalendarSL);
            mSwipeView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // A refresh already in progress is not repeated; the spinner is just
                    // dismissed.
                    if (mIsRefreshing) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mSwipeView.setRefreshing(false);
                            }
                        });
                    } else {
                        mIsRefreshing = true;
                        // refetch true makes the last chain step restart the loader instead of
                        // reusing it.
                        fetchPackageDetails(true);
                        // The swipe spinner is dismissed at once; showLoading inside the fetch
                        // shows progress instead.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mSwipeView.setRefreshing(false);
                            }
                        });
                    }
                }
            });
            mCalendarView = (ImageView)findViewById(R.id.detailCalendarIV);
            mMenu = (CalendarPopMenu)findViewById(R.id.detailCalendarMenu);
            mListView = (SwipeListView)findViewById(R.id.detailCalendarLV);

            mHeaderView = new PackageHeaderView(this);

            // The header view is a list header, so it takes list position 0 and its height is
            // counted by getScroll like any row.
            mListView.addHeaderView(mHeaderView);

            mHeaderView.setPlacementOrderName(Constants.PLACEMENT_HEADERS[mCurrentIndex]);

            mFloatView = (CampaignFloatHeader)findViewById(R.id.detailFloatView);

            // No cursor yet; onLoadFinished supplies one once the chain has run.
            mAdapter = new PlacementAdapter(this, null, false);
            mListView.setAdapter(mAdapter);

            mIsFloat = isFloatValue();

            // Listeners and the period icon are set up before the fetches start, since their
            // callbacks touch these views.
            initFloatView();
            initCalendarDisplayShow();
            initListener();
            // The description and details requests are started together and may complete in either
            // order.
            fetchPackageDescription();
            fetchPackageDetails(false);
            // Registered here and removed in onDestroy.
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
        LoadingHelper.instance().inject(this);
        if (!mIsCreated) {
            mIsCreated = true;
        } else {
            // A period chosen on another screen means the loaded numbers are stale, so the whole
            // chain is fetched again. Its headers come from mIndexs, brought up to date below.
            int index = TMReference.instance().calendarIndex();
            if (mCurrentCalendarIndex != index) {
                initCalendarDisplayShow();
                fetchPackageDetails(true);
            }
            if (isMetricChanged()) {
                mIndexs[0] = TMReference.instance().firstIndex();
                mIndexs[1] = TMReference.instance().secondIndex();
                mIndexs[2] = TMReference.instance().thirdIndex();
                mIndexs[3] = TMReference.instance().fourthIndex();
                // The slot stays selected while its metric may now differ, and a metric sort
                // follows it as in updateDatas.
                mCurrentIndex = mIndexs[mSelectedHeaderIndex];
                if (!mOrder.equals("placement_name")) {
                    mOrder = Constants.PLACEMENT_VALUES[mCurrentIndex];
                }
                // mDetailItem is null until a details fetch succeeds; that fetch draws the headers.
                if (mDetailItem != null) {
                    String[] values = new String[4];
                    for (int i = 0; i != values.length; i ++) {
                        values[i] = mDetailItem.valueForKey(mIndexs[i]);
                    }
                    mHeaderView.init(mDetailItem.name, values, mIndexs);
                    mFloatView.init(values, mIndexs);
                }
                mHeaderView.setPlacementOrderName(Constants.PLACEMENT_HEADERS[mCurrentIndex]);
                mIsFloat = isFloatValue();
            }
            // On every start after the first, the list is reread from the local table whether or
            // not the period or metrics changed.
            getLoaderManager().restartLoader(1, null, this);
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Compares the saved slot metrics with mIndexs position by position and returns true at the
     * first difference; the literal array values are all overwritten before use.
     */
    private boolean isMetricChanged() {
        int[] updateIndexs = {4, 3, 1, 5};
        updateIndexs[0] = TMReference.instance().firstIndex();
        updateIndexs[1] = TMReference.instance().secondIndex();
        updateIndexs[2] = TMReference.instance().thirdIndex();
        updateIndexs[3] = TMReference.instance().fourthIndex();
        for (int i = 0; i != 4; i ++) {
            if (mIndexs[i] != updateIndexs[i]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Estimates how far the list has scrolled in pixels: the part of the first visible row above
     * the top, plus the recorded heights of every position above it. For example, first visible
     * position 2 with top -30 and recorded heights 400 and 120 for positions 0 and 1 gives 30 +
     * 400 + 120 = 550. Positions never seen as first visible have no recorded height and are left
     * out, so the estimate can come out low.
     */
    private int getScroll() {
        int itemTop = 0;

        View c = mListView.getChildAt(0); //this is the first visible row
        if (null == c) {
            itemTop = 0;
        } else {
            int scrollY = -c.getTop();
            // The current first row's height is stored for later calls; the loop below stops
            // before this position, so it is not added now.
            listViewItemHeights.put(mListView.getFirstVisiblePosition(), c.getHeight());
            for (int i = 0; i < mListView.getFirstVisiblePosition(); ++i) {
                if (listViewItemHeights.get(i) != null) // (this is a sanity check)
                    scrollY += listViewItemHeights.get(i); //add all heights of the views that are gone
            }
            itemTop = scrollY;
        }
        return itemTop;
    }

    private void initFloatView() {

        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                int scrollY = getScroll();

                // The float header appears once the list has scrolled past the title; with
                // mFloatHeight 200, a scroll of 550 shows it and 150 hides it.
                if (mFloatHeight > 0) {
                    mFloatView.setVisibility(scrollY >= mFloatHeight ? View.VISIBLE : View.GONE);
                }

            }
        });
    }

    /**
     * Indices 0 to 4 each pick an icon; any other index leaves the icon as it was but is still
     * passed to the menu highlight.
     */
    private void initCalendarDisplayShow() {
        int index = TMReference.instance().calendarIndex();
        mCurrentCalendarIndex = index;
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
        mMenu.setHighlightIndex(index);
    }

    private void initListener() {
        mMenu.setCalendarMenuListener(new CalendarPopMenu.OnCalendarMenuListener() {
            @Override
            public void onCalendarSelected(int index) {
                // Saved first so that onStart on a later return sees no difference and does not
                // fetch again.
                TMReference.instance().saveCalendarIndex(index);
                fetchPackageDetails(true);
                initCalendarDisplayShow();
            }
        });

        // A tap on the float header marks the slot in both headers and then switches the displayed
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
        mHeaderView.setClickListener(new PackageHeaderView.ClickListener() {

            @Override
            public void onHeaderClicked(int headerIndex, int resultIndex) {
                mSelectedHeaderIndex = headerIndex;
                mFloatView.setSelectHeaderIndex(headerIndex);
                updateDatas(resultIndex);
            }

            @Override
            public void onSortClicked(boolean useName, boolean asc) {
                if (!useName) {
                    mOrder = Constants.PLACEMENT_VALUES[mCurrentIndex];
                    mAsc = asc;
                } else {
                    mOrder = "placement_name";
                    mAsc = asc;
                }
                getLoaderManager().restartLoader(1, null, PackageDetailActivity.this);
            }

            @Override
            public void onHeaderChanged(int arrayIndex, int resultIndex) {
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
        });
    }

    /**
     * Attempts a token refresh; the login screen is opened only when the refresh fails.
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
        Intent intent = new Intent(this, LoginActivity.class);
        // These flags start the login screen in a fresh task and clear the existing one, so back
        // does not return here.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    /**
     * Switches the displayed metric. A name sort stays as it is; otherwise the sort follows the
     * new metric. For example, with mOrder "placement_name" and index 3, rows show metric 3 but
     * stay sorted by name.
     */
    private void updateDatas(int index) {
        mCurrentIndex = index;
        if (!mOrder.equals("placement_name")) {
            mOrder = Constants.PLACEMENT_VALUES[mCurrentIndex];
        }
        mHeaderView.setPlacementOrderName(Constants.PLACEMENT_HEADERS[mCurrentIndex]);
        mIsFloat = isFloatValue();
        // The loader is restarted so a metric sort takes effect, and the adapter rebinds because
        // bindView reads mCurrentIndex and mIsFloat.
        getLoaderManager().restartLoader(1, null, this);
        mAdapter.notifyDataSetChanged();
    }

    public void onDetailCalendarClicked(View view) {
        showPopupWindow();
    }

    private void showPopupWindow() {
        // Fades the menu in over 200 ms, only when it is hidden.
        if (mMenu.getVisibility() == View.GONE) {
            mMenu.setAlpha(0);
            mMenu.animate().alpha(1).setDuration(200);
            mMenu.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds the four slot values from mDetailItem and mIndexs, and after the next layout records
     * the title height for the float header.
     */
    private void initHeaders() {
        String[] values = new String[4];

        for (int i = 0; i != values.length; i ++) {
            values[i] = mDetailItem.valueForKey(mIndexs[i]);
        }

        mHeaderView.init(mDetailItem.name, values, mIndexs);
        mFloatView.init(values, mIndexs);

        mHeaderView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                // The listener removes itself so the height is measured once per call; releases
                // below Jelly Bean only have the older method name.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    mHeaderView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    mHeaderView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }

                mFloatHeight = mHeaderView.getTitleHeight();

            }
        });


    }

    /**
     * Expects at least four values; a fifth one is optional and is passed as null when absent.
     */
    private void initDescriptionView(ArrayList<String> values) {

        int length = values.size();
        mHeaderView.setPackageInfo(values.get(0), values.get(1), values.get(2),
                values.get(3), length > 4 ? values.get(4) : null);

    }

    private void fetchPackageDescription() {
        UserItem user = ObriTorApplication.instance().viewUser();
        List<Pair<String, String>> headers = new ArrayList<>();
        String auth = String.format("%s %s", user.tokenType, user.userToken);
        headers.add(new Pair<>("Authorization", auth));
        CampaignModel.fetchPackageDescript(this, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Only a successful result is handled; on failure the description and
                // isPackageLevel stay as they were.
                if (msg.arg1 == MobileWebApi.SUCCESS) {
                    ArrayList<String> items = (ArrayList<String>)msg.obj;
                    isPackageLevel = items.get(0).equals("Package");
                    initDescriptionView((ArrayList<String>)msg.obj);
                }
            }
        }, headers, mPackageId);
    }

    /**
     * First step of the chain: the package details for the saved date range and the campaign time
     * zone.
     */
    private void fetchPackageDetails(boolean refetch) {
        showLoading();
        UserItem user = ObriTorApplication.instance().viewUser();
        List<Pair<String, String>> headers = new ArrayList<>();
        String auth = String.format("%s %s", user.tokenType, user.userToken);
        headers.add(new Pair<>("Authorization", auth));
        String startDate = DateUtil.startDate();
        String endDate = DateUtil.endDate();

        CampaignModel.fetchPackageDetails(this, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.arg1 == MobileWebApi.SUCCESS) {
                    // Stored before initHeaders, which reads it, and before onStart can use it to
                    // redraw.
                    mDetailItem = (DetailItem)msg.obj;
                    initHeaders();
                    // The local placement table, which the loader reads, is emptied before the
                    // next two fetches run.
                    TuMoDBController.instance().db_clearPlacements();
                    fetchPlacementList(refetch);
                } else {
                    mIsRefreshing = false;
                    hideLoading();
                    // A CANCELLED result triggers the token refresh; any other failure only ends
                    // the refresh and the loading indicator.
                    if (msg.arg1 == MobileWebApi.CANCELLED) {
                        logout();
                    }
                }
            }
        }, headers, mPackageId,startDate, endDate, mCampaignTimeZone);
    }

    /**
     * Second step: the placement list for this campaign and package; on success it moves on to the
     * placement figures.
     */
    private void fetchPlacementList(final boolean refetch) {

        UserItem user = ObriTorApplication.instance().viewUser();
        List<Pair<String, String>> headers = new ArrayList<>();
        String auth = String.format("%s %s", user.tokenType, user.userToken);
        headers.add(new Pair<>("Authorization", auth));
        CampaignModel.fetchPackagePlacementList(this, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.arg1 == MobileWebApi.SUCCESS) {
                    fetchPlacements(refetch);
                } else {
                    mIsRefreshing = false;
                    hideLoading();
                    if (msg.arg1 == MobileWebApi.CANCELLED) {
                        logout();
                    }
                }
            }
        }, headers, mCampaignId, mPackageId);

    }

    /**
     * Last step: placement figures for the campaign over the same date range.
     */
    private void fetchPlacements(final boolean refetch) {
        UserItem user = ObriTorApplication.instance().viewUser();
        List<Pair<String, String>> headers = new ArrayList<>();
        String auth = String.format("%s %s", user.tokenType, user.userToken);
        headers.add(new Pair<>("Authorization", auth));
        String startDate = DateUtil.startDate();
        String endDate = DateUtil.endDate();
        CampaignModel.fetchPlacements(this, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // The loader is started whatever the result, so the list shows whatever the table
                // holds even after a failure. On the first run initLoader creates loader 1; a
                // refetch restarts it so new rows and the current order are read.
                if (!refetch) {
                    getLoaderManager().initLoader(1, null, PackageDetailActivity.this);
                } else {
                    getLoaderManager().restartLoader(1, null, PackageDetailActivity.this);
                }
                mIsRefreshing = false;
                hideLoading();
                if (msg.arg1 == MobileWebApi.CANCELLED) {
                    logout();
                }
            }
        }, headers, mCampaignId, startDate, endDate, mCampaignTimeZone);
    }

    /**
     * mOrder and mAsc are copied at creation, so later changes need restartLoader to take effect.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new PlacementCursorLoader(this, mOrder, mAsc);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        mAdapter.swapCursor(data);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        mAdapter.swapCursor(null);
    }

    /**
     * Static, so the loader keeps no reference to the activity while it queries the local table in
     * the background.
     */
    private static final class PlacementCursorLoader extends SimpleCursorLoader {

        private String orderby;
        private boolean asc;

        public PlacementCursorLoader(Context context, String orderby, boolean asc) {
            super(context);
            this.orderby = orderby;
            this.asc = asc;
        }

        @Override
        public Cursor loadInBackground() {
            return TuMoDBController.instance().db_getPlacementCursor(orderby, asc);
        }
    }

    /**
     * Binds each cursor row to a SwipeHorizontalView and keeps the last swiped row in mSlideView
     * so it can be closed when another row is swiped.
     */
    private class PlacementAdapter extends CursorAdapter {

        private LayoutInflater mInflater;

        private SwipeHorizontalView mSlideView;

        public PlacementAdapter(Context context, Cursor c, boolean autoRequery) {
            super(context, c, autoRequery);
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View view = mInflater.inflate(R.layout.view_swipe_item, null);

            return view;
        }

        @Override
        public void bindView(View view, Context context, final Cursor cursor) {

            final SwipeHorizontalView sv = (SwipeHorizontalView)view;
            final String name = cursor.getString(cursor.getColumnIndex("placement_name"));
            final String ad_template = cursor.getString(cursor.getColumnIndex("ad_template"));
            final String startDate = cursor.getString(cursor.getColumnIndex("start_day"));
            final String endDate = cursor.getString(cursor.getColumnIndex("end_day"));
            String status = cursor.getString(cursor.getColumnIndex("status"));
            // Read at bind time, so a notifyDataSetChanged after mCurrentIndex changes shows the
            // new metric.
            String columnName = Constants.PLACEMENT_VALUES[mCurrentIndex];
            final String placementId = cursor.getString(cursor.getColumnIndex("placement_id"));
            sv.setSwipeItemId(placementId);
            // Row views are reused, so any swipe state left from an earlier row is cleared.
            sv.resetSwipeStatus();
            sv.setSwipeListener(new SwipeHorizontalView.OnSwipeNotifyListener() {
                @Override
                public void onSwipeStart() {
                    // The previous row is left open when its id matches
                    // ObriTorApplication.slideItemId.
                    if (mSlideView != null && !mSlideView.getPlacementId().equals(ObriTorApplication.slideItemId)) {
                        mSlideView.resetSwipeStatus();
                    }
                    mSlideView = sv;
                }

                @Override
                public void onSwipeFrontClicked() {
                    Intent intent = new Intent(PackageDetailActivity.this, PlacementDetailActivity.class);
                    intent.putExtra("Obritor_placement_request_id", placementId);
                    intent.putExtra("Obritor_placement_request_name", name);
                    intent.putExtra("Obritor_placement_request_startdate", startDate);
                    intent.putExtra("Obritor_placement_request_enddate", endDate);
                    intent.putExtra("Obritor_placement_request_adtemplaet", ad_template);
                    // The status sent on comes from the row view, not from the cursor's status
                    // column read above.
                    intent.putExtra("Obritor_placement_request_status", sv.currentStatus());
                    intent.putExtra("Obritor_campaign_request_timezone", mCampaignTimeZone);
                    intent.putExtra("Obritor_placement_packagelevel", isPackageLevel);
                    startActivity(intent);
                }
            });

            sv.setPeriod(startDate, endDate);

            sv.setIsSocialOrPTV(TBUtils.isSocialOrPTVPlacement(ad_template));

            String strValue;
            // Percentage metrics are read as doubles; the rest split by index, with examples
            // traced below.
            if (mIsFloat) {
                double value = cursor.getDouble(cursor.getColumnIndex(columnName));
                strValue = FormatUtil.formatDetailPercentValue(value) + "%";
            } else {
                // Indices above 9 hold fee amounts as doubles; for example index 12 is read with
                // getDouble and formatted by formatFeeDoubleValue.
                if (mCurrentIndex > 9) {
                    double feeValue = cursor.getDouble(cursor.getColumnIndex(columnName));
                    String strVall = FormatUtil.formatFeeDoubleValue(feeValue);
                    sv.setFrontInfo(placementId, name, status, strVall);
                    sv.setAdTemplate(ad_template);
                    sv.setIsReadOnly(TMReference.instance().isReadOnly());
                    return;
                }
                // Remaining metrics are whole numbers; for example index 3 with value 1234 becomes
                // "1234" and is then passed with the value to getFormatNumber.
                long value = cursor.getLong(cursor.getColumnIndex(columnName));
                strValue = String.format("%d", value);
                // Index 4 is a fee stored as a long and goes through formatFeeValue instead.
                if (mCurrentIndex == 4) {
                    strValue = FormatUtil.formatFeeValue(value);
                    sv.setFrontInfo(placementId, name, status, strValue);
                    sv.setAdTemplate(ad_template);
                    sv.setIsReadOnly(TMReference.instance().isReadOnly());
                    return;
                } else {
                    strValue = FormatUtil.getFormatNumber(strValue, value);
                }
            }
            sv.setAdTemplate(ad_template);
            sv.setIsReadOnly(TMReference.instance().isReadOnly());
            sv.setFrontInfo(placementId, name, status, strValue);
        }
    }

    public void onDetailBackClicked(View view) {
        finish();
    }

    /**
     * True when mCurrentIndex equals one of the first three entries of Constants.PLACEMENT_DOUBLE.
     */
    private boolean isFloatValue() {
        for (int i = 0; i != 3; i ++) {
            if (mCurrentIndex == Constants.PLACEMENT_DOUBLE[i]) {
                return true;
            }
        }
        return false;
    }
}
