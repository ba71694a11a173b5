/*
 * Runs the app once the way a launcher would and prints its first screen. The package's launch
 * intent selects the activity class, which is built, set up and idled on the main looper. The
 * title, every file-list row tagged as folder or audio, the playlist pane state and the player
 * controls' visibility are then written to standard output. Nothing is asserted, so the run fails
 * only if something throws.
 */
package com.zaldador.musicfolderplayer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as a device would: Robolectric launches the activity that the manifest names for
 * MAIN/LAUNCHER, and what its screen shows is printed. The README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void start() throws Exception {
        // AsyncTasks run inline on the calling thread, so background listing is finished before
        // the screen is read.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // asSubclass throws ClassCastException if the resolved class is not an Activity.
        Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("Title: " + ((TextView) activity.findViewById(R.id.activity_title)).getText());
        ListView files = activity.findViewById(R.id.file_list_fragment).findViewById(R.id.collection);
        for (int i = 0; i < files.getAdapter().getCount(); i++) {
            // Each row view is built straight from the adapter, so rows beyond the visible area
            // are printed too.
            View row = files.getAdapter().getView(i, null, files);
            String icon = row.findViewById(R.id.folder_icon).getVisibility() == View.VISIBLE ? "[folder] " : "[audio]  ";
            System.out.println("  " + icon + ((TextView) row.findViewById(R.id.list_item)).getText());
        }
        boolean noPlaylists = activity.findViewById(R.id.empty_play_list).getVisibility() == View.VISIBLE;
        System.out.println("Playlists: " + (noPlaylists ? ((TextView) activity.findViewById(R.id.empty_play_list)).getText() : "listed"));
        System.out.println("Player controls: " + (activity.findViewById(R.id.music_player_wrapper).getVisibility() == View.VISIBLE ? "shown" : "hidden"));
    }
}
