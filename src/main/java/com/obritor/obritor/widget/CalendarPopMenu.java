/*
 * Popup menu offering five fixed time ranges, each a CalendarMenuView row, with one row
 * highlighted at a time. The constructor inflates the layout, labels each row, wires all rows plus
 * the top and bottom filler views to the single onClick handler, then highlights the row whose
 * index TMReference holds. Clicking a row moves the highlight, reports its index to the listener
 * and hides the menu; clicking a filler view only hides it. setHighlightIndex moves the highlight
 * without any callback.
 */
package com.obritor.obritor.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.obritor.obritor.R;
import com.obritor.obritor.util.TMReference;

/**
 * The view which used for popup calendar menu
 */
public class CalendarPopMenu extends LinearLayout implements View.OnClickListener {

    /**
     * Rows in index order: 0 today, 1 yesterday, 2 last week, 3 last month, 4 year;
     * setHighlightIndex, onClick and initSelectItem all use this order.
     */
    private CalendarMenuView todayMV, yesterdayMV, lastWeekMV, lastMonthMV, yearMV;

    /**
     * Receives the chosen index; onClick calls it without a null check, so it must be set before
     * any row can be clicked.
     */
    private OnCalendarMenuListener mListener;

    public CalendarPopMenu(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater.from(context).inflate(R.layout.view_calendar_popup, this);

        todayMV = (CalendarMenuView) findViewById(R.id.todayCMV);
        yesterdayMV = (CalendarMenuView) findViewById(R.id.yesterdayCMV);
        lastWeekMV = (CalendarMenuView) findViewById(R.id.lastWeekCMV);
        lastMonthMV = (CalendarMenuView) findViewById(R.id.lastMonthCMV);
        yearMV = (CalendarMenuView) findViewById(R.id.yearCMV);

        todayMV.init(R.string.menu_today, R.drawable.menu_today_selector);
        yesterdayMV.init(R.string.menu_yesterday, R.drawable.menu_yesterday_selector);
        lastWeekMV.init(R.string.menu_last_week, R.drawable.menu_last_week_selector);
        lastMonthMV.init(R.string.menu_last_month, R.drawable.menu_last_month_selector);
        yearMV.init(R.string.menu_year, R.drawable.menu_year_selector);

        // One handler serves every row; onClick tells them apart by view ID.
        todayMV.setOnClickListener(this);
        yesterdayMV.setOnClickListener(this);
        lastWeekMV.setOnClickListener(this);
        lastMonthMV.setOnClickListener(this);
        yearMV.setOnClickListener(this);

        // Filler views above and below the rows; their IDs match no case in onClick, so a tap
        // there only hides the menu and sends no index.
        View topView = findViewById(R.id.topView);
        View bottomView = findViewById(R.id.bottomView);

        topView.setOnClickListener(this);
        bottomView.setOnClickListener(this);

        // Runs last because it needs all five rows found and initialised.
        initSelectItem();
    }

    /**
     * To set the selected time item
     *
     * @param index the index of time item selected
     */
    public void setHighlightIndex(int index) {
        // Each case selects one row and clears the other four, keeping a single highlight; an
        // index outside 0 to 4 matches no case and leaves the current highlight as it was. For
        // example, setHighlightIndex(3) selects only the last-month row. No listener call is made
        // here.
        switch (index) {
            case 0:
                todayMV.setSelected(true);
                yesterdayMV.setSelected(false);
                lastWeekMV.setSelected(false);
                lastMonthMV.setSelected(false);
                yearMV.setSelected(false);
                break;
            case 1:
                todayMV.setSelected(false);
                yesterdayMV.setSelected(true);
                lastWeekMV.setSelected(false);
                lastMonthMV.setSelected(false);
                yearMV.setSelected(false);
                break;
            case 2:
                todayMV.setSelected(false);
                yesterdayMV.setSelected(false);
                lastWeekMV.setSelected(true);
                lastMonthMV.setSelected(false);
                yearMV.setSelected(false);
                break;
            case 3:
                todayMV.setSelected(false);
                yesterdayMV.setSelected(false);
                lastWeekMV.setSelected(false);
                lastMonthMV.setSelected(true);
                yearMV.setSelected(false);
                break;
            case 4:
                todayMV.setSelected(false);
                yesterdayMV.setSelected(false);
                lastWeekMV.setSelected(false);
                lastMonthMV.setSelected(false);
                yearMV.setSelected(true);
                break;
        }
    }

    /**
     * Replaces any earlier listener; only one is kept.
     */
    public void setCalendarMenuListener(OnCalendarMenuListener listener) {
        mListener = listener;
    }

    @Override
    public void onClick(View v) {

        // Mirrors setHighlightIndex and then reports the same index; tapping the yesterday row,
        // for example, highlights it and calls onCalendarSelected(1).
        switch (v.getId()) {
            case R.id.todayCMV:
                todayMV.setSelected(true);
                yesterdayMV.setSelected(false);
                lastWeekMV.setSelected(false);
                lastMonthMV.setSelected(false);
                yearMV.setSelected(false);
                mListener.onCalendarSelected(0);
                break;

            case R.id.yesterdayCMV:
                todayMV.setSelected(false);
                yesterdayMV.setSelected(true);
                lastWeekMV.setSelected(false);
                lastMonthMV.setSelected(false);
                yearMV.setSelected(false);
                mListener.onCalendarSelected(1);
                break;

            case R.id.lastWeekCMV:
                todayMV.setSelected(false);
                yesterdayMV.setSelected(false);
                lastWeekMV.setSelected(true);
                lastMonthMV.setSelected(false);
                yearMV.setSelected(false);
                mListener.onCalendarSelected(2);
                break;

            case R.id.lastMonthCMV:
                todayMV.setSelected(false);
                yesterdayMV.setSelected(false);
                lastWeekMV.setSelected(false);
                lastMonthMV.setSelected(true);
                yearMV.setSelected(false);
                mListener.onCalendarSelected(3);
                break;

            case R.id.yearCMV:
                todayMV.setSelected(false);
                yesterdayMV.setSelected(false);
                lastWeekMV.setSelected(false);
                lastMonthMV.setSelected(false);
                yearMV.setSelected(true);
                mListener.onCalendarSelected(4);
                break;
        }

        // Runs after every click, filler views included, so the menu closes on any tap; GONE also
        // removes it from layout.
        this.setVisibility(View.GONE);
    }

    /**
     * Same mapping as setHighlightIndex. Items start unselected, so a stored value outside 0 to 4
     * leaves none highlighted.
     */
    private void initSelectItem() {
        // The index held by TMReference decides which row starts highlighted.
        int index = TMReference.instance().calendarIndex();

        switch (index) {
            case 0:
                todayMV.setSelected(true);
                yesterdayMV.setSelected(false);
                lastWeekMV.setSelected(false);
                lastMonthMV.setSelected(false);
                yearMV.setSelected(false);
                break;
            case 1:
                todayMV.setSelected(false);
                yesterdayMV.setSelected(true);
                lastWeekMV.setSelected(false);
                lastMonthMV.setSelected(false);
                yearMV.setSelected(false);
                break;
            case 2:
                todayMV.setSelected(false);
                yesterdayMV.setSelected(false);
                lastWeekMV.setSelected(true);
                lastMonthMV.setSelected(false);
                yearMV.setSelected(false);
                break;
            case 3:
                todayMV.setSelected(false);
                yesterdayMV.setSelected(false);
                lastWeekMV.setSelected(false);
                lastMonthMV.setSelected(true);
                yearMV.setSelected(false);
                break;
            case 4:
                todayMV.setSelected(false);
                yesterdayMV.setSelected(false);
                lastWeekMV.setSelected(false);
                lastMonthMV.setSelected(false);
                yearMV.setSelected(true);
                break;
        }
    }

    /**
     * Implemented by the host to learn which range was picked; the index follows the row order of
     * the fields.
     */
    public interface OnCalendarMenuListener {
        public void onCalendarSelected(int index);
    }
}
