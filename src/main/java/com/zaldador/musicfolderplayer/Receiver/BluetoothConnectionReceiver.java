package com.zaldador.musicfolderplayer.Receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zaldador.musicfolderplayer.Helper.PauseHelper;

/**
 * Pauses playback when audio becomes noisy, e.g. a bluetooth headset disconnects.
 */
public class BluetoothConnectionReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        new PauseHelper().execute(context);
    }
}
