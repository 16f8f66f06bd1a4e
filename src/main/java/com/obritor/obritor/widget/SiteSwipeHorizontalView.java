package com.obritor.obritor.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Pair;

import com.obritor.obritor.ObriTorApplication;
import com.obritor.obritor.connection.MobileWebApi;
import com.obritor.obritor.model.SiteModel;
import com.obritor.obritor.sqlite.TuMoDBController;

import java.util.List;

/**
 * A site row of a placement. Its action blocks or allows the site on the placement through a
 * targeting temp key, in four calls whose JSON bodies are:
 * <ol>
 * <li>requestCreateTempKey: no body; the answer carries "temp_key".</li>
 * <li>getSitesIntoKey: {"temp_key": key, "placement_id": placement, "targeting": "site_tiers" for
 * a v3 placement or "sites", "list": "exclude" or "include"} fills the key with that list.</li>
 * <li>storeSitesIntoKey: {"add": [site id]} or {"remove": [site id]}.</li>
 * <li>requestChangeSiteStatus: {"targeting": {targeting: {list: {"temp_key": key}}}} sets the
 * placement's list to the key's sites.</li>
 * </ol>
 * The exclude list is used unless the placement has an include list: blocking adds the site to
 * the exclude list, or removes it from the include list.
 */
public class SiteSwipeHorizontalView extends SwipeHorizontalView {

    public interface OnSwipeNotifyListener extends SwipeHorizontalView.OnSwipeNotifyListener {
        void onStatusChanged();
    }

    private OnSwipeNotifyListener mSiteListener;
    private String mParentItemId;
    private boolean mIsNewPe = false;
    private boolean mUseExcludeList = true;

    public SiteSwipeHorizontalView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setParentItemId(String placementId) {
        mParentItemId = placementId;
    }

    public void setStatusVisibility(boolean isVisible) {
        mStatusTV.setVisibility(isVisible ? VISIBLE : GONE);
    }

    /**
     * isNewPe: a v3 placement, whose sites are targeted as "site_tiers"; hasNoIncludeList: the
     * placement's sites are chosen by its exclude list.
     */
    public void setPrefixOfPEWS(boolean isNewPe, boolean hasNoIncludeList) {
        mIsNewPe = isNewPe;
        mUseExcludeList = hasNoIncludeList;
    }

    public void setSwipeListener(OnSwipeNotifyListener listener) {
        mSiteListener = listener;
        super.setSwipeListener(listener);
    }

    @Override
    protected String actionLabel() {
        return "Active".equals(mStatus) ? "Block" : "Allow";
    }

    @Override
    protected void performAction() {
        new SiteFlow("Active".equals(mStatus) ? "Blocked" : "Active").start();
    }

    private class SiteFlow extends Handler {
        private final String mNewStatus;
        private final String mTargeting = mIsNewPe ? "site_tiers" : "sites";
        private final String mList = mUseExcludeList ? "exclude" : "include";
        private final List<Pair<String, String>> mHeaders = MobileWebApi.authHeaders(ObriTorApplication.instance().viewUser());
        private String mKey;
        private int mStep = 0;

        SiteFlow(String newStatus) {
            mNewStatus = newStatus;
        }

        void start() {
            SiteModel.requestCreateTempKey(getContext(), this, mHeaders);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.arg1 != MobileWebApi.SUCCESS) {
                onActionFailed(msg.arg1);
                return;
            }
            switch (mStep++) {
                case 0:
                    mKey = (String) msg.obj;
                    SiteModel.getSitesIntoKey(getContext(), this, mHeaders, String.format(
                            "{\"temp_key\":\"%s\",\"placement_id\":\"%s\",\"targeting\":\"%s\",\"list\":\"%s\"}",
                            mKey, mParentItemId, mTargeting, mList));
                    break;
                case 1:
                    boolean add = mUseExcludeList == mNewStatus.equals("Blocked");
                    SiteModel.storeSitesIntoKey(getContext(), this, mHeaders, mKey,
                            String.format("{\"%s\":[\"%s\"]}", add ? "add" : "remove", getPlacementId()));
                    break;
                case 2:
                    SiteModel.requestChangeSiteStatus(getContext(), this, mHeaders, mParentItemId, String.format(
                            "{\"targeting\":{\"%s\":{\"%s\":{\"temp_key\":\"%s\"}}}}", mTargeting, mList, mKey));
                    break;
                default:
                    TuMoDBController.instance().db_updateSiteStatus(getPlacementId(), mNewStatus);
                    onActionDone(mNewStatus);
                    mSiteListener.onStatusChanged();
                    break;
            }
        }
    }
}
