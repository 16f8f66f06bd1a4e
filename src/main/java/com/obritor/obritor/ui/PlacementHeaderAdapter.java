/*
 * Shows a string array as header rows in which at most one row displays a check image; callers set
 * the checked position, and the adapter redraws so that only the matching row's image is visible.
 */
package com.obritor.obritor.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obritor.obritor.R;
import com.obritor.obritor.ObriTorApplication;

public class PlacementHeaderAdapter extends ArrayAdapter<String> {

    /**
     * -1 matches no position, so no row shows the check until setChoosedIndex is called.
     */
    private int choosedIndex = -1;

    public PlacementHeaderAdapter(Context context, String[] data) {
        super(context, R.layout.view_placement_pop_header, data);
    }

    public void setChoosedIndex(int index){
        this.choosedIndex = index;
        // Redraws the visible rows so the old checked row hides its image and the new one shows
        // it.
        notifyDataSetChanged();
    }

    public int getChoosedIndex(){
        return choosedIndex;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if(convertView==null){
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.view_placement_pop_header, parent, false);
        }

        ImageView checkIV = (ImageView) convertView.findViewById(R.id.phChooseIV);

        TextView nameTV = (TextView) convertView.findViewById(R.id.phNameTV);
        nameTV.setTypeface(ObriTorApplication.LIGHT_TYPEFACE);

        // Recycled rows keep their last visibility, so it is set both ways on every bind;
        // INVISIBLE keeps the image's space so names stay aligned.
        checkIV.setVisibility(position == choosedIndex ? View.VISIBLE : View.INVISIBLE);

        nameTV.setText(getItem(position));

        return convertView;
    }
}
