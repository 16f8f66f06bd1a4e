/*
 * Draws a campaign table header: a title, four metric sections each with an indicator, and two
 * sort controls (a left order label and a placement label, each with an arrow). Tapping a section
 * selects it, shows only its indicator and reports its position and header index to the listener.
 * Long-pressing a section opens a dialog of headers not already shown; confirming a pick writes it
 * into mIndex, reports it, then replays a tap on that section. The two sort controls share mAsc
 * and mChangePlace, so only one arrow is active at a time. init and setClickListener must both run
 * before any tap, since those paths use mIndex and mListener.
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

public class CampaignHeaderView extends LinearLayout implements
		View.OnClickListener, View.OnLongClickListener {

	/**
	 * Receives section taps (position 0–3 plus the header index shown there), header swaps from
	 * the dialog, and sort changes where isLeft is true for the left order control.
	 */
	public static interface ClickListener {
		public void onHeaderClicked(int index, int headerIndex);

		public void onHeaderChanged(int index, int selectIndex);

		public void onSortClicked(boolean isLeft, boolean asc);
	}

	private TextView mTitleTV;
	private CampaignSectionView mSection1View;
	private CampaignSectionView mSection2View;
	private CampaignSectionView mSection3View;
	private CampaignSectionView mSection4View;

	private View mIndicator1View;
	private View mIndicator2View;
	private View mIndicator3View;
	private View mIndicator4View;

	private TextView mPlacementTV;
	private TextView mDefaultTV;
	private ImageView mSortIV;
	private ImageView mPlaceSortIV;

	/**
	 * Which sort control is active: 1 for the left order control, 0 for the placement control,
	 * which is active at start.
	 */
	private int mChangePlace = 0;
	/**
	 * Direction of the active sort; each control sets its own starting direction when it takes
	 * over.
	 */
	private boolean mAsc = false;

	private ClickListener mListener;

	private int mChoosedIndex = -1;
	/**
	 * Header index shown in each of the four sections, by position.
	 */
	private int[] mIndex;

	public CampaignHeaderView(Context context) {
		this(context, null);
	}

	public CampaignHeaderView(Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater.from(context).inflate(R.layout.view_campaign_header,
				this);

		mTitleTV = (TextView)findViewById(R.id.headerTitleTV);
		mTitleTV.setTypeface(ObriTorApplication.LIGHT_TYPEFACE);
		
		mSection1View = (CampaignSectionView) findViewById(R.id.headerSection1TV);
		mSection2View = (CampaignSectionView) findViewById(R.id.headerSection2TV);
		mSection3View = (CampaignSectionView) findViewById(R.id.headerSection3TV);
		mSection4View = (CampaignSectionView) findViewById(R.id.headerSection4TV);

		mIndicator1View = findViewById(R.id.headerIcon1View);
		mIndicator2View = findViewById(R.id.headerIcon2View);
		mIndicator3View = findViewById(R.id.headerIcon3View);
		mIndicator4View = findViewById(R.id.headerIcon4View);

		mPlacementTV = (TextView) findViewById(R.id.headerPlacementTV);
		mDefaultTV = (TextView) findViewById(R.id.headerDefaultTV);

		mSortIV = (ImageView)findViewById(R.id.headerSortView);
		mPlaceSortIV = (ImageView)findViewById(R.id.headerPlacementSortView);

		// Section 1 starts selected and only its indicator shows, matching
		// setSelectHeaderIndex(0).
		mSection1View.triggerSelectState(true);
		mSection2View.triggerSelectState(false);
		mSection3View.triggerSelectState(false);
		mSection4View.triggerSelectState(false);

		mIndicator1View.setVisibility(View.VISIBLE);
		mIndicator2View.setVisibility(View.INVISIBLE);
		mIndicator3View.setVisibility(View.INVISIBLE);
		mIndicator4View.setVisibility(View.INVISIBLE);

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

	public void setLeftOrderName(String name) {
		mDefaultTV.setText(name);
	}

	public void setPlacementOrderName(String name) {
		// Money metrics get the currency appended and CTR a percent sign, e.g. "CTR" becomes "CTR
		// %"; any other name is shown unchanged.
		if (name.equals("Total Spend") || name.startsWith("CP") || name.equals("vCPM")) {
			name = name + " " + TMReference.instance().getCurrency();
		} else if (name.equals("CTR")) {
			name = name + " %";
		}
		mPlacementTV.setText(name);
	}

	/**
	 * values and indexs need at least four entries, each index valid for PLACEMENT_HEADERS. The
	 * caller's array is kept, not copied, so header swaps from the dialog also write into it.
	 */
	public void init(String title, String[] values, int[] indexs) {
		mIndex = indexs;

		mTitleTV.setText(title);

		mSection1View.init(values[0],
				Constants.PLACEMENT_HEADERS[indexs[0]]);
		mSection2View.init(values[1],
				Constants.PLACEMENT_HEADERS[indexs[1]]);
		mSection3View.init(values[2],
				Constants.PLACEMENT_HEADERS[indexs[2]]);
		mSection4View.init(values[3],
				Constants.PLACEMENT_HEADERS[indexs[3]]);
	}

	/**
	 * Returns 0 until the view has been laid out.
	 */
	public int getTitleHeight() {
		return mTitleTV.getHeight();
	}

	public void setClickListener(ClickListener l) {
		mListener = l;
	}

	/**
	 * Only updates the display and does not notify the listener; values outside 0–3 leave
	 * everything unchanged.
	 */
	public void setSelectHeaderIndex(int index) {
		switch (index) {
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
		default:
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.headerSection1TV: {
			mSection1View.setSelected(true);
			mSection2View.setSelected(false);
			mSection3View.setSelected(false);
			mSection4View.setSelected(false);
			mIndicator1View.setVisibility(View.VISIBLE);
			mIndicator2View.setVisibility(View.INVISIBLE);
			mIndicator3View.setVisibility(View.INVISIBLE);
			mIndicator4View.setVisibility(View.INVISIBLE);
			// Reports the position and the header index currently stored there, which the dialog
			// may have replaced.
			mListener.onHeaderClicked(0, mIndex[0]);
		}
			break;
		case R.id.headerSection2TV: {
			mSection1View.setSelected(false);
			mSection2View.setSelected(true);
			mSection3View.setSelected(false);
			mSection4View.setSelected(false);
			mIndicator1View.setVisibility(View.INVISIBLE);
			mIndicator2View.setVisibility(View.VISIBLE);
			mIndicator3View.setVisibility(View.INVISIBLE);
			mIndicator4View.setVisibility(View.INVISIBLE);
			mListener.onHeaderClicked(1, mIndex[1]);
		}
			break;
		case R.id.headerSection3TV: {
			mSection1View.setSelected(false);
			mSection2View.setSelected(false);
			mSection3View.setSelected(true);
			mSection4View.setSelected(false);
			mIndicator1View.setVisibility(View.INVISIBLE);
			mIndicator2View.setVisibility(View.INVISIBLE);
			mIndicator3View.setVisibility(View.VISIBLE);
			mIndicator4View.setVisibility(View.INVISIBLE);
			mListener.onHeaderClicked(2, mIndex[2]);
		}
			break;
		case R.id.headerSection4TV: {
			mSection1View.setSelected(false);
			mSection2View.setSelected(false);
			mSection3View.setSelected(false);
			mSection4View.setSelected(true);
			mIndicator1View.setVisibility(View.INVISIBLE);
			mIndicator2View.setVisibility(View.INVISIBLE);
			mIndicator3View.setVisibility(View.INVISIBLE);
			mIndicator4View.setVisibility(View.VISIBLE);
			mListener.onHeaderClicked(3, mIndex[3]);
		}
			break;
		case R.id.headerDefaultTV:
		case R.id.headerSortView:
			// Tapping the already active left control flips the direction. Coming from the
			// placement control, it starts ascending and swaps which arrow is visible.
			if (mChangePlace == 1) {
				mAsc = !mAsc;
				mSortIV.setImageResource(mAsc ? R.drawable.triangle_up
						: R.drawable.triangle_down);
				mListener.onSortClicked(true, mAsc);
			} else {
				// e.g. after the placement control was active, the first tap here sets mAsc true
				// with an up arrow, and the next tap flips it to false with a down arrow.
				mAsc = true;
				mSortIV.setVisibility(View.VISIBLE);
				mSortIV.setImageResource(R.drawable.triangle_up);
				mPlaceSortIV.setVisibility(View.INVISIBLE);
				mListener.onSortClicked(true, mAsc);
			}
			mChangePlace = 1;
			break;
		case R.id.headerPlacementTV:
		case R.id.headerPlacementSortView:
			// Mirrors the left control, but takes over descending. At start this branch runs, so
			// the first tap flips mAsc from false to true.
			if (mChangePlace == 0) {
				mAsc = !mAsc;
				mPlaceSortIV.setImageResource(mAsc ? R.drawable.triangle_up
						: R.drawable.triangle_down);
				mListener.onSortClicked(false, mAsc);
			} else {
				mAsc = false;
				mPlaceSortIV.setVisibility(View.VISIBLE);
				mPlaceSortIV.setImageResource(R.drawable.triangle_down);
				mSortIV.setVisibility(View.INVISIBLE);
				mListener.onSortClicked(false, mAsc);
			}
			mChangePlace = 0;
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onLongClick(View v) {
		// Returns true for every view, consuming the long press so no click follows it.
		switch (v.getId()) {
		case R.id.headerSection1TV: {
			popupChooseDialog(0);
			break;
		}
		case R.id.headerSection2TV: {
			popupChooseDialog(1);
			break;
		}
		case R.id.headerSection3TV: {
			popupChooseDialog(2);
			break;
		}
		case R.id.headerSection4TV: {
			popupChooseDialog(3);
			break;
		}
		default:
			break;
		}
		return true;
	}

	private void popupChooseDialog(final int index) {
		// Sized on the assumption that the four shown indexes are distinct entries of
		// PLACEMENT_HEADERS, leaving exactly length-4 choices.
		String[] items = new String[Constants.PLACEMENT_HEADERS.length - 4];
		final int[] indexs = new int[Constants.PLACEMENT_HEADERS.length - 4];

		int j = 0;

		// Collects the headers not shown, keeping each one's PLACEMENT_HEADERS index. e.g. with 10
		// headers and mIndex {0,2,5,7}, items hold headers 1,3,4,6,8,9; picking row 2 then maps to
		// header 4.
		for (int i = 0; i != Constants.PLACEMENT_HEADERS.length; ++i) {
			if (!containIndex(i)) {
				items[j] = Constants.PLACEMENT_HEADERS[i];
				indexs[j] = i;
				++j;
			}
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setTitle(R.string.choose_header);

		final PlacementHeaderAdapter adapter = new PlacementHeaderAdapter(getContext(), items);
		// -1 means no row is preselected. Picking a row only records the choice; it is applied on
		// confirm. A pick left by a dialog closed with back is cleared first.
		mChoosedIndex = -1;
		builder.setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Converts the dialog row back to a PLACEMENT_HEADERS index and has the adapter
				// mark that row.
				mChoosedIndex = indexs[which];
				adapter.setChoosedIndex(which);
			}
		});
		builder.setPositiveButton(R.string.choose_confirm,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (mChoosedIndex >= 0) {
							// Updates the section's stored index before notifying, so the replayed
							// tap below reports the new header.
							mIndex[index] = mChoosedIndex;
							mListener.onHeaderChanged(index, mChoosedIndex);
						}

						mChoosedIndex = -1;

						// The replayed tap runs onClick for that section, selecting it and calling
						// onHeaderClicked even when nothing was picked.
						switch (index) {
						case 0: {
							mSection1View.callOnClick();
							break;
						}
						case 1: {
							mSection2View.callOnClick();
							break;
						}
						case 2: {
							mSection3View.callOnClick();
							break;
						}
						case 3: {
							mSection4View.callOnClick();
							break;
						}
						default:
							break;
						}
					}
				});

		builder.setNegativeButton(R.string.choose_cancel,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						mChoosedIndex = -1;
					}
				});

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	private boolean containIndex(int index) {
		// Linear scan over the four shown indexes.
		for (int i = 0; i != mIndex.length; ++i) {
			if (index == mIndex[i]) {
				return true;
			}
		}
		return false;
	}
}
