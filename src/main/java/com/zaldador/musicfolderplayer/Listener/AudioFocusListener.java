/*
 * Receives audio focus changes and takes no action for any of them.
 */
package com.zaldador.musicfolderplayer.Listener;

import android.media.AudioManager;

public class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
    // Audio focus changes are currently ignored
    public void onAudioFocusChange(int focus) {
        switch(focus) {
            default:
                break;
        }
    }
}
