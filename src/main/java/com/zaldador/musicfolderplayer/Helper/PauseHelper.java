/*
 * Pauses playback from any context by sending a pause action to the background service,
 * broadcasting a pause event to other listeners and showing a confirmation toast.
 */
package com.zaldador.musicfolderplayer.Helper;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.zaldador.musicfolderplayer.R;
import com.zaldador.musicfolderplayer.Service.BackgroundService;

public class PauseHelper {
    public void execute(Context context) {
        Intent backgroundService = new Intent(context, BackgroundService.class);
        backgroundService.setAction("ACTION_PAUSE");
        context.startService(backgroundService);
        context.sendBroadcast(new Intent("BROADCAST_PAUSE"));
        Toast.makeText(context, context.getResources().getString(R.string.toast_playlist_paused), Toast.LENGTH_SHORT).show();
    }
}
