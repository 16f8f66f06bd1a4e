/*
 * Shows one two-line header section, a value above its metric name, both in the light typeface.
 * Money metrics whose value is exactly "0" get the currency prefixed, e.g. ("0", "CPC") shows the
 * currency followed by 0, while ("12", "CPC") is unchanged. triggerSelectState sets the selected
 * state on the section and both labels so their selected styling follows.
 */
package com.obritor.obritor.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obritor.obritor.R;
import com.obritor.obritor.ObriTorApplication;
import com.obritor.obritor.util.TMReference;

public class CampaignSectionView extends LinearLayout {
	private TextView mTopTV;
	private TextView mBottomTV;

	public CampaignSectionView(Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater.from(context).inflate(R.layout.view_campagin_section,
				this);

		mTopTV = (TextView) findViewById(R.id.sectionTopTV);
		mTopTV.setTypeface(ObriTorApplication.LIGHT_TYPEFACE);
		mBottomTV = (TextView) findViewById(R.id.sectionBottomTV);
		mBottomTV.setTypeface(ObriTorApplication.LIGHT_TYPEFACE);
	}

	public void init(String topText, String bottomText) {
		if (bottomText.equals("Total Spend") || bottomText.startsWith("CP") || bottomText.equals("vCPM")) {
			if (topText.equals("0")) {
				topText = String.format("%s%s", TMReference.instance().getCurrency(), topText);
			}
		}
		mTopTV.setText(topText);
		mBottomTV.setText(bottomText);
	}

	public void triggerSelectState(boolean isSelected) {
		setSelected(isSelected);
		mTopTV.setSelected(isSelected);
		mBottomTV.setSelected(isSelected);
	}
}
