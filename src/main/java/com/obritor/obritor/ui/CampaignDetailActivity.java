/*
 * Shows one campaign: a header with four metric values and a list of its packages read from a
 * local database. Loading chains four requests (campaign details, package list, simple placement
 * list, packages), each started from the previous one's success Handler. The last step starts or
 * restarts the cursor loader whatever its result, and the loader queries the database sorted by
 * mOrder and mAsc. mIndexs mirrors the four metric slots saved in TMReference, and mCurrentIndex,
 * the metric of the selected slot, picks the column, sort and format of every row. onStart
 * reapplies date-range and metric choices saved by other screens.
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
import com.obritor.obritor.util.TMActivityTerminateManager;
import com.obritor.obritor.util.TMReference;
import com.obritor.obritor.widget.CalendarPopMenu;
import com.obritor.obritor.widget.CampaignFloatHeader;
import com.obritor.obritor.widget.CampaignHeaderView;
import com.obritor.obritor.widget.SwipeHorizontalView;
import com.obritor.obritor.widget.SwipeListView;
import com.obritor.obritor.widget.VerticalSwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;

public class CampaignDetailActivity extends TMActivity implements LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Four metric slots, each an index into Constants.PLACEMENT_VALUES and PLACEMENT_HEADERS;
	 * onCreate overwrites these initial values from TMReference.
	 */
	private int[] mIndexs = {4, 3, 1, 5};
	/**
	 * Metric index (not slot position) currently shown in each row, used as the sort column unless
	 * sorting by name.
	 */
	private int mCurrentIndex = 4;
	private VerticalSwipeRefreshLayout mSwipeView;
	private ImageView mCalendarView;
	private CalendarPopMenu mMenu;
	private CampaignHeaderView mHeaderView;
	private SwipeListView mListView;
	private PackageAdapter mAdapter;
	private CampaignFloatHeader mFloatView;
	/**
	 * Position 0-3 in mIndexs of the selected slot; onStart uses it to re-derive mCurrentIndex
	 * after the slots change.
	 */
	private int mSelectedHeaderIndex = 0;
	
	/**
	 * Calendar index last drawn by initCalendarDisplayShow, compared in onStart against the saved
	 * one.
	 */
	private int mCurrentCalendarIndex;
	
	/**
	 * Intent extra keys; this class reads the campaign id and time zone and passes them, with
	 * PACKAGE_REQUEST_ID, to PackageDetailActivity.
	 */
	public static final String CAMPAIGN_REQUEST_ID = "Obritor_campaign_request_id";
	public static final String CAMPAIGN_REQUEST_TIMEZONE = "Obritor_campaign_request_timezone";
	public static final String PACKAGE_REQUEST_ID = "Obritor_package_request_id";
	public static final String PLACEMENT_REQUEST_ID = "Obritor_placement_request_id";
	public static final String PLACEMENT_REQUEST_NAME = "Obritor_placement_request_name";
	public static final String PLACEMENT_REQUEST_ENDDATE = "Obritor_placement_request_enddate";
	public static final String PLACEMENT_REQUEST_STARTDATE = "Obritor_placement_request_startdate";
	public static final String PLACEMENT_REQUEST_ADTEMPLATE = "Obritor_placement_request_adtemplaet";
	
	public static final String PLACEMENT_REQUEST_IS_SOCIAL_PTV = "Obritor_placement_is_social_ptv";
	public static final String PLACEMENT_REQUEST_PACKAGELEVEL = "Obritor_placement_packagelevel";
	
	public static final String PLACEMENT_REQUEST_STATUS = "Obritor_placement_request_status";

	public static final String CAMPAIGN_NO_PACK_FROM_MAIN = "Obritor_no_pack_from_main";

	
	private String mCampaignId;
	private String mCampaignTimeZone;
	
	/**
	 * Sort direction handed to PackageCursorLoader together with mOrder.
	 */
	private boolean mAsc = false;
	
	/**
	 * Either "name" or a PLACEMENT_VALUES column; once set to "name" it survives metric changes
	 * until a metric sort is chosen.
	 */
	private String mOrder = "total_fees";
	
	/**
	 * Set only by pull-to-refresh and cleared when the fetch chain fails or reaches its last step,
	 * so a second pull during a running chain does nothing.
	 */
	private boolean mIsRefreshing = false;
	
	/**
	 * Null until the first detail request succeeds; initHeaders dereferences it without a check.
	 */
	private DetailItem mDetailItem;
	
	/**
	 * Measured header title height; while it is 0 the scroll listener leaves the float header's
	 * visibility alone.
	 */
	private int mFloatHeight = 0;
	/**
	 * True when mCurrentIndex is one of the first three PLACEMENT_DOUBLE entries; rows then show a
	 * percentage.
	 */
	private boolean mIsFloat = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Slots are loaded before mOrder is computed, so the initial sort column is slot 0's
		// metric.
		mIndexs[0] = TMReference.instance().firstIndex();
		mIndexs[1] = TMReference.instance().secondIndex();
		mIndexs[2] = TMReference.instance().thirdIndex();
		mIndexs[3] = TMReference.instance().fourthIndex();
		mCurrentIndex = mIndexs[0];
		mOrder = Constants.PLACEMENT_VALUES[mCurrentIndex];
		mCampaignId = getIntent().getStringExtra(CAMPAIGN_REQUEST_ID);
		mCampaignTimeZone = getIntent().getStringExtra(CAMPAIGN_REQUEST_TIMEZONE);
		// With no campaign id there is nothing to fetch, so the activity ends before any view
		// field is assigned.
		if (TextUtils.isEmpty(mCampaignId)) {
			finish();
			return;
		}
		setContentView(R.layout.activity_campaign_detail);
		
		TextView titleTV = (TextView) findViewById(R.id.titleTV);
		titleTV.setTypeface(ObriTorApplication.REGULAR_TYPEFACE, Typeface.BOLD);
		mSwipeView = (VerticalSwipeRefreshLayout) findViewById(R.id.detailCalendarSL);
		mSwipeView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

			@Override
			public void onRefresh() {
				// The spinner is hidden both here and right after starting a refresh; progress is
				// shown through showLoading instead.
				if (mIsRefreshing) {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							mSwipeView.setRefreshing(false);
						}
					});
					return;
				}
				mIsRefreshing = true;
				fetchCampaignDetails(true);
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						mSwipeView.setRefreshing(false);
					}
				});
			}
		});
		
		mCalendarView = (ImageView) findViewById(R.id.detailCalendarIV);
		mMenu = (CalendarPopMenu) findViewById(R.id.detailCalendarMenu);
		mListView = (SwipeListView) findViewById(R.id.detailCalendarLV);

		// The header is added before setAdapter, which older ListView versions require.
		mHeaderView = new CampaignHeaderView(this);
		mHeaderView.setLeftOrderName("Packages");
		mListView.addHeaderView(mHeaderView);
		
		mHeaderView.setPlacementOrderName(Constants.PLACEMENT_HEADERS[mCurrentIndex]);
		
		mFloatView = (CampaignFloatHeader) findViewById(R.id.detailFloatView);
		
		
		// Starts with no cursor; rows appear once the loader delivers one in onLoadFinished.
		mAdapter = new PackageAdapter(this, null, false);
		mListView.setAdapter(mAdapter);

		// Must follow the mCurrentIndex assignment above, which isFloatValue reads.
		mIsFloat = isFloatValue();
		initFloatView();
		initCalendarDisplayShow();
		initListener();
		
		// false makes the final fetch step call initLoader rather than restartLoader.
		fetchCampaignDetails(false);
		TMActivityTerminateManager.getInstance().addActivity(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		TMActivityTerminateManager.getInstance().removeActivity(this);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// The shared sort flags are reset on every start; mOrder and mAsc in this activity are
		// not.
		LoadingHelper.instance().inject(this);
		TMReference.instance().setIsSortAsc(false);
		TMReference.instance().setIsSortByName(false);
		int index = TMReference.instance().calendarIndex();
		// mCurrentCalendarIndex is set in onCreate, so this only fires when another screen saved a
		// different date range. The full refetch rebuilds the headers from mIndexs, which the
		// metric check below brings up to date first.
		if (mCurrentCalendarIndex != index) {
			initCalendarDisplayShow();
			fetchCampaignDetails(true);
		}

		// The first onStart after onCreate never enters this branch, because mIndexs was just
		// loaded from the same TMReference values. mDetailItem is still null until a detail fetch
		// succeeds, and that fetch draws the headers from the new mIndexs.
		if (isMetricChanged()) {
			mIndexs[0] = TMReference.instance().firstIndex();
			mIndexs[1] = TMReference.instance().secondIndex();
			mIndexs[2] = TMReference.instance().thirdIndex();
			mIndexs[3] = TMReference.instance().fourthIndex();
			mCurrentIndex = mIndexs[mSelectedHeaderIndex];
			// As in updateDatas, a metric sort follows the slot's new metric.
			if (!mOrder.equals("name")) {
				mOrder = Constants.PLACEMENT_VALUES[mCurrentIndex];
			}
			
			if (mDetailItem != null) {
				String[] values = new String[4];
				for (int i = 0; i != values.length; i++) {
					values[i] = mDetailItem.valueForKey(mIndexs[i]);
				}
				mHeaderView.init(mDetailItem.name, values, mIndexs);
				mFloatView.init(values, mIndexs);
			}
			mHeaderView.setPlacementOrderName(Constants.PLACEMENT_HEADERS[mCurrentIndex]);
			mIsFloat = isFloatValue();
			getLoaderManager().restartLoader(1, null, this);
			mAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Compares each slot with TMReference; the literal values in updateIndexs are always
	 * overwritten before use.
	 */
	private boolean isMetricChanged() {
		int[] updateIndexs = {4, 3, 1, 5};
		updateIndexs[0] = TMReference.instance().firstIndex();
		updateIndexs[1] = TMReference.instance().secondIndex();
		updateIndexs[2] = TMReference.instance().thirdIndex();
		updateIndexs[3] = TMReference.instance().fourthIndex();
		
		for (int i = 0; i != 4; i++) {
			if (mIndexs[i] != updateIndexs[i]) {
				return true;
			}
		}
		return false;
	}
	
	private void initFloatView() {
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Scroll offset is estimated as if every row had the first visible row's height.
				// Example: position 2, height 100, top -30 gives 30 + 200 = 230, which shows the
				// float header when mFloatHeight is 150.
				int scrollY = 0;
				View c = mListView.getChildAt(0); //this is the first visible row  
				if (c != null) {
					int firstVisiblePosition = mListView.getFirstVisiblePosition();  
					int top = c.getTop();
					scrollY = - top +  c.getHeight() * firstVisiblePosition;  
				}
				if (mFloatHeight > 0) {
					int visibility = scrollY < mFloatHeight ? View.GONE : View.VISIBLE;
					mFloatView.setVisibility(visibility);
				}
			}
		});
	}

	/**
	 * Records the index for onStart; values outside 0-4 leave the icon unchanged but are still
	 * passed to setHighlightIndex.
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
				// Saved first so onStart on later visits sees no change; the refetch also restarts
				// the loader. Unlike pull-to-refresh, this path ignores mIsRefreshing.
				TMReference.instance().saveCalendarIndex(index);
				fetchCampaignDetails(true);
				initCalendarDisplayShow();
			}
	    });
		
		mFloatView.setClickListener(new CampaignFloatHeader.ClickListener() {
			
			@Override
			public void onHeaderClicked(int headerIndex, int index) {
				// A click on the float header selects the slot in both headers; a click on the
				// list header only forwards the selection to the float header.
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
				// A metric sort uses the current metric's column; restarting loader 1 creates a
				// new PackageCursorLoader with the new order.
				if (!sortByName) {
					mOrder = Constants.PLACEMENT_VALUES[mCurrentIndex];
					mAsc = isAsc;
				} else {
					mOrder = "name";
					mAsc = isAsc;
				}
				getLoaderManager().restartLoader(1, null, CampaignDetailActivity.this);
			}

			@Override
			public void onHeaderChanged(int headerIndex, int index) {
				// Persisting the new metric keeps TMReference equal to mIndexs, so isMetricChanged
				// stays false for this change. mCurrentIndex is not updated, and initHeaders needs
				// mDetailItem already loaded.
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
				initHeaders();
			}
		});
	}

	private void logout() {
		showLoading();
		// Tries a token refresh first; only a failed refresh sends the user to the login screen.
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
		// NEW_TASK with CLEAR_TASK empties the task, so Back cannot return to this screen.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
	}
	
	/**
	 * index is a metric index. notifyDataSetChanged rebinds current rows with the new column and
	 * format before the restarted loader delivers a re-sorted cursor.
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
	
	private void showPopupWindow() {
		// Does nothing if the menu is already visible; otherwise fades it in over 200 ms.
		if (mMenu.getVisibility() == View.GONE) {
			mMenu.setAlpha(0.f);
			mMenu.animate().alpha(1).setDuration(200);
			mMenu.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Fills both headers with the four slot values from mDetailItem, then measures the title
	 * height once after the next layout.
	 */
	private void initHeaders() {
		String[] values = new String[4];
		for (int i = 0; i != values.length; i++) {
			values[i] = mDetailItem.valueForKey(mIndexs[i]);
		}
		
		mHeaderView.init(mDetailItem.name, values, mIndexs);
		mFloatView.init(values, mIndexs);
		mHeaderView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			
			@SuppressWarnings("deprecation")
			@Override
			public void onGlobalLayout() {
				// The listener removes itself on its first call; the removal method was renamed in
				// API 16, hence the version branch.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					mHeaderView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				} else {
					mHeaderView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				}
				mFloatHeight = mHeaderView.getTitleHeight();
			}
			
		});
	}
	
	private void fetchCampaignDetails(final boolean refetch) {
		showLoading();
		UserItem user = ObriTorApplication.instance().viewUser();
		List<Pair<String, String>> headers = new ArrayList<Pair<String, String>>();
		// Header value is token type and token separated by a space, such as "Bearer" followed by
		// the token.
		String auth = String.format("%s %s", user.tokenType, user.userToken);
		headers.add(new Pair<String, String>("Authorization", auth));
		String startDate = DateUtil.startDate();
		String endDate = DateUtil.endDate();
		
		Handler callback = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.arg1 == MobileWebApi.SUCCESS) {
					mDetailItem = (DetailItem) msg.obj;
					initHeaders();
					// Stored placements are cleared only after the details succeed, before the
					// package and placement requests run.
					TuMoDBController.instance().db_clearPlacements();
					fetchPackageList(refetch);
				}
				else {
					mIsRefreshing = false;
					hideLoading();
					if (msg.arg1 == MobileWebApi.CANCELLED) {
						//cancelled expire
						logout();
					}
				}
			}
		};
		CampaignModel.fetchCampaignDetails(this, callback, headers, mCampaignId, startDate, endDate, mCampaignTimeZone);
	}
	
	/**
	 * Second step of the chain; on success it moves to the simple placement list.
	 */
	private void fetchPackageList(final boolean refetch) {
		UserItem user = ObriTorApplication.instance().viewUser();
		List<Pair<String, String>> headers = new ArrayList<Pair<String, String>>();
		String auth = String.format("%s %s", user.tokenType, user.userToken);
		headers.add(new Pair<String, String>("Authorization", auth));
		
		Handler callback = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.arg1 == MobileWebApi.SUCCESS) {
					fetchSimplePlacementList(refetch);
				}
				else {
					mIsRefreshing = false;
					hideLoading();
					if (msg.arg1 == MobileWebApi.CANCELLED) {
						//cancelled expire
						logout();
					}
				}
			}
		};
		CampaignModel.fetchPackageList(this, callback, headers, mCampaignId);
	}
	
	/**
	 * Third step; on success it moves to fetchPackages.
	 */
	private void fetchSimplePlacementList(final boolean refetch) {
		UserItem user = ObriTorApplication.instance().viewUser();
		List<Pair<String, String>> headers = new ArrayList<Pair<String, String>>();
		String auth = String.format("%s %s", user.tokenType, user.userToken);
		headers.add(new Pair<String, String>("Authorization", auth));
		
		Handler callback = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.arg1 == MobileWebApi.SUCCESS) {
					fetchPackages(refetch);
				}
				else {
					mIsRefreshing = false;
					hideLoading();
					if (msg.arg1 == MobileWebApi.CANCELLED) {
						//cancelled expire
						logout();
					}
				}
			}
		};
		CampaignModel.fetchSimplePlacementList(this, callback, headers, mCampaignId);
	}

	/**
	 * Final step, using the same date range as the detail request.
	 */
	private void fetchPackages(final boolean refetch) {
		UserItem user = ObriTorApplication.instance().viewUser();
		List<Pair<String, String>> headers = new ArrayList<Pair<String, String>>();
		String auth = String.format("%s %s", user.tokenType, user.userToken);
		headers.add(new Pair<String, String>("Authorization", auth));
		String startDate = DateUtil.startDate();
		String endDate = DateUtil.endDate();
		
		Handler callback = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// The loader runs on success and failure alike, so the list shows whatever the
				// database holds. initLoader on the first load reuses an existing loader, while a
				// refetch restarts it to query fresh data.
				if (!refetch) {
					getLoaderManager().initLoader(1, null, CampaignDetailActivity.this);
				} else {
					getLoaderManager().restartLoader(1, null, CampaignDetailActivity.this);
				}
				mIsRefreshing = false;
				hideLoading();
				if (msg.arg1 == MobileWebApi.CANCELLED) {
					//cancelled expire
					logout();
				}
			}
		};
		CampaignModel.fetchPackages(this, callback, headers, mCampaignId, startDate, endDate, mCampaignTimeZone);
	}
	

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// mOrder and mAsc are captured when the loader is created, so later changes take effect
		// only after restartLoader.
		return new PackageCursorLoader(this, mOrder, mAsc);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// swapCursor does not close the previous cursor; the loader manages cursor lifetime.
		mAdapter.swapCursor(data);

		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		mAdapter.swapCursor(null);
	}

	public void onDetailBackClicked(View view) {
		finish();
	}

	/**
	 * Checks only the first three entries of PLACEMENT_DOUBLE.
	 */
	private boolean isFloatValue() {
		for (int i = 0; i != 3; i++) {
			if (mCurrentIndex == Constants.PLACEMENT_DOUBLE[i]) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Binds each package row of the cursor into a SwipeHorizontalView, formatting the current
	 * metric's column.
	 */
	private class PackageAdapter extends CursorAdapter {
		
		private LayoutInflater mInflater;

		public PackageAdapter(Context context, Cursor c, boolean autoRequery) {
			super(context, c, autoRequery);
			mInflater = LayoutInflater.from(context);
		}


		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			// Inflated with no parent; bindView casts the root to SwipeHorizontalView.
			View view = mInflater.inflate(R.layout.view_swipe_item, null);
			return view;
		}
		
		/**
		 * Last row that started a swipe, shared by all rows so opening one can close the previous
		 * one.
		 */
		private SwipeHorizontalView mSlideView;
		
		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			final SwipeHorizontalView sv = (SwipeHorizontalView) view;
			String name = cursor.getString(cursor.getColumnIndex("name"));
			String status = cursor.getString(cursor.getColumnIndex("status"));
			String startDate = cursor.getString(cursor.getColumnIndex("start_day"));
			String endDate = cursor.getString(cursor.getColumnIndex("end_day"));
			
			String columnName = Constants.PLACEMENT_VALUES[mCurrentIndex];
			final String pid = cursor.getString(cursor.getColumnIndex("pid"));
			sv.setSwipeItemId(pid);
			sv.setIsPackage(true);
			// Recycled views may still be swiped open from an earlier row, so each bind resets
			// them.
			sv.resetSwipeStatus();
			sv.setSwipeListener(new SwipeHorizontalView.OnSwipeNotifyListener() {
				
				@Override
				public void onSwipeStart() {
					// Only one row stays swiped open. The earlier row is closed unless it is the
					// one recorded in ObriTorApplication.slideItemId.
					if (mSlideView != null && !mSlideView.getPlacementId().equals(ObriTorApplication.slideItemId)) {
						mSlideView.resetSwipeStatus();
					}
					mSlideView = sv;
				}
				
				@Override
				public void onSwipeFrontClicked() {
					// A pid of "-1" marks the row for placements without a package; it opens
					// NoPackDetailActivity with only the campaign id.
					if (pid.equals("-1")) {
						Intent intent = new Intent(CampaignDetailActivity.this, NoPackDetailActivity.class);
						intent.putExtra(CAMPAIGN_REQUEST_ID, mCampaignId);
						startActivity(intent);
					} else {
						Intent intent = new Intent(CampaignDetailActivity.this, PackageDetailActivity.class);
						intent.putExtra(CAMPAIGN_REQUEST_ID, mCampaignId);
						intent.putExtra(CAMPAIGN_REQUEST_TIMEZONE, mCampaignTimeZone);
						intent.putExtra(PACKAGE_REQUEST_ID, pid);
						startActivity(intent);
					}
					
				}
			});
			
			sv.setPeriod(startDate, endDate);

			sv.setIsIntercept(true);
			
			// mIsFloat is checked first, so a percent metric is shown with "%" whatever its index.
			// Otherwise indices above 9 are read as double fees, index 4 as a long fee, and the
			// rest as formatted counts.
			if (mIsFloat) {
				double value = cursor.getDouble(cursor.getColumnIndex(columnName));
				String strValue = FormatUtil.formatDetailPercentValue(value) + "%";
				sv.setFrontInfo(pid, name, status, strValue);
			} else {
				if (mCurrentIndex > 9) {
					double value = cursor.getDouble(cursor.getColumnIndex(columnName));
					String strValue = FormatUtil.formatFeeDoubleValue(value);
					sv.setFrontInfo(pid, name, status, strValue);
					return;
				}
				long value = cursor.getLong(cursor.getColumnIndex(columnName));
				String strValue = String.format("%d", value);
				if (mCurrentIndex == 4) {
					strValue = FormatUtil.formatFeeValue(value);
				} else {
					strValue = FormatUtil.getFormatNumber(strValue, value);
				}
				sv.setFrontInfo(pid, name, status, strValue);
			}
		}
	}
	
	/**
	 * loadInBackground queries the package cursor with the order column and direction fixed at
	 * construction.
	 */
	private final static class PackageCursorLoader extends SimpleCursorLoader {

		private String orderby;
		private boolean asc;
		public PackageCursorLoader(Context context, String orderby, boolean asc) {
			super(context);
			this.orderby = orderby;
			this.asc = asc;
		}

		@Override
		public Cursor loadInBackground() {
			return TuMoDBController.instance().db_getPackageCursor(orderby, asc);
		}
	}
}
