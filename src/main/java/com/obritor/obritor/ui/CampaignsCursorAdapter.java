/*
 * Binds each row of a campaign cursor to a list row by building a CampaignItem from its columns
 * and showing the name, the "start - end" dates and the status. The star's selected state comes
 * from the favourite id list passed to setItems. A tap on the star either deletes or stores the
 * favourite through TuMoDBController, updates that same list and redraws. The list is held by
 * reference, not copied, so whoever passed it sees these changes.
 */
package com.obritor.obritor.ui;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.obritor.obritor.R;
import com.obritor.obritor.ObriTorApplication;
import com.obritor.obritor.bean.CampaignItem;
import com.obritor.obritor.sqlite.TuMoDBController;

import java.util.ArrayList;
import java.util.List;

/**
 * The campaign list: a row per campaign of the cursor, with a star that stores or removes the
 * campaign as a favourite. The favourite ids list is shared with FavCampaignAdapter.
 */
public class CampaignsCursorAdapter extends CursorAdapter {

    private final LayoutInflater mInflater;
    /**
     * Starts as an empty list, so rows bind with no stars selected before setItems is called.
     */
    private List<String> mFavIds = new ArrayList<String>();

    public CampaignsCursorAdapter(Context context, Cursor c, boolean autoRequery) {
        super(context, c, autoRequery);
        mInflater = LayoutInflater.from(context);
    }

    /**
     * The list is kept, not copied. Later changes made through either reference are seen by both.
     */
    public void setItems(List<String> favIds) {
        mFavIds = favIds;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return mInflater.inflate(R.layout.view_campaign_item, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // A fresh item is made on each bind and captured by the new click listener. A recycled row
        // therefore always acts on the campaign it currently shows.
        final CampaignItem item = new CampaignItem();
        // These column names match the values in CAMPAIGN_COMMON_TABLE. A missing column gives
        // index -1, and getString then fails.
        item.campaignId = cursor.getString(cursor.getColumnIndex("campaign_id"));
        item.campaignName = cursor.getString(cursor.getColumnIndex("campaign_name"));
        item.advertiseId = cursor.getString(cursor.getColumnIndex("advertiser_id"));
        item.startTime = cursor.getString(cursor.getColumnIndex("start_time"));
        item.endTime = cursor.getString(cursor.getColumnIndex("end_time"));
        item.uri = cursor.getString(cursor.getColumnIndex("uri"));
        item.status = cursor.getString(cursor.getColumnIndex("status"));

        TextView nameTV = (TextView) view.findViewById(R.id.campaignNameTV);
        nameTV.setTypeface(ObriTorApplication.BOOK_TYPEFACE);
        nameTV.setText(item.campaignName);
        ((TextView) view.findViewById(R.id.campaignDateTV)).setText(String.format("%s - %s", item.startTime, item.endTime));
        ((TextView) view.findViewById(R.id.campaignStatusTV)).setText(item.status);

        View starIV = view.findViewById(R.id.campaignStarIV);
        // contains compares ids with equals over the whole list.
        starIV.setSelected(mFavIds.contains(item.campaignId));
        starIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // remove returns true only when the id was present, and that choice decides
                // between delete and insert. On insert, the database write comes before the list
                // update.
                if (mFavIds.remove(item.campaignId)) {
                    TuMoDBController.instance().db_deleteFavCampaign(item.campaignId);
                } else {
                    TuMoDBController.instance().db_insertFavCampaign(item);
                    mFavIds.add(item.campaignId);
                }
                // Rebinding the visible rows refreshes every star from the updated list.
                notifyDataSetChanged();
            }
        });
    }
}
