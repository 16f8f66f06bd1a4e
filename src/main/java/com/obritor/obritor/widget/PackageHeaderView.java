/*
 * Shows a package's title, summary rows and a header bar of four column tabs plus two sort
 * controls, and reports the user's choices through ClickListener. init stores the four column
 * indices into Constants.PLACEMENT_HEADERS that the tabs show, and setClickListener supplies the
 * receiver. Both must happen before the user touches the tabs, because the click paths read mIndex
 * and call mListener without checks. A tap selects a tab and reports its slot and column. A long
 * press opens a chooser that swaps the column in that slot. The two sort controls switch or flip
 * the sort between the tab column and the placement column, keeping the direction in the shared
 * field mAsc.
 */
package com.obritor.obritor.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obritor.obritor.R;
import com.obritor.obritor.ObriTorApplication;
import com.obritor.obritor.ui.PlacementHeaderAdapter;
import com.obritor.obritor.util.Constants;
import com.obritor.obritor.util.TMReference;

public class PackageHeaderView extends LinearLayout implements View.OnClickListener, View.OnLongClickListener {
	private TextView mTitleTV;
	private View mSectionView;	
	private CampaignSectionView mSection1View, mSection2View, mSection3View, mSection4View;
	private View mIndicator1View, mIndicator2View, mIndicator3View, mIndicator4View;
	
	private TextView mPlacementTV, mLevelTV, mFlightTV, mGoalTV, mStrategyTV, mBudgetTV;
	private View mCenterLL, mBottomLL, mBudgetLL;
	
	private TextView mDefaultTV;
	private ImageView mSortIV, mPlaceSortIV;
	private ClickListener mListener;
	
	/**
	 * Four column indices into Constants.PLACEMENT_HEADERS, one per tab slot. init sets them and
	 * the chooser rewrites them in place. The array passed to init is kept by reference, so the
	 * caller also sees those rewrites.
	 */
	private int[] mIndex;
	
	/**
	 * Which sort is active: 1 for the tab column (mSortIV), 0 for the placement column
	 * (mPlaceSortIV). It starts at 0, so the first tap on the placement control only flips the
	 * direction.
	 */
	private int mChangePlace = 0;
	/**
	 * Direction of the active sort, shared by both controls; true means ascending and shows the up
	 * triangle.
	 */
	private boolean mAsc = false;
	
	/**
	 * Column index picked in the open chooser, or -1 while nothing is picked.
	 */
	private int mChoosedIndex = -1;
	
	/**
	 * selectIndex is the tab slot, 0 to 3, and headerIndex is the column index held in that slot.
	 * In onSortClicked, headerSort is true for the tab column and false for the placement column.
	 */
	public interface ClickListener {
		public void onHeaderClicked(int selectIndex, int headerIndex);
		public void onHeaderChanged(int selectIndex, int headerIndex);
		public void onSortClicked(boolean headerSort, boolean asc);
	}
	
	public PackageHeaderView(Context context) {
		this(context, null);
	}

	public PackageHeaderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.view_package_header, this);
		
		mTitleTV = (TextView)findViewById(R.id.headerTitleTV);
		mTitleTV.setTypeface(ObriTorApplication.LIGHT_TYPEFACE);
		
		mSectionView = findViewById(R.id.campaignSectionLL);
		mSection1View = (CampaignSectionView)findViewById(R.id.headerSection1TV);
		mSection2View = (CampaignSectionView)findViewById(R.id.headerSection2TV);
		mSection3View = (CampaignSectionView)findViewById(R.id.headerSection3TV);
		mSection4View = (CampaignSectionView)findViewById(R.id.headerSection4TV);
		
		mIndicator1View = findViewById(R.id.headerIcon1View);
		mIndicator2View = findViewById(R.id.headerIcon2View);
		mIndicator3View = findViewById(R.id.headerIcon3View);
		mIndicator4View = findViewById(R.id.headerIcon4View);
		
		mPlacementTV = (TextView)findViewById(R.id.headerPlacementTV);
		mLevelTV = (TextView)findViewById(R.id.plevelTV);
		mFlightTV = (TextView)findViewById(R.id.pflightTV);
		mGoalTV = (TextView)findViewById(R.id.pgoalTV);
		mStrategyTV = (TextView)findViewById(R.id.pstrategyTV);
		mBudgetTV = (TextView)findViewById(R.id.pbudgetTV);
		
		mCenterLL = findViewById(R.id.pcenterLL);
		mBottomLL = findViewById(R.id.pbottomLL);
		mBudgetLL = findViewById(R.id.pbudgetLL);
		
		mDefaultTV = (TextView)findViewById(R.id.headerDefaultTV);
		mSortIV = (ImageView)findViewById(R.id.headerSortView);
		mPlaceSortIV = (ImageView)findViewById(R.id.headerPlacementSortView);
		
		// Slot 0 starts as the selected tab, and only its indicator is visible.
		mSection1View.triggerSelectState(true);
		mSection2View.triggerSelectState(false);
		mSection3View.triggerSelectState(false);
		mSection4View.triggerSelectState(false);
		
		mIndicator1View.setVisibility(View.VISIBLE);
		mIndicator2View.setVisibility(View.INVISIBLE);
		mIndicator3View.setVisibility(View.INVISIBLE);
		mIndicator4View.setVisibility(View.INVISIBLE);
		
		// Tabs take both taps and long presses; this view handles each kind and routes it by view
		// id.
		mSection1View.setOnClickListener(this);
		mSection2View.setOnClickListener(this);
		mSection3View.setOnClickListener(this);
		mSection4View.setOnClickListener(this);
		
		mSection1View.setOnLongClickListener(this);
		mSection2View.setOnLongClickListener(this);
		mSection3View.setOnLongClickListener(this);
		mSection4View.setOnLongClickListener(this);
		
		mPlacementTV.setOnClickListener(this);
		mSortIV.setOnClickListener(this);
		mPlaceSortIV.setOnClickListener(this);
		mDefaultTV.setOnClickListener(this);
	}
	
	/**
	 * A null level or flight leaves the earlier text in place.
	 */
	public void setPackageInfo(String level, String flight, String goal, String strategy, String budget) {
		if(level != null)
			mLevelTV.setText(level);
		if(flight != null)
			mFlightTV.setText(flight);
		
		// The "Placement" level hides the centre and bottom rows and ignores goal, strategy and
		// budget. Nothing in this class shows these rows again, so a later call on the same view
		// keeps them hidden.
		if("Placement".equals(level)) {
			mCenterLL.setVisibility(View.GONE);
			mBottomLL.setVisibility(View.GONE);
		} else {
			if(goal != null)
				mGoalTV.setText(goal);
			
			mStrategyTV.setText(strategy);
			
			// A null budget hides the budget row, and it stays hidden for later calls.
			if(budget != null) {
				mBudgetTV.setText(budget);
			} else {
				mBudgetLL.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Adds a unit to the sort label. Money metrics get the currency, so with currency "$" the
	 * label "CPC" becomes "CPC $"; "CTR" becomes "CTR %". order must not be null.
	 */
	public void setPlacementOrderName(String order) {
		if(order.equals("Total Spend") || order.startsWith("CP") || order.equals("vCPM")) {
			order += " " + TMReference.instance().getCurrency();
		} else if(order.equals("CTR")) {
			order += " %";
		}
		mPlacementTV.setText(order);
	}
	
	/**
	 * headers and index need at least four entries, and each index must be valid for
	 * Constants.PLACEMENT_HEADERS. The chooser also relies on the four indices being distinct.
	 */
	public void init(String packageName, String[] headers, int[] index) {
		mIndex = index;
		mTitleTV.setText(packageName);
		mSection1View.init(headers[0], Constants.PLACEMENT_HEADERS[index[0]]);
		mSection2View.init(headers[1], Constants.PLACEMENT_HEADERS[index[1]]);
		mSection3View.init(headers[2], Constants.PLACEMENT_HEADERS[index[2]]);
		mSection4View.init(headers[3], Constants.PLACEMENT_HEADERS[index[3]]);
	}
	
	/**
	 * Top edge of the section row within its parent as laid out; before the first layout pass this
	 * is 0.
	 */
	public int getTitleHeight() {
		return mSectionView.getTop();
	}
	
	public void setClickListener(ClickListener listener) {
		mListener = listener;
	}
	
	/**
	 * Selects a tab the way a tap does but does not notify the listener; indices outside 0 to 3
	 * change nothing.
	 */
	public void setSelectHeaderIndex(int index) {
		switch(index) {
		case 0:
			mSection1View.setSelected(true);
			mSection2View.setSelected(false);
			mSection3View.setSelected(false);
			mSection4View.setSelected(false);
			mIndicator1View.setVisibility(View.VISIBLE);
			mIndicator2View.setVisibility(View.INVISIBLE);
			mIndicator3View.setVisibility(View.INVISIBLE);
			mIndicator4View.setVisibility(View.INVISIBLE);
			break;
		case 1:
			mSection1View.setSelected(false);
			mSection2View.setSelected(true);
			mSection3View.setSelected(false);
			mSection4View.setSelected(false);
			mIndicator1View.setVisibility(View.INVISIBLE);
			mIndicator2View.setVisibility(View.VISIBLE);
			mIndicator3View.setVisibility(View.INVISIBLE);
			mIndicator4View.setVisibility(View.INVISIBLE);
			break;
		case 2:
			mSection1View.setSelected(false);
			mSection2View.setSelected(false);
			mSection3View.setSelected(true);
			mSection4View.setSelected(false);
			mIndicator1View.setVisibility(View.INVISIBLE);
			mIndicator2View.setVisibility(View.INVISIBLE);
			mIndicator3View.setVisibility(View.VISIBLE);
			mIndicator4View.setVisibility(View.INVISIBLE);
			break;
		case 3:
			mSection1View.setSelected(false);
			mSection2View.setSelected(false);
			mSection3View.setSelected(false);
			mSection4View.setSelected(true);
			mIndicator1View.setVisibility(View.INVISIBLE);
			mIndicator2View.setVisibility(View.INVISIBLE);
			mIndicator3View.setVisibility(View.INVISIBLE);
			mIndicator4View.setVisibility(View.VISIBLE);
			break;
		}
	}
	
	@Override
	public void onClick(View v) {
		// A tab tap selects the tab and reports its slot and current column. Each sort control has
		// two ids that share one branch.
		switch(v.getId()) {
		case R.id.headerSection1TV:
			mSection1View.setSelected(true);
			mSection2View.setSelected(false);
			mSection3View.setSelected(false);
			mSection4View.setSelected(false);
			mIndicator1View.setVisibility(View.VISIBLE);
			mIndicator2View.setVisibility(View.INVISIBLE);
			mIndicator3View.setVisibility(View.INVISIBLE);
			mIndicator4View.setVisibility(View.INVISIBLE);
			mListener.onHeaderClicked(0, mIndex[0]);
			break;
		case R.id.headerSection2TV:
			mSection1View.setSelected(false);
			mSection2View.setSelected(true);
			mSection3View.setSelected(false);
			mSection4View.setSelected(false);
			mIndicator1View.setVisibility(View.INVISIBLE);
			mIndicator2View.setVisibility(View.VISIBLE);
			mIndicator3View.setVisibility(View.INVISIBLE);
			mIndicator4View.setVisibility(View.INVISIBLE);
			mListener.onHeaderClicked(1, mIndex[1]);
			break;
		case R.id.headerSection3TV:
			mSection1View.setSelected(false);
			mSection2View.setSelected(false);
			mSection3View.setSelected(true);
			mSection4View.setSelected(false);
			mIndicator1View.setVisibility(View.INVISIBLE);
			mIndicator2View.setVisibility(View.INVISIBLE);
			mIndicator3View.setVisibility(View.VISIBLE);
			mIndicator4View.setVisibility(View.INVISIBLE);
			mListener.onHeaderClicked(2, mIndex[2]);
			break;
		case R.id.headerSection4TV:
			mSection1View.setSelected(false);
			mSection2View.setSelected(false);
			mSection3View.setSelected(false);
			mSection4View.setSelected(true);
			mIndicator1View.setVisibility(View.INVISIBLE);
			mIndicator2View.setVisibility(View.INVISIBLE);
			mIndicator3View.setVisibility(View.INVISIBLE);
			mIndicator4View.setVisibility(View.VISIBLE);
			mListener.onHeaderClicked(3, mIndex[3]);
			break;
		case R.id.headerSortView:
		case R.id.headerDefaultTV:
			// Tapping the active tab sort flips the direction. Switching over from the placement
			// sort starts ascending, shows this arrow and hides the other one. Example: after a
			// placement sort, successive taps here give ascending, then descending.
			if(mChangePlace == 1) {
				mAsc = !mAsc;
				mSortIV.setImageResource(mAsc ? R.drawable.triangle_up : R.drawable.triangle_down);
				mListener.onSortClicked(true, mAsc);
			}else{
				mAsc = true;
				mSortIV.setVisibility(View.VISIBLE);
				mSortIV.setImageResource(R.drawable.triangle_up);
				mPlaceSortIV.setVisibility(View.INVISIBLE);
				
				mListener.onSortClicked(true, true);
			}
			mChangePlace = 1;
			break;
		case R.id.headerPlacementTV:
		case R.id.headerPlacementSortView:
			// Mirrors the tab sort, but switching to the placement sort starts descending. From
			// the start state (0, false) the first tap here flips to ascending.
			if(mChangePlace == 0){
				mAsc = !mAsc;
				mPlaceSortIV.setImageResource(mAsc ? R.drawable.triangle_up : R.drawable.triangle_down);
				mListener.onSortClicked(false, mAsc);
			}else{
				mAsc = false;
				mPlaceSortIV.setVisibility(View.VISIBLE);
				mPlaceSortIV.setImageResource(R.drawable.triangle_down);
				mSortIV.setVisibility(View.INVISIBLE);
				
				mListener.onSortClicked(false, false);
			}
			mChangePlace = 0;
			break;
		}
	}

	@Override
	public boolean onLongClick(View v) {
		switch(v.getId()) {
		case R.id.headerSection1TV:
			popupChooseDialog(0);
			break;
		case R.id.headerSection2TV:
			popupChooseDialog(1);
			break;
		case R.id.headerSection3TV:
			popupChooseDialog(2);
			break;
		case R.id.headerSection4TV:
			popupChooseDialog(3);
			break;
		}
		return true;
	}
	
	/**
	 * Lists only columns not already in a slot, so no column appears twice. The arrays are sized
	 * for exactly four excluded columns, which holds when mIndex has four distinct in-range
	 * entries. Example with 10 headers and mIndex {0,2,5,7}: items holds headers 1,3,4,6,8,9, and
	 * indexs maps each row back, so picking the third row gives 4.
	 */
	private void popupChooseDialog(final int index) {
		String[] items = new String[Constants.PLACEMENT_HEADERS.length - 4];
		final int[] indexs = new int[Constants.PLACEMENT_HEADERS.length - 4];
		int j = 0;
		for(int i=0;i!=Constants.PLACEMENT_HEADERS.length;i++) {
			if(!containIndex(i)) {
				items[j] = Constants.PLACEMENT_HEADERS[i];
				indexs[j] = i;
				j++;
			}
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setTitle(R.string.choose_header);
		
		final PlacementHeaderAdapter adapter = new PlacementHeaderAdapter(getContext(), items);
		// A pick left by a dialog closed with back is cleared, so only this dialog's pick counts.
		mChoosedIndex = -1;
		// -1 opens the list with no row checked. A tap only records the pick; the slot changes
		// only on confirm.
		builder.setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mChoosedIndex = indexs[which];
				adapter.setChoosedIndex(which);
			}
		});
		builder.setPositiveButton(R.string.choose_confirm, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Confirming without a pick leaves the slot as it was.
				if(mChoosedIndex >= 0) {
					mIndex[index] = mChoosedIndex;
					mListener.onHeaderChanged(index, mChoosedIndex);
				}
					
				mChoosedIndex = -1;
				// Tapping the slot afterwards runs onClick, which selects it and sends
				// onHeaderClicked with the slot's column, whether new or unchanged.
				switch(index) {
				case 0:
					mSection1View.callOnClick();
					break;
				case 1:
					mSection2View.callOnClick();
					break;
				case 2:
					mSection3View.callOnClick();
					break;
				case 3:
					mSection4View.callOnClick();
					break;
				}
			}
		});
		builder.setNegativeButton(R.string.choose_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mChoosedIndex = -1;
			}
		});
		builder.create().show();
	}
	
	/**
	 * Linear search of the tab slots for a column index.
	 */
	private boolean containIndex(int index) {
		for(int i=0;i!=mIndex.length;i++) {
			if(index == mIndex[i])
				return true;
		}
		return false;
	}
}
