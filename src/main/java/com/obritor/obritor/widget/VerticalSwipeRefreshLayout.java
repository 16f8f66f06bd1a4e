package com.obritor.obritor.widget;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * Pull-to-refresh that only answers a drag running more down than across, so that a row can be
 * swiped sideways.
 */
public class VerticalSwipeRefreshLayout extends SwipeRefreshLayout {

    private final float[] mDown = new float[2];

    public VerticalSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return !SwipeListView.isAcross(ev, mDown) && super.onInterceptTouchEvent(ev);
    }
}
