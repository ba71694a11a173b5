/*
 * Exercises the settings screen against a MainActivity that stays alive behind it. Each switch
 * stores its preference as text and shows a toast. Each switch either changes the main screen at
 * once or sends an update action to the service reported as running. The font size and sort
 * dialogs store the chosen value and restyle or reorder the main file list. A stored font size
 * absent from the dialog's choices survives pressing OK with nothing picked.
 */
package com.zaldador.musicfolderplayer.Activity.Settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import com.zaldador.musicfolderplayer.AbstractAppTest;
import com.zaldador.musicfolderplayer.Activity.MainActivity;
import com.zaldador.musicfolderplayer.Helper.SharedPreferencesHelper;
import com.zaldador.musicfolderplayer.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class IndexSettingsActivityTest extends AbstractAppTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Reads every preference back as text through the same helper the app uses, so values compare
     * as "false" or "20".
     */
    private HashMap<String, String> stored() {
        return new SharedPreferencesHelper(context).read();
    }

    private void choose(String item) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The item must be one of the dialog's entries; otherwise indexOf yields -1 and no entry
        // is picked.
        shadowOf(dialog).clickOnItem(Arrays.asList(shadowOf(dialog).getItems()).indexOf(item));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void eachSettingIsStoredToastedAndAppliedByTheMainScreen() throws Exception {
        // Stored before launch, so the screen opens with shuffle on; resume is expected on and
        // portrait off without any stored value.
        new SharedPreferencesHelper(context).update("shuffle_playlist", true);
        // With BackgroundService reported running, toggling resume and shuffle is expected to send
        // it update actions.
        reportServiceRunning();
        MainActivity main = launch();
        // Draining here discards services started during launch, so the check at the resume and
        // shuffle toggles sees only their two actions.
        startedServices();
        shadowOf(main).clickMenuItem(R.id.action_settings);
        IndexSettingsActivity settings = next(main);
        assertTrue(((Switch) settings.findViewById(R.id.resume_playlist_switch)).isChecked());
        assertTrue(((Switch) settings.findViewById(R.id.shuffle_playlist_switch)).isChecked());
        assertFalse(((Switch) settings.findViewById(R.id.orientation_portrait_switch)).isChecked());
        View screen = settings.findViewById(android.R.id.content);

        tap(screen, "Resume playlist");
        assertEquals("Playlist resume off", ShadowToast.getTextOfLatestToast());
        tap(screen, "Shuffle playlist");
        assertEquals("Shuffle off", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("ACTION_UPDATE_RESUME_PLAYLIST", "ACTION_UPDATE_SHUFFLE_PLAYLIST"), actions(startedServices()));
        ((Switch) settings.findViewById(R.id.display_song_title_switch)).performClick();
        idle();
        assertEquals("Song title hidden", ShadowToast.getTextOfLatestToast());
        // The main activity is still alive behind settings, so hiding the title takes effect there
        // without a relaunch.
        assertEquals(View.GONE, main.findViewById(R.id.song_title).getVisibility());
        tap(screen, "Show progress bar");
        assertEquals(View.GONE, main.findViewById(R.id.seek_bar_wrapper).getVisibility());
        tap(screen, "Portrait orientation");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, main.getRequestedOrientation());
        tap(screen, "Portrait orientation");
        assertEquals("Portrait orientation off", ShadowToast.getTextOfLatestToast());
        // Turning portrait off restores sensor orientation rather than leaving the request unset.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, main.getRequestedOrientation());
        HashMap<String, String> stored = stored();
        assertEquals("false", stored.get("resume_playlist"));
        assertEquals("false", stored.get("shuffle_playlist"));
        assertEquals("false", stored.get("display_song_title"));
        assertEquals("false", stored.get("display_progress_bar"));
        assertEquals("false", stored.get("orientation_portrait"));

        tap(screen, "Font size");
        choose("20");
        assertEquals("Font size 20", ShadowToast.getTextOfLatestToast());
        assertEquals("20", stored().get("font_size"));
        float size = ((TextView) main.findViewById(R.id.song_title)).getTextSize();
        assertEquals(size, ((TextView) row(fileList(main), 0).findViewById(R.id.list_item)).getTextSize(), 0.01);
        // The chosen size is in sp, so the pixel size is 20 times scaledDensity, e.g. 20 px at a
        // scaled density of 1; the song title and the file rows share it.
        assertEquals(20 * context.getResources().getDisplayMetrics().scaledDensity, size, 0.01);

        File music = new File(storage, "Music");
        // Last-modified times of 1,000,000,000 ms and 2,000,000,000 ms make b the newer file.
        audio(music, "a.mp3", 1000).setLastModified(1000000000L);
        audio(music, "b.mp3", 1000).setLastModified(2000000000L);
        // Row 1 is Music, so the main list shows its two files while the sort is changed.
        click(fileList(main), 1);
        tap(screen, "Sort file list by");
        choose("Date");
        assertEquals("File list sorted by date", ShadowToast.getTextOfLatestToast());
        assertEquals("1", stored().get("sort_filelist"));
        // b before a shows a newest-first date order, whereas name order would put a first.
        assertEquals(Arrays.asList("b.mp3", "a.mp3"), rows(fileList(main), R.id.list_item));

        shadowOf(settings).clickMenuItem(android.R.id.home);
        assertTrue(settings.isFinishing());

        // A stored size that the list lacks stays when OK is pressed with none chosen
        new SharedPreferencesHelper(context).update("font_size", 23);
        // A fresh settings activity reads the stored 23, which is not among the choices, so no
        // entry starts out selected.
        settings = Robolectric.buildActivity(IndexSettingsActivity.class).setup().get();
        tap(settings.findViewById(android.R.id.content), "Font size");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("23", stored().get("font_size"));
    }
}
