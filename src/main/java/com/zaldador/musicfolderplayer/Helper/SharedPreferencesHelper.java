/*
 * Reads and writes the app's settings in a private preferences file. read returns every setting as
 * a string keyed by name, using the defaults below for keys never saved, and the update overloads
 * write one boolean or int value at a time.
 */
package com.zaldador.musicfolderplayer.Helper;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;

public class SharedPreferencesHelper {
    private static final boolean DEFAULT_RESUME_PLAYLIST = true;
    private static final boolean DEFAULT_SHUFFLE_PLAYLIST = false;
    private static final boolean DEFAULT_DISPLAY_SONG_TITLE = true;
    private static final boolean DEFAULT_DISPLAY_PROGRESS_BAR = true;
    private static final boolean DEFAULT_ORIENTATION_PORTRAIT = false;
    private static final int DEFAULT_FONT_SIZE = 13;
    /**
     * Equals SORT_BY_NAME, so file lists sort by name until changed.
     */
    private static final int DEFAULT_SORT_FILELIST = 0;

    public static final int SORT_BY_NAME = 0;
    public static final int SORT_BY_DATE = 1;

    /**
     * Choices offered for the font size; stored as an int under "font_size", 13 by default.
     */
    public static final CharSequence[] FONT_SIZE = {"9", "10", "11", "12", "13", "14", "15", "16", "17", "18", "19", "20", "21", "22"};

    private SharedPreferences preferences;
    /**
     * One editor is created in the constructor and reused by every update call.
     */
    private SharedPreferences.Editor editor;

    public SharedPreferencesHelper(Context context) {
        this.preferences = context.getSharedPreferences("SharedPreferences", Context.MODE_PRIVATE);
        this.editor = this.preferences.edit();
    }

    public HashMap<String, String> read() {
        HashMap<String, String> settings = new HashMap<String, String>();

        // All values become strings, such as "true" or "13", so callers parse them back, as the
        // folder listing does with Integer.parseInt on "sort_filelist".
        settings.put("resume_playlist", String.valueOf(this.preferences.getBoolean("resume_playlist", DEFAULT_RESUME_PLAYLIST)));
        settings.put("shuffle_playlist", String.valueOf(this.preferences.getBoolean("shuffle_playlist", DEFAULT_SHUFFLE_PLAYLIST)));
        settings.put("display_song_title", String.valueOf(this.preferences.getBoolean("display_song_title", DEFAULT_DISPLAY_SONG_TITLE)));
        settings.put("display_progress_bar", String.valueOf(this.preferences.getBoolean("display_progress_bar", DEFAULT_DISPLAY_PROGRESS_BAR)));
        settings.put("orientation_portrait", String.valueOf(this.preferences.getBoolean("orientation_portrait", DEFAULT_ORIENTATION_PORTRAIT)));
        settings.put("font_size", String.valueOf(this.preferences.getInt("font_size", DEFAULT_FONT_SIZE)));
        settings.put("sort_filelist", String.valueOf(this.preferences.getInt("sort_filelist", DEFAULT_SORT_FILELIST)));

        return settings;
    }

    public void update(String key, boolean value) {
        try
        {
            this.editor.putBoolean(key, value);
            // commit writes synchronously, and any exception is rethrown unchecked.
            this.editor.commit();
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    public void update(String key, int value) {
        try
        {
            this.editor.putInt(key, value);
            this.editor.commit();
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }
}
