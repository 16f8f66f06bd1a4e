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
import com.obritor.obritor.util.TBUtils;
import com.obritor.obritor.util.TMReference;

/**
 * Header view for a placement: title, placement info, four selectable sections,
 * sort controls and the edit button.
 */
public class PlacementHeaderView extends LinearLayout implements View.OnClickListener, View.OnLongClickListener {

    /**
     * Section callbacks pass the section position (0–3) and the header index into
     * PLACEMENT_HEADERS.
     */
    public interface ClickListener {
        void onSortClicked(boolean isSortByDefault, boolean isAscend);
        void onEditClicked();
        void onHeaderClicked(int index, int dataIndex);
        void onHeaderChanged(int section, int typeIndex);
    }

    private ClickListener mListener;

    /**
     * This is the caller's array from init(), not a copy. popupChooseDialog writes header changes
     * back into it.
     */
    private int[] mIndex;
    /**
     * A value of 1 means sorting by the default/left column; 0 means sorting by the placement
     * column.
     */
    private int mChangePlace = 0;
    private boolean mAsc = false;
    /**
     * This holds the header picked in the open dialog, or -1 when nothing is picked.
     */
    private int mChoosedIndex = -1;

    private SwipeHorizontalView mTitleSHV;
    private View mSectionView;
    private CampaignSectionView mSection1View;
    private CampaignSectionView mSection2View;
    private CampaignSectionView mSection3View;
    private CampaignSectionView mSection4View;
    private View mIndicator1View;
    private View mIndicator2View;
    private View mIndicator3View;
    private View mIndicator4View;
    private ImageView mEditIV;
    private TextView mPlacementTV;
    // info views
    private TextView mGoalTV;
    private TextView mFlightTV;
    private TextView mLevelTV;
    private TextView mBudgetStrTV;
    private TextView mBudgetTV;
    private TextView mStrategyTV;
    private TextView mMaxbidTV;
    private TextView mDefaultTV;
    private ImageView mSortIV;
    private ImageView mPlaceSortIV;

    public PlacementHeaderView(Context context) {
        this(context, null);
    }

    /**
     * Inflates the layout, finds the child views, sets up the initial section selection,
     * the click listeners and the sort indicators.
     * @param context The context.
     * @param attrs The attribute set, may be null.
     */
    public PlacementHeaderView(Context context, AttributeSet attrs) {

        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.view_placement_header, this);

        mTitleSHV = (SwipeHorizontalView) findViewById(R.id.headerTitleTV);
        mSectionView = findViewById(R.id.campaignSectionLL);
        mSection1View = (CampaignSectionView) findViewById(R.id.headerSection1TV);
        mSection2View = (CampaignSectionView) findViewById(R.id.headerSection2TV);
        mSection3View = (CampaignSectionView) findViewById(R.id.headerSection3TV);
        mSection4View = (CampaignSectionView) findViewById(R.id.headerSection4TV);
        mIndicator1View = findViewById(R.id.headerIcon1View);
        mIndicator2View = findViewById(R.id.headerIcon2View);
        mIndicator3View = findViewById(R.id.headerIcon3View);
        mIndicator4View = findViewById(R.id.headerIcon4View);
        mEditIV = (ImageView) findViewById(R.id.editIV);
        mPlacementTV = (TextView) findViewById(R.id.headerPlacementTV);
        mGoalTV = (TextView) findViewById(R.id.pgoalTV);
        mFlightTV = (TextView) findViewById(R.id.pflightTV);
        mLevelTV = (TextView) findViewById(R.id.plevelTV);
        mBudgetStrTV = (TextView) findViewById(R.id.pbudgetTextTV);
        mBudgetTV = (TextView) findViewById(R.id.pbudgetTV);
        mStrategyTV = (TextView) findViewById(R.id.pstrategyTV);
        mMaxbidTV = (TextView) findViewById(R.id.pmaxbidTV);
        mDefaultTV = (TextView) findViewById(R.id.headerDefaultTV);
        mSortIV = (ImageView) findViewById(R.id.headerSortView);
        mPlaceSortIV = (ImageView) findViewById(R.id.headerPlacementSortView);

        // initial selection and click listeners
        mSection1View.triggerSelectState(true);
        mSection2View.triggerSelectState(false);
        mSection3View.triggerSelectState(false);
        mSection4View.triggerSelectState(false);
        mIndicator1View.setVisibility(VISIBLE);
        mIndicator2View.setVisibility(INVISIBLE);
        mIndicator3View.setVisibility(INVISIBLE);
        mIndicator4View.setVisibility(INVISIBLE);
        mSection1View.setOnClickListener(this);
        mSection2View.setOnClickListener(this);
        mSection3View.setOnClickListener(this);
        mSection4View.setOnClickListener(this);
        mSection1View.setOnLongClickListener(this);
        mSection2View.setOnLongClickListener(this);
        mSection3View.setOnLongClickListener(this);
        mSection4View.setOnLongClickListener(this);
        // Edit is hidden for non-admin users of a managed account and for read-only access. The
        // listener is also cleared, so that only the visible case responds.
        if ((!ObriTorApplication.instance().currentUser().isAdmin
                && TMReference.instance().isManaged())
                || TMReference.instance().isReadOnly()) {
            mEditIV.setVisibility(INVISIBLE);
            mEditIV.setOnClickListener(null);
        }
        else
            mEditIV.setOnClickListener(this);
        mPlacementTV.setOnClickListener(this);
        mSortIV.setOnClickListener(this);
        mPlaceSortIV.setOnClickListener(this);
        mDefaultTV.setOnClickListener(this);

        // The initial arrow and sort mode come from the stored preference. Only one arrow is
        // visible at a time, and mChangePlace must match the arrow that is shown.
        mAsc = TMReference.instance().isSortAsc();
        if (TMReference.instance().isSortByName()) {
            mChangePlace = 1;
            mPlaceSortIV.setVisibility(INVISIBLE);
            mSortIV.setImageResource(mAsc ? R.drawable.triangle_up : R.drawable.triangle_down);
            mSortIV.setVisibility(View.VISIBLE);
        } else {
            mChangePlace = 0;
            mPlaceSortIV.setVisibility(VISIBLE);
            mPlaceSortIV.setImageResource(mAsc ? R.drawable.triangle_up : R.drawable.triangle_down);
            mSortIV.setVisibility(INVISIBLE);
        }

    }

    /**
     * Sets the text of the left sort label.
     */
    public void setLeftOrderName(String name) {

        mDefaultTV.setText(name);
    }

    /**
     * Sets the information on the view from specified parameters.
     * @param level The placement's pacing level.
     * @param flightDates The flight dates.
     * @param goal The goal.
     * @param budget The budget.
     * @param strategy The placement's bidding strategy.
     * @param maxbid The max bid.
     */
    public void setPlacementInfo(String level, String flightDates, String goal, String budget,
                                 String strategy, String maxbid) {

        // A null argument leaves the previously shown text in place. A "Package" level only swaps
        // the budget label; nothing here restores the other label.
        if (level != null) {
            if (level.equals("Package"))
                mBudgetStrTV.setText(R.string.header_budgetcap);
            mLevelTV.setText(level);
        }

        if (flightDates != null)
            mFlightTV.setText(flightDates);

        if (goal != null)
            mGoalTV.setText(goal);

        if (budget != null)
            mBudgetTV.setText(budget);

        if (strategy != null)
            mStrategyTV.setText(strategy);

        if (maxbid != null)
            mMaxbidTV.setText(maxbid);
    }

    /**
     * Updates the budget and max bid shown on the view.
     * @param budget The budget, ignored if null.
     * @param maxbid The max bid, ignored if null.
     * @param budgetType Not used.
     */
    public void updateInfo(String budget, String maxbid, int budgetType) {
        if (budget != null)
            mBudgetTV.setText(budget);
        if (maxbid != null)
            mMaxbidTV.setText(maxbid);
    }

    /**
     * Sets the sort List on the View, so that it could display which sort criteria is being selected.
     * @param name The sort criteria string.
     */
    public void setPlacementOrderName(String name) {

        // The name must not be null. "Total Spend", "vCPM" and names starting with "CP" get the
        // currency appended after a space, and "CTR" becomes "CTR %". Other names are shown as
        // given.
        if (name.equals("Total Spend") || name.startsWith("CP") || name.equals("vCPM"))
            name = name + " " + TMReference.instance().getCurrency();
        else if (name.equals("CTR"))
            name += " %";

        mPlacementTV.setText(name);
    }

    /**
     * Initializes the four section views with their values and header names.
     * @param data The values to show on the sections.
     * @param index The header indices of the sections, used to look up the section names.
     */
    public void init(String[] data, int[] index) {

        // data and index need at least four entries each, and every index value must be a valid
        // position in PLACEMENT_HEADERS.
        mIndex = index;
        mSection1View.init(data[0], Constants.PLACEMENT_HEADERS[index[0]]);
        mSection2View.init(data[1], Constants.PLACEMENT_HEADERS[index[1]]);
        mSection3View.init(data[2], Constants.PLACEMENT_HEADERS[index[2]]);
        mSection4View.init(data[3], Constants.PLACEMENT_HEADERS[index[3]]);
    }

    /**
     * Sets the place title information on the Swipe Horizontal View.
     * @param id The placement id.
     * @param title The placement title.
     * @param adtemplate The ad template.
     * @param status The status of the placement.
     */
    public void setFrontInfo(String id, String title, String adtemplate, String status) {

        mTitleSHV.setIsSocialOrPTV(TBUtils.isSocialOrPTVPlacement(adtemplate));
        mTitleSHV.setAdTemplate(adtemplate);
        mTitleSHV.setIsPlacement(true);
        mTitleSHV.setFrontInfo(id, title, status,
                "0x1024");
        mTitleSHV.setIsReadOnly(TMReference.instance().isReadOnly());
    }

    /**
     * Sets the period on the title.
     * @param startDate The starting date for the placement.
     * @param endDate The ending date for the placement.
     */
    public void setPeriod(String startDate, String endDate) {

        mTitleSHV.setPeriod(startDate, endDate);
    }

    /**
     * Gets the header title height.
     * @return The top position of the section view.
     */
    public int getTitleHeight() {
        // This is the section row's top within this view, which is the height of everything above
        // it.
        return mSectionView.getTop();
    }

    public void setClickListener(ClickListener listener) {
        mListener = listener;
    }

    /**
     * Selects the section at the given index and shows its indicator.
     * @param index The index of the section to be selected.
     */
    public void setSelectHeaderIndex(int index){
        // Indices outside 0–3 change nothing. Unlike a click, this does not notify the listener.
        switch (index) {
        case 0:
            mSection1View.setSelected(true);
            mSection2View.setSelected(false);
            mSection3View.setSelected(false);
            mSection4View.setSelected(false);
            mIndicator1View.setVisibility(VISIBLE);
            mIndicator2View.setVisibility(INVISIBLE);
            mIndicator3View.setVisibility(INVISIBLE);
            mIndicator4View.setVisibility(INVISIBLE);
            break;
        case 1:
            mSection1View.setSelected(false);
            mSection2View.setSelected(true);
            mSection3View.setSelected(false);
            mSection4View.setSelected(false);
            mIndicator1View.setVisibility(INVISIBLE);
            mIndicator2View.setVisibility(VISIBLE);
            mIndicator3View.setVisibility(INVISIBLE);
            mIndicator4View.setVisibility(INVISIBLE);
            break;
        case 2:
            mSection1View.setSelected(false);
            mSection2View.setSelected(false);
            mSection3View.setSelected(true);
            mSection4View.setSelected(false);
            mIndicator1View.setVisibility(INVISIBLE);
            mIndicator2View.setVisibility(INVISIBLE);
            mIndicator3View.setVisibility(VISIBLE);
            mIndicator4View.setVisibility(INVISIBLE);
            break;
        case 3:
            mSection1View.setSelected(false);
            mSection2View.setSelected(false);
            mSection3View.setSelected(false);
            mSection4View.setSelected(true);
            mIndicator1View.setVisibility(INVISIBLE);
            mIndicator2View.setVisibility(INVISIBLE);
            mIndicator3View.setVisibility(INVISIBLE);
            mIndicator4View.setVisibility(VISIBLE);
            break;
        default:
            break;
        }
    }

    /**
     * Click Listener method.
     */
    public void onClick(View v) {

        // mListener must be set through setClickListener, and init() must have run, before any
        // click; both are dereferenced here.
        switch (v.getId()) {
        case R.id.headerSection1TV:
            mSection1View.setSelected(true);
            mSection2View.setSelected(false);
            mSection3View.setSelected(false);
            mSection4View.setSelected(false);
            mIndicator1View.setVisibility(VISIBLE);
            mIndicator2View.setVisibility(INVISIBLE);
            mIndicator3View.setVisibility(INVISIBLE);
            mIndicator4View.setVisibility(INVISIBLE);
            mListener.onHeaderClicked(0, mIndex[0]);
            break;
        case R.id.headerSection2TV:
            mSection1View.setSelected(false);
            mSection2View.setSelected(true);
            mSection3View.setSelected(false);
            mSection4View.setSelected(false);
            mIndicator1View.setVisibility(INVISIBLE);
            mIndicator2View.setVisibility(VISIBLE);
            mIndicator3View.setVisibility(INVISIBLE);
            mIndicator4View.setVisibility(INVISIBLE);
            mListener.onHeaderClicked(1, mIndex[1]);
            break;
        case R.id.headerSection3TV:
            mSection1View.setSelected(false);
            mSection2View.setSelected(false);
            mSection3View.setSelected(true);
            mSection4View.setSelected(false);
            mIndicator1View.setVisibility(INVISIBLE);
            mIndicator2View.setVisibility(INVISIBLE);
            mIndicator3View.setVisibility(VISIBLE);
            mIndicator4View.setVisibility(INVISIBLE);
            mListener.onHeaderClicked(2, mIndex[2]);
            break;
        case R.id.headerSection4TV:
            mSection1View.setSelected(false);
            mSection2View.setSelected(false);
            mSection3View.setSelected(false);
            mSection4View.setSelected(true);
            mIndicator1View.setVisibility(INVISIBLE);
            mIndicator2View.setVisibility(INVISIBLE);
            mIndicator3View.setVisibility(INVISIBLE);
            mIndicator4View.setVisibility(VISIBLE);
            mListener.onHeaderClicked(3, mIndex[3]);
            break;
        case R.id.headerDefaultTV:
        case R.id.headerSortView:
            // mChangePlace is 1 while the left/default sort is active. Clicking the active sort
            // flips the direction. Switching over from the placement sort always starts ascending
            // and shows the up arrow.
            if (mChangePlace == 1) {
                mAsc = mAsc ? false : true;
                mSortIV.setImageResource(mAsc ? R.drawable.triangle_up : R.drawable.triangle_down);
                mListener.onSortClicked(true, mAsc);
            } else {
                mAsc = true;
                mSortIV.setVisibility(View.VISIBLE);
                mSortIV.setImageResource(R.drawable.triangle_up);
                mPlaceSortIV.setVisibility(INVISIBLE);
                mListener.onSortClicked(true, true);
            }
            mChangePlace = 1;
            break;
        case R.id.headerPlacementTV:
        case R.id.headerPlacementSortView:
            // mChangePlace is 0 while the placement sort is active. Clicking it again flips the
            // direction. Switching over from the default sort always starts descending. Both sorts
            // share mAsc, so the direction is never carried across a switch.
            if (mChangePlace == 0) {
                mAsc = mAsc ? false : true;
                mPlaceSortIV.setImageResource(mAsc ? R.drawable.triangle_up : R.drawable.triangle_down);
                mListener.onSortClicked(false, mAsc);
            } else {
                mAsc = false;
                mPlaceSortIV.setVisibility(View.VISIBLE);
                mPlaceSortIV.setImageResource(R.drawable.triangle_down);
                mSortIV.setVisibility(INVISIBLE);
                mListener.onSortClicked(false, false);
            }
            mChangePlace = 0;
            break;
        case R.id.editIV:
            mListener.onEditClicked();
            break;
        }
    }

    public boolean onLongClick(View v) {

        int index;
        // Returning true consumes the long press, so no click follows it. Views other than the
        // four sections are ignored.
        switch (v.getId()) {
        case R.id.headerSection1TV:
            index = 0;
            popupChooseDialog(index);
            break;
        case R.id.headerSection2TV:
            index = 1;
            popupChooseDialog(index);
            break;
        case R.id.headerSection3TV:
            index = 2;
            popupChooseDialog(index);
            break;
        case R.id.headerSection4TV:
            index = 3;
            popupChooseDialog(index);
            break;
        default:
            return true;
        }
        return true;
    }

    /**
     * Popup a dialog to be chosen.
     * @param index The index of the chart section.
     */
    private void popupChooseDialog(final int index) {

        // These arrays list every header not currently on a section. Sizing them at length - 4
        // relies on mIndex holding four distinct indices that all lie inside PLACEMENT_HEADERS.
        // For example, with 10 headers and sections showing 0, 1, 2 and 3, the dialog lists 6
        // entries and indexs is {4, 5, 6, 7, 8, 9}.
        String[] data = new String[Constants.PLACEMENT_HEADERS.length - 4];
        final int[] indexs = new int[Constants.PLACEMENT_HEADERS.length - 4];

        int temp = 0;
        for (int i = 0; i != Constants.PLACEMENT_HEADERS.length; i++) {
            if (!containIndex(i)) {
                data[temp] = Constants.PLACEMENT_HEADERS[i];
                indexs[temp] = i;
                temp++;
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.choose_header);
        final PlacementHeaderAdapter adapter = new PlacementHeaderAdapter(getContext(), data);
        // The dialog reports a list position, so indexs maps it back to the header index. Nothing
        // is preselected (-1), and a pick left by a dialog closed with back is cleared here, so
        // confirming without picking leaves mChoosedIndex at -1.
        mChoosedIndex = -1;
        builder.setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                mChoosedIndex = indexs[which];
                adapter.setChoosedIndex(which);
            }
        });
        builder.setPositiveButton(R.string.choose_confirm, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                // A value of -1 means no pick was made; in that case the section keeps its header
                // and is only reselected below.
                if (mChoosedIndex >= 0) {
                    mIndex[index] = mChoosedIndex;
                    mListener.onHeaderChanged(index, mChoosedIndex);
                }
                mChoosedIndex = -1;
                // This runs after mIndex is updated, so the simulated click selects the section
                // and reports the new header index through onHeaderClicked.
                switch (index) {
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

            public void onClick(DialogInterface dialog, int which) {
                // The dialog is cancelled here, so the pick is cleared and mIndex stays unchanged.
                mChoosedIndex = -1;
            }
        });
        builder.create().show();
    }

    /**
     * Checks whether the header index is currently shown in one of the sections.
     * @param index The index to be searched for.
     * @return True if contained, false otherwise.
     */
    private boolean containIndex(int index) {

        // mIndex must already be set by init().
        for (int i = 0; i != mIndex.length; i++)
            if (index == mIndex[i])
                return true;
        return false;
    }
}
