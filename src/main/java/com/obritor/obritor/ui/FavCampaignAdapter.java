/*
 * Adapter over a list of favourite campaign ids, kept by reference. Each row reuses the campaign
 * item layout with the date and status hidden. Binding a row reads the campaign's name from
 * TuMoDBController on the calling thread, so every getView costs one database read.
 */
package com.obritor.obritor.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obritor.obritor.R;
import com.obritor.obritor.ObriTorApplication;
import com.obritor.obritor.sqlite.TuMoDBController;
import com.obritor.obritor.util.FavEmptyListener;

import java.util.ArrayList;
import java.util.List;

/**
 * The favourites: a row per stored campaign id, showing the campaign's name and a star that
 * removes it. The listener hears when the last one is gone.
 */
public class FavCampaignAdapter extends BaseAdapter {

    private final LayoutInflater mInflater;
    private final FavEmptyListener mListener;
    /**
     * Empty until setItems is called, so getCount returns 0 until then.
     */
    private List<String> mIds = new ArrayList<String>();

    public FavCampaignAdapter(Context context, FavEmptyListener listener) {
        mInflater = LayoutInflater.from(context);
        mListener = listener;
    }

    public void setItems(List<String> ids) {
        mIds = ids;
    }

    @Override
    public int getCount() {
        return mIds.size();
    }

    @Override
    public Object getItem(int position) {
        return mIds.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so it moves when an earlier favourite is removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.view_campaign_item, parent, false);
            // The date and status are hidden only when the view is inflated. Recycled views come
            // from this adapter and are already hidden.
            convertView.findViewById(R.id.campaignDateTV).setVisibility(View.GONE);
            convertView.findViewById(R.id.campaignStatusTV).setVisibility(View.GONE);
        }
        final String campaignId = mIds.get(position);
        TextView nameTV = (TextView) convertView.findViewById(R.id.campaignNameTV);
        nameTV.setTypeface(ObriTorApplication.BOOK_TYPEFACE);
        nameTV.setText(TuMoDBController.instance().db_getFavCampaignName(campaignId));
        View starIV = convertView.findViewById(R.id.campaignStarIV);
        // Every row here is a favourite, so its star is always shown selected.
        starIV.setSelected(true);
        starIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TuMoDBController.instance().db_deleteFavCampaign(campaignId);
                // campaignId is a String, so this calls remove(Object) and drops the first equal
                // id, not the entry at an index.
                mIds.remove(campaignId);
                notifyDataSetChanged();
                // Checked after the removal, so the listener fires when the last row is removed.
                if (mIds.isEmpty()) {
                    mListener.onFavoriteEmptyNotify();
                }
            }
        });
        return convertView;
    }
}
