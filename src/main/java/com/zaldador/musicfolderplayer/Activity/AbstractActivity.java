/*
 * Base activity that reads the stored app preferences into a settings map and applies the
 * portrait-lock setting. Subclasses must call constructor() in onCreate before using context,
 * sharedPreferencesHelper or settings, which are null until then.
 */
package com.zaldador.musicfolderplayer.Activity;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.support.v7.app.AppCompatActivity;

import com.zaldador.musicfolderplayer.Helper.SharedPreferencesHelper;

import java.util.HashMap;

public class AbstractActivity extends AppCompatActivity {

    protected Context context;
    protected SharedPreferencesHelper sharedPreferencesHelper;
    /**
     * Values are strings, so "orientation_portrait" is parsed with Boolean.parseBoolean: a missing
     * or non-"true" value counts as false.
     */
    protected HashMap<String, String> settings;

    public void constructor() {
        context = this;
        // Get the application preferences
        sharedPreferencesHelper = new SharedPreferencesHelper(context);
        // Assign the app preferences
        settings = sharedPreferencesHelper.read();
        // Set orientation
        if (Boolean.parseBoolean(settings.get("orientation_portrait"))) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        else {
            // With the portrait setting off, the user's rotation preference decides the
            // orientation.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        }
    }
}
