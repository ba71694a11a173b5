/*
 * Turns telephony call-state callbacks into a pause of playback through PauseHelper, using the
 * Context given at construction, so the pause can run without any activity.
 */
package com.zaldador.musicfolderplayer.Listener;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.zaldador.musicfolderplayer.Helper.PauseHelper;

/**
 * Pauses playback when a call rings or is answered.
 */
public class PhoneCallStateListener extends PhoneStateListener {
    private Context context;

    public PhoneCallStateListener(Context context) {
        this.context = context;
    }

    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
        // Any other state, such as idle when a call ends, is ignored, so nothing here restarts
        // playback.
        if (state == TelephonyManager.CALL_STATE_RINGING || state == TelephonyManager.CALL_STATE_OFFHOOK) {
            new PauseHelper().execute(this.context);
        }
    }
}
