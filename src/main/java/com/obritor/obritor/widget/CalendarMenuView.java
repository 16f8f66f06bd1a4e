/*
 * Row in the calendar popup showing one text label and one icon, filled in by init after
 * inflation; its selected state is passed down to both children so they change look together.
 */
package com.obritor.obritor.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obritor.obritor.R;

/**
 * The custom menu view which contained into CalendarPopMenu
 */
public class CalendarMenuView extends RelativeLayout {

    private TextView calendarTV;
    private ImageView calendarIV;

    public CalendarMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.view_calendar_menu, this);
        calendarTV = (TextView) findViewById(R.id.calendarTV);
        calendarIV = (ImageView) findViewById(R.id.calendarIV);
    }

    /**
     * Takes resource IDs, not strings or drawables; both child views are already found by the
     * constructor, so this can run right after construction.
     */
    public void init(int titleID, int imageResourceID) {
        calendarTV.setText(titleID);
        calendarIV.setImageResource(imageResourceID);
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);

        calendarTV.setSelected(selected);
        calendarIV.setSelected(selected);
    }
}
