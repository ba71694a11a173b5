/*
 * Wraps one MediaPlayer on the music stream that plays a playlist item from its file path,
 * reporting any failure to the user as a short toast.
 */
package com.zaldador.musicfolderplayer.Helper;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.PowerManager;
import android.widget.Toast;

import com.zaldador.musicfolderplayer.Db.Domain.PlaylistItemDomainDb;
import com.zaldador.musicfolderplayer.R;

import java.io.File;

public class MediaPlayerHelper {
    private Context context;

    public MediaPlayer player;

    public MediaPlayerHelper(Context context) {
        this.context = context;
        this.player = new MediaPlayer();
        this.player.setAudioStreamType(AudioManager.STREAM_MUSIC);
    }

    public void play(PlaylistItemDomainDb playlistItem) {
        try {
            // Reset returns the player to idle so a new data source can be set even while a
            // previous track is loaded or playing.
            this.player.reset();
            this.player.setDataSource(this.context, Uri.fromFile(new File(playlistItem.getPath())));
            this.player.setWakeMode(this.context, PowerManager.PARTIAL_WAKE_LOCK);
            // Synchronous prepare, so start follows only once the file is ready. Any exception in
            // these steps ends in the toast naming the item's title.
            this.player.prepare();
            this.player.start();
        } catch(Exception e) {
            String message = String.format(this.context.getString(R.string.toast_unable_to_play_item), playlistItem.getTitle());

            this.toast(message);
        }
    }

    private void toast(CharSequence message) {
        Toast.makeText(this.context, message, Toast.LENGTH_SHORT).show();
    }
}
