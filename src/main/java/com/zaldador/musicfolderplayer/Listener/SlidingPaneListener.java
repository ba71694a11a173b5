/*
 * Swaps the shared title bar text as the sliding pane opens and closes, keeping the last file-list
 * title and the last playlist title so each view gets its own back.
 */
package com.zaldador.musicfolderplayer.Listener;

import android.app.Activity;
import android.content.Context;
import android.support.v4.widget.SlidingPaneLayout;
import android.view.View;
import android.widget.TextView;

import com.zaldador.musicfolderplayer.R;

public class SlidingPaneListener implements SlidingPaneLayout.PanelSlideListener {
    private Context context;

    /**
     * Starts true, so the first close saves the file-list title; the guards ignore repeated events
     * for the same state.
     */
    public boolean isOpened = true;
    public String previousFilelistTitle;
    public String previousPlaylistTitle;
    private TextView titleView;

    public SlidingPaneListener(Context context) {
        this.context = context;
        this.titleView = (TextView) ((Activity)context).findViewById(R.id.activity_title);
    }

    @Override
    public void onPanelClosed(View panel) {
        if(this.isOpened) {
            this.previousFilelistTitle = this.titleView.getText().toString();
            // Before any playlist title has been saved, the playlist label resource is shown.
            this.titleView.setText(this.previousPlaylistTitle == null ? this.context.getResources().getString(R.string.playlist) : this.previousPlaylistTitle);
            this.isOpened = false;
        }
    }

    @Override
    public void onPanelOpened(View panel) {
        if(!this.isOpened) {
            this.previousPlaylistTitle = this.titleView.getText().toString();
            this.titleView.setText(this.previousFilelistTitle);
            this.isOpened = true;
        }
    }

    @Override
    public void onPanelSlide(View panel, float slideOffset) {
        System.out.println("Panel sliding");
    }
}
