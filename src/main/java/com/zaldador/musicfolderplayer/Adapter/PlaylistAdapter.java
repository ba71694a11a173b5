/*
 * Renders playlist names in the font_size text size, tagging each row with its playlist id and
 * bolding the one whose id equals highlightedId.
 */
package com.zaldador.musicfolderplayer.Adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zaldador.musicfolderplayer.Db.Domain.PlaylistDomainDb;
import com.zaldador.musicfolderplayer.R;

import java.util.HashMap;

public class PlaylistAdapter extends ArrayAdapter<PlaylistDomainDb> {

    /**
     * Public and read on every getView; null leaves every row in normal weight.
     */
    public Integer highlightedId = null;
    private PlaylistDomainDb[] collection;
    private PlaylistDomainDb item;
    private int fontSize;

    public PlaylistAdapter(
            Context context,
            int textViewResourceId,
            PlaylistDomainDb[] collection,
            HashMap<String, String> settings,
            Integer highlightedId)
    {
        super(context, textViewResourceId, collection);
        this.collection = collection;
        this.highlightedId = highlightedId;
        this.fontSize = Integer.parseInt(settings.get("font_size"));
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {

        // Set view
        if(view == null) {
            LayoutInflater LInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = LInflater.inflate(R.layout.adapter_playlist, null);
        }

        // Put data
        this.item = this.collection[position];
        if (this.item != null) {
            // The id tag lets code holding only the row view recover the playlist id.
            view.setTag(this.item.getId());
            TextView element =(TextView) view.findViewById(R.id.play_list_item);
            element.setText(this.item.getTitle());
            element.setTextSize(this.fontSize);
            // Reset to normal first because a recycled row may still be bold from an earlier
            // highlight.
            element.setTypeface(null, Typeface.NORMAL);

            // Set currently clicked item bold
            if (this.highlightedId != null && this.item.getId() == this.highlightedId) {
                element.setTypeface(null, Typeface.BOLD);
            }
        }

        return view;
    }
}
