/*
 * Shows one campaign's placements with a header of totals and one chosen metric per row. Each load
 * runs a chain of CampaignModel calls, where each handler starts the next step only if the
 * previous one succeeded. The first step fills the header, then the placement list is fetched,
 * then their figures. The last step starts or restarts loader 1, which reads stored placements
 * sorted by mOrder and mAsc. Four header slots hold metric indexes persisted in TMReference, and
 * the selected slot sets mCurrentIndex, which drives the sort column, the header label and how
 * each row's number is formatted.
 */
package com.obritor.obritor.ui;

import android.app.LoaderManager;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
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
import com.obritor.obritor.connection.MobileWebApi;
import com.obritor.obritor.model.CampaignModel;
import com.obritor.obritor.sqlite.TuMoDBController;
import com.obritor.obritor.util.Constants;
import com.obritor.obritor.util.DateUtil;
import com.obritor.obritor.util.FormatUtil;
import com.obritor.obritor.util.RefreshTokenUtil;
import com.obritor.obritor.util.TBUtils;
import com.obritor.obritor.util.TMActivityTerminateManager;
import com.obritor.obritor.util.TMReference;
import com.obritor.obritor.widget.CalendarPopMenu;
import com.obritor.obritor.widget.CampaignFloatHeader;
import com.obritor.obritor.widget.CampaignHeaderView;
import com.obritor.obritor.widget.SwipeHorizontalView;
import com.obritor.obritor.widget.SwipeListView;
import com.obritor.obritor.widget.VerticalSwipeRefreshLayout;

import java.util.Arrays;

/**
 * A campaign's placements that belong to no package: the campaign's totals in the header, then
 * the placements with the chosen metric, read from the local database through loader id 1.
 */
public class NoPackDetailActivity extends TMActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Holds the metric index for each of the four header slots. onCreate overwrites it with the
     * saved slots.
     */
    private int[] mIndexs = {4, 3, 1, 5};
    private int mCurrentIndex = 4;
    /**
     * The header slot (0 to 3) whose metric the rows show. onStart uses it to pick that slot's
     * metric again.
     */
    private int mSelectedHeaderIndex = 0;
    /**
     * The sort column. It is "placement_name" while the list is sorted by name, and otherwise the
     * current metric's column.
     */
    private String mOrder = "total_fees";
    private boolean mAsc = false;
    /**
     * Set on pull-to-refresh so a second pull does nothing until the chain fails or finishes.
     */
    private boolean mIsRefreshing = false;
    /**
     * True while the current metric is one of the percentage metrics; bindView then formats values
     * as percentages.
     */
    private boolean mIsFloat = false;
    /**
     * Stays 0 until the header has been laid out. Until then the scroll listener leaves the
     * floating header alone.
     */
    private int mFloatHeight = 0;
    /**
     * The calendar index in use when data was last fetched. onStart compares it with the saved
     * index.
     */
    private int mCurrentCalendarIndex;

    private String mCampaignId;
    private String mCampaignTimeZone;
    private DetailItem mDetailItem;

    private VerticalSwipeRefreshLayout mSwipeView;
    private ImageView mCalendarView;
    private CalendarPopMenu mMenu;
    private SwipeListView mListView;
    private CampaignHeaderView mHeaderView;
    private CampaignFloatHeader mFloatView;
    private PlacementAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The first slot's metric is the initial metric and sort column, before any click.
        mIndexs = savedIndexs();
        mCurrentIndex = mIndexs[0];
        mOrder = Constants.PLACEMENT_VALUES[mCurrentIndex];
        mCampaignId = getIntent().getStringExtra(CampaignDetailActivity.CAMPAIGN_REQUEST_ID);
        mCampaignTimeZone = getIntent().getStringExtra(CampaignDetailActivity.CAMPAIGN_REQUEST_TIMEZONE);
        // Without a campaign id there is nothing to load, so the screen closes before setting a
        // layout.
        if (TextUtils.isEmpty(mCampaignId)) {
            finish();
            return;
        }
        setContentView(R.layout.activity_campaign_detail);

        TextView titleTV = (TextView) findViewById(R.id.titleTV);
        titleTV.setTypeface(ObriTorApplication.REGULAR_TYPEFACE, Typeface.BOLD);
        // From the campaign list this is the campaign's own page; from a campaign's packages it is
        // the "No Package Association" row.
        boolean fromMain = getIntent().getBooleanExtra(CampaignDetailActivity.CAMPAIGN_NO_PACK_FROM_MAIN, false);
        titleTV.setText(fromMain ? "Campaign" : "No Package Association");

        mSwipeView = (VerticalSwipeRefreshLayout) findViewById(R.id.detailCalendarSL);
        mSwipeView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (!mIsRefreshing) {
                    mIsRefreshing = true;
                    fetchCampaignDetails(true);
                }
                // The swipe spinner is stopped at once, because showLoading reports progress
                // instead.
                mSwipeView.setRefreshing(false);
            }
        });
        mCalendarView = (ImageView) findViewById(R.id.detailCalendarIV);
        mMenu = (CalendarPopMenu) findViewById(R.id.detailCalendarMenu);
        mListView = (SwipeListView) findViewById(R.id.detailCalendarLV);
        mHeaderView = new CampaignHeaderView(this);
        mHeaderView.setLeftOrderName("Placements");
        mListView.addHeaderView(mHeaderView);
        mHeaderView.setPlacementOrderName(Constants.PLACEMENT_HEADERS[mCurrentIndex]);
        mFloatView = (CampaignFloatHeader) findViewById(R.id.detailFloatView);
        mAdapter = new PlacementAdapter(this);
        mListView.setAdapter(mAdapter);

        mIsFloat = isFloatValue();
        initFloatView();
        initCalendarDisplayShow();
        initListener();
        // The first load passes false, so its last step calls initLoader rather than
        // restartLoader.
        fetchCampaignDetails(false);
        // Registered with the terminate manager and removed again in onDestroy.
        TMActivityTerminateManager.getInstance().addActivity(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        TMActivityTerminateManager.getInstance().removeActivity(this);
    }

    /**
     * A date range or a metric slot changed on another screen is taken over on return.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // A changed date range takes precedence and reloads everything. Slot changes alone only
        // rebuild the headers, and only once details exist, because initHeaders reads mDetailItem.
        if (mCurrentCalendarIndex != TMReference.instance().calendarIndex()) {
            initCalendarDisplayShow();
            fetchCampaignDetails(true);
        } else if (mDetailItem != null && !Arrays.equals(mIndexs, savedIndexs())) {
            mIndexs = savedIndexs();
            initHeaders();
            // Shows the metric now held by the selected slot.
            updateDatas(mIndexs[mSelectedHeaderIndex]);
        }
    }

    /**
     * Builds a new array on each call, so onStart compares contents with Arrays.equals.
     */
    private int[] savedIndexs() {
        return new int[]{TMReference.instance().firstIndex(), TMReference.instance().secondIndex(),
                TMReference.instance().thirdIndex(), TMReference.instance().fourthIndex()};
    }

    private void initFloatView() {
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                View c = mListView.getChildAt(0);
                // Estimates the scroll offset assuming equal row heights. With the first visible
                // position 2, a row height of 100 and a top of -30, scrollY is 30 + 200 = 230, and
                // the floating header shows once that reaches mFloatHeight.
                int scrollY = c == null ? 0 : -c.getTop() + c.getHeight() * mListView.getFirstVisiblePosition();
                if (mFloatHeight > 0) {
                    mFloatView.setVisibility(scrollY < mFloatHeight ? View.GONE : View.VISIBLE);
                }
            }
        });
    }

    private void initCalendarDisplayShow() {
        int index = TMReference.instance().calendarIndex();
        mCurrentCalendarIndex = index;
        int[] icons = {R.drawable.calendar_today_0, R.drawable.calendar_yester_0, R.drawable.calendar_7_0,
                R.drawable.calendar_30_0, R.drawable.calendar_year_0};
        // An index outside 0 to 4 leaves the icon unchanged but is still passed to the menu.
        if (index >= 0 && index < icons.length) {
            mCalendarView.setImageResource(icons[index]);
        }
        mMenu.setHighlightIndex(index);
    }

    private void initListener() {
        mMenu.setCalendarMenuListener(new CalendarPopMenu.OnCalendarMenuListener() {
            @Override
            public void onCalendarSelected(int index) {
                // Saved first because initCalendarDisplayShow reads the index back from
                // TMReference to set the icon and mCurrentCalendarIndex.
                TMReference.instance().saveCalendarIndex(index);
                fetchCampaignDetails(true);
                initCalendarDisplayShow();
            }
        });
        mFloatView.setClickListener(new CampaignFloatHeader.ClickListener() {
            @Override
            public void onHeaderClicked(int headerIndex, int index) {
                // A click on the floating header syncs the inline header. A click on the inline
                // header, handled below, syncs only the floating one.
                mSelectedHeaderIndex = headerIndex;
                mFloatView.setSelectHeaderIndex(headerIndex);
                mHeaderView.setSelectHeaderIndex(headerIndex);
                updateDatas(index);
            }
        });
        mHeaderView.setClickListener(new CampaignHeaderView.ClickListener() {
            @Override
            public void onHeaderClicked(int headerIndex, int index) {
                mSelectedHeaderIndex = headerIndex;
                mFloatView.setSelectHeaderIndex(headerIndex);
                updateDatas(index);
            }

            @Override
            public void onSortClicked(boolean sortByName, boolean isAsc) {
                // A name sort survives later metric changes, because updateDatas rewrites mOrder
                // only when it is not "placement_name".
                mOrder = sortByName ? "placement_name" : Constants.PLACEMENT_VALUES[mCurrentIndex];
                mAsc = isAsc;
                // The loader captured the old order when it was created, so it has to be rebuilt
                // for the new sort to apply.
                getLoaderManager().restartLoader(1, null, NoPackDetailActivity.this);
            }

            @Override
            public void onHeaderChanged(int headerIndex, int index) {
                // Saves the slot's new metric so other screens, and onStart here, pick it up.
                switch (headerIndex) {
                    case 0:
                        TMReference.instance().saveFirstIndex(index);
                        break;
                    case 1:
                        TMReference.instance().saveSecondIndex(index);
                        break;
                    case 2:
                        TMReference.instance().saveThirdIndex(index);
                        break;
                    case 3:
                        TMReference.instance().saveFourthIndex(index);
                        break;
                }
                mIndexs[headerIndex] = index;
                // Needs mDetailItem to be set, because the header values are read from it.
                initHeaders();
            }
        });
    }

    /**
     * For example, index 7 while sorting by fees sets mOrder to PLACEMENT_VALUES[7], whereas a
     * name sort keeps mOrder unchanged. Either way the header label and the percentage flag follow
     * the new index.
     */
    private void updateDatas(int index) {
        mCurrentIndex = index;
        if (!mOrder.equals("placement_name")) {
            mOrder = Constants.PLACEMENT_VALUES[mCurrentIndex];
        }
        mHeaderView.setPlacementOrderName(Constants.PLACEMENT_HEADERS[mCurrentIndex]);
        mIsFloat = isFloatValue();
        getLoaderManager().restartLoader(1, null, this);
        // Visible rows are rebound with the new metric right away, before the restarted loader
        // delivers its cursor.
        mAdapter.notifyDataSetChanged();
    }

    private void initHeaders() {
        String[] values = new String[4];
        for (int i = 0; i != values.length; i++) {
            values[i] = mDetailItem.valueForKey(mIndexs[i]);
        }
        mHeaderView.init(mDetailItem.name, values, mIndexs);
        mFloatView.init(values, mIndexs);
        // The title height is known only after the next layout pass. The listener removes itself,
        // so it runs once per call.
        mHeaderView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mHeaderView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                mFloatHeight = mHeaderView.getTitleHeight();
            }
        });
    }

    public void onDetailCalendarClicked(View view) {
        // Fades the menu in over 200 ms, but only when it is GONE. Calls while it is visible or
        // INVISIBLE do nothing.
        if (mMenu.getVisibility() == View.GONE) {
            mMenu.setAlpha(0.f);
            mMenu.animate().alpha(1).setDuration(200);
            mMenu.setVisibility(View.VISIBLE);
        }
    }

    public void onDetailBackClicked(View view) {
        finish();
    }

    private boolean isFloatValue() {
        // Only the first three entries of PLACEMENT_DOUBLE are checked.
        for (int i = 0; i != 3; i++) {
            if (mCurrentIndex == Constants.PLACEMENT_DOUBLE[i]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Ends the fetch chain on a failed step; an expired session (CANCELLED) refreshes the token.
     */
    private boolean isFailed(Message msg) {
        // An ERROR just stops the chain. CANCELLED also starts a token refresh.
        if (msg.arg1 == MobileWebApi.SUCCESS) {
            return false;
        }
        mIsRefreshing = false;
        hideLoading();
        if (msg.arg1 == MobileWebApi.CANCELLED) {
            logout();
        }
        return true;
    }

    private void logout() {
        showLoading();
        // A successful refresh only hides loading and does not run the failed fetch again.
        RefreshTokenUtil.instance(new RefreshTokenUtil.OnReLoginListener() {
            @Override
            public void onRefreshSuccess() {
                hideLoading();
            }

            @Override
            public void onRefreshFailed() {
                hideLoading();
                Intent intent = new Intent(NoPackDetailActivity.this, LoginActivity.class);
                // These flags clear the task, so the login screen is left as its only activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        }).refreshToken(this);
    }

    /**
     * Fetch chain: the campaign's totals, then its placements without a package, then their
     * figures, then the loader.
     */
    private void fetchCampaignDetails(final boolean refetch) {
        showLoading();
        // Each new Handler() is tied to the looper of the thread that creates it, which here is
        // the main thread.
        CampaignModel.fetchCampaignDetails(this, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (!isFailed(msg)) {
                    mDetailItem = (DetailItem) msg.obj;
                    initHeaders();
                    // The stored placements are cleared only after the totals arrive, so a failed
                    // first step leaves the previous rows for the loader.
                    TuMoDBController.instance().db_clearPlacements();
                    fetchPlacementList(refetch);
                }
            }
        }, MobileWebApi.authHeaders(ObriTorApplication.instance().viewUser()), mCampaignId, DateUtil.startDate(), DateUtil.endDate(), mCampaignTimeZone);
    }

    private void fetchPlacementList(final boolean refetch) {
        CampaignModel.fetchPlacementList(this, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (!isFailed(msg)) {
                    fetchPlacements(refetch);
                }
            }
        }, MobileWebApi.authHeaders(ObriTorApplication.instance().viewUser()), mCampaignId);
    }

    private void fetchPlacements(final boolean refetch) {
        CampaignModel.fetchPlacements(this, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // The list shows what the database holds, whether or not the figures arrived.
                if (!refetch) {
                    // initLoader reuses an existing loader and its data, so a refetch must restart
                    // the loader to read the new rows.
                    getLoaderManager().initLoader(1, null, NoPackDetailActivity.this);
                } else {
                    getLoaderManager().restartLoader(1, null, NoPackDetailActivity.this);
                }
                // On failure, isFailed has already reset mIsRefreshing and hidden loading.
                if (!isFailed(msg)) {
                    mIsRefreshing = false;
                    hideLoading();
                }
            }
        }, MobileWebApi.authHeaders(ObriTorApplication.instance().viewUser()), mCampaignId, DateUtil.startDate(), DateUtil.endDate(), mCampaignTimeZone);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The loader copies the current order and direction, so later changes take effect only
        // through restartLoader.
        return new PlacementCursorLoader(this, mOrder, mAsc);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // swapCursor does not close the old cursor; the loader manager closes the cursors it
        // delivered.
        mAdapter.swapCursor(data);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference before the loader's cursor is closed.
        mAdapter.swapCursor(null);
    }

    private static final class PlacementCursorLoader extends SimpleCursorLoader {
        private final String orderby;
        private final boolean asc;

        PlacementCursorLoader(Context context, String orderby, boolean asc) {
            super(context);
            this.orderby = orderby;
            this.asc = asc;
        }

        @Override
        public Cursor loadInBackground() {
            // Runs on the loader's background thread.
            return TuMoDBController.instance().db_getPlacementCursor(orderby, asc);
        }
    }

    private class PlacementAdapter extends CursorAdapter {
        private final LayoutInflater mInflater;
        /**
         * The row that started the most recent swipe. The next swipe on another row closes it.
         */
        private SwipeHorizontalView mSlideView;

        PlacementAdapter(Context context) {
            super(context, null, false);
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // Inflated with no parent, so the root's layout attributes from XML are not applied.
            return mInflater.inflate(R.layout.view_swipe_item, null);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            final SwipeHorizontalView sv = (SwipeHorizontalView) view;
            final String name = cursor.getString(cursor.getColumnIndex("placement_name"));
            final String adTemplate = cursor.getString(cursor.getColumnIndex("ad_template"));
            final String startDate = cursor.getString(cursor.getColumnIndex("start_day"));
            final String endDate = cursor.getString(cursor.getColumnIndex("end_day"));
            final String placementId = cursor.getString(cursor.getColumnIndex("placement_id"));
            String status = cursor.getString(cursor.getColumnIndex("status"));
            // The column of the current metric, whose name comes from the same table as the sort
            // order.
            int column = cursor.getColumnIndex(Constants.PLACEMENT_VALUES[mCurrentIndex]);

            String value;
            // The checks run in order: percentage first, then a decimal fee for indexes above 9,
            // then a whole fee for index 4, then a grouped count. For example, index 2 with a
            // count of 1234 goes through getFormatNumber("1234", 1234).
            if (mIsFloat) {
                value = FormatUtil.formatDetailPercentValue(cursor.getDouble(column)) + "%";
            } else if (mCurrentIndex > 9) {
                value = FormatUtil.formatFeeDoubleValue(cursor.getDouble(column));
            } else if (mCurrentIndex == 4) {
                value = FormatUtil.formatFeeValue(cursor.getLong(column));
            } else {
                long count = cursor.getLong(column);
                value = FormatUtil.getFormatNumber(String.format("%d", count), count);
            }

            sv.setSwipeItemId(placementId);
            sv.resetSwipeStatus();
            sv.setSwipeListener(new SwipeHorizontalView.OnSwipeNotifyListener() {
                @Override
                public void onSwipeStart() {
                    // Closes the previously swiped row when another row starts swiping, unless
                    // that row's id equals ObriTorApplication.slideItemId.
                    if (mSlideView != null && !mSlideView.getPlacementId().equals(ObriTorApplication.slideItemId)) {
                        mSlideView.resetSwipeStatus();
                    }
                    mSlideView = sv;
                }

                @Override
                public void onSwipeFrontClicked() {
                    Intent intent = new Intent(NoPackDetailActivity.this, PlacementDetailActivity.class);
                    intent.putExtra(CampaignDetailActivity.PLACEMENT_REQUEST_ID, placementId);
                    intent.putExtra(CampaignDetailActivity.PLACEMENT_REQUEST_NAME, name);
                    intent.putExtra(CampaignDetailActivity.PLACEMENT_REQUEST_STARTDATE, startDate);
                    intent.putExtra(CampaignDetailActivity.PLACEMENT_REQUEST_ENDDATE, endDate);
                    intent.putExtra(CampaignDetailActivity.PLACEMENT_REQUEST_ADTEMPLATE, adTemplate);
                    // Takes the row view's current status at click time, not the status read from
                    // the cursor during binding.
                    intent.putExtra(CampaignDetailActivity.PLACEMENT_REQUEST_STATUS, sv.currentStatus());
                    intent.putExtra(CampaignDetailActivity.CAMPAIGN_REQUEST_TIMEZONE, mCampaignTimeZone);
                    // Tells the placement screen that this placement is shown outside any package.
                    intent.putExtra(CampaignDetailActivity.PLACEMENT_REQUEST_PACKAGELEVEL, false);
                    startActivity(intent);
                }
            });
            sv.setPeriod(startDate, endDate);
            sv.setIsSocialOrPTV(TBUtils.isSocialOrPTVPlacement(adTemplate));
            sv.setAdTemplate(adTemplate);
            sv.setIsReadOnly(TMReference.instance().isReadOnly());
            sv.setFrontInfo(placementId, name, status, value);
        }
    }
}
