/*
 * Turns touches on one row into a drag of its front view and, from a tap on the uncovered action,
 * into a status change. onTouchEvent records the down point, starts a drag only for a mostly
 * horizontal move beyond the touch slop, and on release settle snaps the front open or shut.
 * performAction, which subclasses override, sends the change; its result comes back through
 * onActionDone or onActionFailed, both of which close the row again. showStatus sets the status
 * text and the action label together.
 */
package com.obritor.obritor.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obritor.obritor.R;
import com.obritor.obritor.ObriTorApplication;
import com.obritor.obritor.connection.MobileWebApi;
import com.obritor.obritor.model.CampaignModel;
import com.obritor.obritor.sqlite.TuMoDBController;
import com.obritor.obritor.ui.LoginActivity;
import com.obritor.obritor.util.Constants;
import com.obritor.obritor.util.RefreshTokenUtil;
import com.obritor.obritor.util.TBUtils;
import com.obritor.obritor.util.TMReference;


/**
 * A package or placement row whose front can be swiped aside to show one action, which switches
 * the item between Active and Paused on the server and in the local table.
 */
public class SwipeHorizontalView extends FrameLayout {

    public interface OnSwipeNotifyListener {
        void onSwipeStart();

        void onSwipeFrontClicked();
    }

    /**
     * Subclasses read mStatus to pick their action and may hide mStatusTV.
     */
    protected TextView mStatusTV;
    protected String mStatus;
    private View mFrontView;
    private TextView mActionTV;
    private TextView mNameTV;
    private TextView mValueTV;
    private TextView mPeriodTV;
    /**
     * The item id names the row on the server, in the local table and in
     * ObriTorApplication.slideItemId; setSwipeItemId and setFrontInfo both overwrite it.
     */
    private String mItemId = "";
    private boolean mIsPackage = false;
    /**
     * When true, this view takes every touch from its children, so the row itself handles taps
     * made inside them.
     */
    private boolean mIsIntercept = false;
    private boolean mIsSocialOrPTV = false;
    private boolean mIsReadOnly;
    private OnSwipeNotifyListener mListener;

    private final int mTouchSlop;
    private float mDownX;
    private float mDownY;
    /**
     * The translation at touch-down lets a drag continue from where the front was, so a rightward
     * drag on an open row closes it.
     */
    private float mDownTranslation;
    private boolean mIsDragging = false;
    private boolean mIsTap = false;

    public SwipeHorizontalView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // Rows that are not told otherwise follow the signed-in user's read-only flag.
        mIsReadOnly = TMReference.instance().isReadOnly();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mFrontView = findViewById(R.id.swipeFrontLL);
        mActionTV = (TextView) findViewById(R.id.swipeActionTV);
        mNameTV = (TextView) findViewById(R.id.swipeNameTV);
        mNameTV.setTypeface(ObriTorApplication.BOOK_TYPEFACE);
        mValueTV = (TextView) findViewById(R.id.swipeValueTV);
        mStatusTV = (TextView) findViewById(R.id.swipeStatusTV);
        mPeriodTV = (TextView) findViewById(R.id.swipePeriodTV);
    }

    public void setSwipeItemId(String id) {
        mItemId = id;
    }

    public String getPlacementId() {
        return mItemId;
    }

    public void setIsPackage(boolean isPackage) {
        mIsPackage = isPackage;
    }

    /**
     * Both setters write mIsPackage, so whichever runs last wins.
     */
    public void setIsPlacement(boolean isPlacement) {
        mIsPackage = !isPlacement;
    }

    public void setIsIntercept(boolean isIntercept) {
        mIsIntercept = isIntercept;
    }

    public void setIsSocialOrPTV(boolean isSocialOrPTV) {
        mIsSocialOrPTV = isSocialOrPTV;
    }

    public void setAdTemplate(String adTemplate) {
        // Overwrites any value set by setIsSocialOrPTV; a null template gives false.
        mIsSocialOrPTV = TBUtils.isSocialOrPTVPlacement(adTemplate);
    }

    public void setIsReadOnly(boolean isReadOnly) {
        mIsReadOnly = isReadOnly;
    }

    public void setSwipeListener(OnSwipeNotifyListener listener) {
        mListener = listener;
    }

    public void setPeriod(String startDate, String endDate) {
        // The period line is hidden only when both parts are empty strings; with just one empty it
        // still shows, dash included.
        boolean hasPeriod = !(startDate + endDate).isEmpty();
        mPeriodTV.setVisibility(hasPeriod ? VISIBLE : GONE);
        mPeriodTV.setText(String.format("%s - %s", startDate, endDate));
    }

    /**
     * value Constants.PLACEMENT_DETAIL_VALUE marks the placement detail's title row, which shows
     * no value.
     */
    public void setFrontInfo(String id, String name, String status, String value) {
        mItemId = id;
        mNameTV.setText(name);
        mValueTV.setVisibility(Constants.PLACEMENT_DETAIL_VALUE.equals(value) ? GONE : VISIBLE);
        mValueTV.setText(value);
        showStatus(status);
    }

    public String currentStatus() {
        return mStatus;
    }

    public void resetSwipeStatus() {
        mFrontView.setTranslationX(0);
    }

    protected void showStatus(String status) {
        mStatus = status;
        mStatusTV.setText(status);
        // actionLabel reads mStatus, so mStatus must be set before the label.
        mActionTV.setText(actionLabel());
    }

    protected String actionLabel() {
        return "Active".equals(mStatus) ? "Pause" : "Activate";
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return mIsIntercept || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        float dx = ev.getX() - mDownX;
        int actionWidth = mActionTV.getWidth();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                mDownTranslation = mFrontView.getTranslationX();
                mIsDragging = false;
                mIsTap = true;
                // Returning true claims the gesture, so the following move and up events come
                // here.
                return true;
            case MotionEvent.ACTION_MOVE:
                // Once the finger leaves the slop square the gesture stops being a tap, even if
                // the finger comes back.
                mIsTap &= Math.abs(dx) <= mTouchSlop && Math.abs(ev.getY() - mDownY) <= mTouchSlop;
                // Read-only users and social or PTV rows have no action to show.
                if (!mIsDragging && !mIsReadOnly && !mIsSocialOrPTV && Math.abs(dx) > mTouchSlop
                        && Math.abs(dx) > Math.abs(ev.getY() - mDownY)) {
                    mIsDragging = true;
                    // From here the parent may no longer intercept, so it cannot take over the
                    // gesture mid-drag.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (mIsDragging) {
                    // Clamped to the range from -actionWidth to 0; with width 200 and an open row
                    // at -200, a move of +50 gives -150, -80 gives -200, and +300 gives 0.
                    mFrontView.setTranslationX(Math.max(-actionWidth, Math.min(0, mDownTranslation + dx)));
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (mIsDragging) {
                    settle(actionWidth);
                } else if (!mIsTap) {
                    return true;
                } else if (mFrontView.getTranslationX() < 0) {
                    // Only a tap in the rightmost actionWidth pixels hits the action: with a row
                    // width of 1080 and an action of 200, x must be at least 880.
                    if (ev.getX() >= getWidth() - actionWidth) {
                        performAction();
                    } else {
                        resetSwipeStatus();
                    }
                } else if (mListener != null) {
                    mListener.onSwipeFrontClicked();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled drag settles like a release, so the front is not left half open.
                if (mIsDragging) {
                    settle(actionWidth);
                }
                return true;
        }
        return super.onTouchEvent(ev);
    }

    /**
     * A front dragged past half the action's width opens; this row becomes the swiped one.
     */
    private void settle(int actionWidth) {
        mIsDragging = false;
        // With action width 200, -120 is past -100 and opens to -200, while -90 closes.
        if (mFrontView.getTranslationX() < -actionWidth / 2f) {
            mFrontView.setTranslationX(-actionWidth);
            // A static field shared by all rows; it holds only the id of the row opened last.
            ObriTorApplication.slideItemId = mItemId;
            if (mListener != null) {
                mListener.onSwipeStart();
            }
        } else {
            resetSwipeStatus();
        }
    }

    /**
     * Switches the status: CampaignModel.updateSwipeState with the body {"status": new status}.
     */
    protected void performAction() {
        // Any status other than "Active" asks for "Active", e.g. "Paused" does.
        String status = "Active".equals(mStatus) ? "Paused" : "Active";
        // Auth headers come from the viewed user, so the change is made on the account being
        // viewed.
        CampaignModel.updateSwipeState(getContext(), new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.arg1 == MobileWebApi.SUCCESS) {
                    // The status kept locally and shown is the one carried back in msg.obj, not
                    // the one requested.
                    String newStatus = (String) msg.obj;
                    if (mIsPackage) {
                        TuMoDBController.instance().db_updatePackageStatus(mItemId, newStatus);
                    } else {
                        TuMoDBController.instance().db_updatePlacementStatus(mItemId, newStatus);
                    }
                    onActionDone(newStatus);
                } else {
                    onActionFailed(msg.arg1);
                }
            }
        }, MobileWebApi.authHeaders(ObriTorApplication.instance().viewUser()), mItemId, String.format("{\"status\":\"%s\"}", status), mIsPackage, false);
    }

    protected void onActionDone(String status) {
        showStatus(status);
        resetSwipeStatus();
    }

    /**
     * An expired session (CANCELLED) refreshes the token and goes back to login if that fails;
     * any other failure leaves the status as it was.
     */
    protected void onActionFailed(int result) {
        resetSwipeStatus();
        if (result != MobileWebApi.CANCELLED) {
            Toast.makeText(getContext(), R.string.swipe_failed, Toast.LENGTH_SHORT).show();
            return;
        }
        // The row must be inflated with an Activity context, or this cast throws
        // ClassCastException.
        final Activity activity = (Activity) getContext();
        RefreshTokenUtil.instance(new RefreshTokenUtil.OnReLoginListener() {
            @Override
            public void onRefreshSuccess() {
                // A refreshed session does not retry the action; the row stays as it was until
                // swiped again.
                Toast.makeText(activity, R.string.swipe_failed, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onRefreshFailed() {
                Intent intent = new Intent(activity, LoginActivity.class);
                // NEW_TASK with CLEAR_TASK removes the task's existing screens, so Back does not
                // return to them.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                activity.startActivity(intent);
            }
        }).refreshToken(activity);
    }
}
