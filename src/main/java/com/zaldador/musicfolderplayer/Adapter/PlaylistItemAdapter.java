/*
 * Renders playlist tracks as position, title and duration, each reset to the default color, normal
 * weight and theme background because rows are recycled. Two optional public markers then restyle
 * rows. highlightedPosition is one-based and makes its row bold. lowHighlightedPosition is
 * zero-based; it gives its row the selected_item background and switches every other row to an
 * alternate text color.
 */
package com.zaldador.musicfolderplayer.Adapter;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zaldador.musicfolderplayer.Db.Domain.PlaylistItemDomainDb;
import com.zaldador.musicfolderplayer.R;

import java.util.HashMap;

public class PlaylistItemAdapter extends ArrayAdapter<PlaylistItemDomainDb> {

    /**
     * One-based: a row matches when its index equals highlightedPosition minus one, so 3 marks the
     * third row at index 2.
     */
    public Integer highlightedPosition = null;
    /**
     * Zero-based row index, compared to position directly.
     */
    public Integer lowHighlightedPosition = null;

    private Context context;
    private PlaylistItemDomainDb[] collection;
    private PlaylistItemDomainDb item;
    private int fontSize;

    public PlaylistItemAdapter(Context context, int textViewResourceId, PlaylistItemDomainDb[] collection, HashMap<String, String> settings) {
        super(context, textViewResourceId, collection);
        this.context = context;
        this.collection = collection;
        this.fontSize = Integer.parseInt(settings.get("font_size"));
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {

        // Set view
        if(view == null) {
            LayoutInflater LInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = LInflater.inflate(R.layout.adapter_playlist_item, null);
        }

        // Put data
        this.item = this.collection[position];
        if (this.item != null) {
            view.setTag(this.item.getId());
            TextView positionView = (TextView) view.findViewById(R.id.play_list_item_position);
            TextView titleView = (TextView) view.findViewById(R.id.play_list_item_title);
            TextView durationView = (TextView) view.findViewById(R.id.play_list_item_duration);

            // The shown number comes from the item's own position, not the adapter index.
            positionView.setText(Integer.toString(this.item.getPosition()));
            titleView.setText(this.item.getTitle());
            durationView.setText(this.item.getDuration());
            positionView.setTextSize(this.fontSize);
            titleView.setTextSize(this.fontSize);
            durationView.setTextSize(this.fontSize);

            positionView.setTypeface(null, Typeface.NORMAL);
            titleView.setTypeface(null, Typeface.NORMAL);
            durationView.setTypeface(null, Typeface.NORMAL);
            positionView.setTextColor(ContextCompat.getColor(this.context, R.color.defaultTextColor));
            titleView.setTextColor(ContextCompat.getColor(this.context, R.color.defaultTextColor));
            durationView.setTextColor(ContextCompat.getColor(this.context, R.color.defaultTextColor));

            // Reads the theme's selectable background afresh for each row so that recycled rows
            // lose any selected_item drawable; the TypedArray is recycled right after.
            TypedArray ta = this.context.obtainStyledAttributes(new int[]{android.R.attr.selectableItemBackground});
            Drawable drawableFromTheme = ta.getDrawable(0);
            ta.recycle();
            view.findViewById(R.id.play_list_item_row).setBackground(drawableFromTheme);

            // Set currently playing item bold
            if (this.highlightedPosition != null && position == this.highlightedPosition - 1) {

                // When the low marker points elsewhere, the bold row takes the alternate color
                // instead of the background; if both markers name the same row, that row gets the
                // background.
                if (this.lowHighlightedPosition != null && position != this.lowHighlightedPosition) {
                    positionView.setTextColor(Color.argb(android.R.attr.alpha,0,0,0));
                    titleView.setTextColor(Color.argb(android.R.attr.alpha,0,0,0));
                    durationView.setTextColor(Color.argb(android.R.attr.alpha,0,0,0));
                } else {
                    view.findViewById(R.id.play_list_item_row).setBackgroundResource(R.drawable.selected_item);
                }

                positionView.setTypeface(null, Typeface.BOLD);
                titleView.setTypeface(null, Typeface.BOLD);
                durationView.setTypeface(null, Typeface.BOLD);

            } else if (this.lowHighlightedPosition != null && position == this.lowHighlightedPosition) {
                // Set last selected item selector background
                view.findViewById(R.id.play_list_item_row).setBackgroundResource(R.drawable.selected_item);
            } else if (this.lowHighlightedPosition != null) {
                // Set others items text disabled
                positionView.setTextColor(Color.argb(android.R.attr.alpha,0,0,0));
                titleView.setTextColor(Color.argb(android.R.attr.alpha,0,0,0));
                durationView.setTextColor(Color.argb(android.R.attr.alpha,0,0,0));
            }
        }

        return view;
    }
}
