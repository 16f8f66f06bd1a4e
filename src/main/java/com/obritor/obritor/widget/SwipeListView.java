package com.obritor.obritor.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * The detail screens' list. A drag that runs more across than down is left to the row being
 * swiped instead of scrolling the list.
 */
public class SwipeListView extends ListView {

    private final float[] mDown = new float[2];

    public SwipeListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return !isAcross(ev, mDown) && super.onInterceptTouchEvent(ev);
    }

    /**
     * True for a move that runs more across than down since the down event, whose place it keeps
     * in down.
     */
    static boolean isAcross(MotionEvent ev, float[] down) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            down[0] = ev.getX();
            down[1] = ev.getY();
        }
        return ev.getActionMasked() == MotionEvent.ACTION_MOVE
                && Math.abs(ev.getX() - down[0]) > Math.abs(ev.getY() - down[1]);
    }
}
