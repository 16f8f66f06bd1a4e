/*
 * Header strip of four clickable sections, each paired with an indicator view, where one section
 * shows as selected and only its indicator is visible. init gives each section a name and a
 * placement index, which picks that section's value from Constants.PLACEMENT_HEADERS and is kept
 * for click reports. A click sends the section's position and placement index to the ClickListener
 * but moves no highlight; the caller does that through setSelectHeaderIndex.
 */
package com.obritor.obritor.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.obritor.obritor.R;
import com.obritor.obritor.util.Constants;

public class CampaignFloatHeader extends LinearLayout implements View.OnClickListener {
    private ClickListener   mListener;
    /**
     * Placement index for each of the four sections; this holds the caller's array itself, so
     * later changes to that array change what onClick reports. It is null until init runs.
     */
    private int []          mIndex;

    private CampaignSectionView mSection1View;
    private CampaignSectionView mSection2View;
    private CampaignSectionView mSection3View;
    private CampaignSectionView mSection4View;

    /**
     * Indicator views paired by number with the sections; one is VISIBLE after the constructor or
     * after a setSelectHeaderIndex call with 0 to 3.
     */
    private View    mIndicator1View;
    private View    mIndicator2View;
    private View    mIndicator3View;
    private View    mIndicator4View;

    public CampaignFloatHeader(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater.from(context).inflate(R.layout.layout_campaign_section_header, this);

        mSection1View = (CampaignSectionView) findViewById(R.id.headerSection1TV);
        mSection2View = (CampaignSectionView) findViewById(R.id.headerSection2TV);
        mSection3View = (CampaignSectionView) findViewById(R.id.headerSection3TV);
        mSection4View = (CampaignSectionView) findViewById(R.id.headerSection4TV);

        mIndicator1View = findViewById(R.id.headerIcon1View);
        mIndicator2View = findViewById(R.id.headerIcon2View);
        mIndicator3View = findViewById(R.id.headerIcon3View);
        mIndicator4View = findViewById(R.id.headerIcon4View);

        // Starting state: section 1 selected with its indicator shown, the rest hidden with
        // INVISIBLE so they keep their space and the strip does not shift.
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
    }

    /**
     * Both arrays need at least four entries, and each index must be a valid position in
     * Constants.PLACEMENT_HEADERS; indexes {2, 0, 5, 1}, for example, give the third section
     * PLACEMENT_HEADERS[5].
     */
    public void init(String []names, int []indexes) {
        mIndex = indexes;

        mSection1View.init(names[0], Constants.PLACEMENT_HEADERS[indexes[0]]);
        mSection2View.init(names[1], Constants.PLACEMENT_HEADERS[indexes[1]]);
        mSection3View.init(names[2], Constants.PLACEMENT_HEADERS[indexes[2]]);
        mSection4View.init(names[3], Constants.PLACEMENT_HEADERS[indexes[3]]);
    }

    public void setClickListener(ClickListener listener) {
        mListener = listener;
    }

    /**
     * Uses setSelected rather than the triggerSelectState call the constructor uses; an index
     * outside 0 to 3 matches no case and changes nothing. Index 2, for instance, selects the third
     * section and shows only mIndicator3View.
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
        }
    }

    @Override
    public void onClick(View view) {
        // Reports position 0 to 3 with the placement index stored by init; with indexes {2, 0, 5,
        // 1}, tapping the third section calls onHeaderClicked(2, 5). Both init and
        // setClickListener must run before the first click, as neither field is checked for null.
        switch (view.getId()) {
            case R.id.headerSection1TV:
                mListener.onHeaderClicked(0, mIndex[0]);
                break;
            case R.id.headerSection2TV:
                mListener.onHeaderClicked(1, mIndex[1]);
                break;
            case R.id.headerSection3TV:
                mListener.onHeaderClicked(2, mIndex[2]);
                break;
            case R.id.headerSection4TV:
                mListener.onHeaderClicked(3, mIndex[3]);
                break;
        }
    }

    /**
     * position is the section's place in the strip; index is its placement index from init.
     */
    public interface ClickListener {
        public void onHeaderClicked(int position, int index);
    }
}
