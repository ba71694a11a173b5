package com.zaldador.musicfolderplayer.Receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zaldador.musicfolderplayer.Helper.PauseHelper;

/**
 * Pauses playback when the headset is unplugged (state 0). The sticky broadcast delivered on
 * registration only tells the current state, so it is ignored.
 */
public class HeadsetConnectionReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (!isInitialStickyBroadcast() && intent.getIntExtra("state", -1) == 0) {
            new PauseHelper().execute(context);
        }
    }
}
