/*
 * Gives the Robolectric tests a shared base that drives the real app. Each test starts with a
 * Music folder under external storage. Audio files are created whose durations the metadata
 * retriever and media player shadows report. Helpers launch activities, press list rows, menus,
 * dialog buttons and labelled views, and read back the text the views show. AsyncTask work runs
 * inline, and each action helper idles the main looper before returning, so the next assertion
 * sees settled UI.
 */
package com.zaldador.musicfolderplayer;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.zaldador.musicfolderplayer.Activity.MainActivity;
import com.zaldador.musicfolderplayer.Service.BackgroundService;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app under Robolectric as a device would, on folders and audio files made in external
 * storage, with durations given to the media shadows as a decoder would give them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AbstractAppTest {

    /**
     * External storage root set in setUpStorage; every folder and audio file a test makes lives
     * under it.
     */
    protected File storage;
    /**
     * Set by launch and left null until then, so a test can keep driving the MainActivity
     * lifecycle afterwards.
     */
    protected ActivityController<MainActivity> controller;

    @Before
    public void setUpStorage() {
        // Running AsyncTasks synchronously on the calling thread makes their work and results
        // finish inside the action that started them, instead of after the assertions that follow.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        storage = Environment.getExternalStorageDirectory();
        // mkdirs creates missing parents and only returns false when the folder already exists, so
        // a repeated setup does not fail.
        new File(storage, Environment.DIRECTORY_MUSIC).mkdirs();
    }

    protected File folder(File parent, String name) {
        File folder = new File(parent, name);
        folder.mkdirs();
        return folder;
    }

    /**
     * An audio file that the decoder reads and the player plays for durationMs.
     */
    protected File audio(File folder, String name, int durationMs) throws IOException {
        // createNewFile gives an empty file; the app gets its duration from the shadows registered
        // below, not from the file's bytes.
        File file = new File(folder, name);
        file.createNewFile();
        // Both shadows look data up by data source, so the app sees these values only when it
        // opens the file through an equal source built from the same file Uri.
        DataSource source = DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.fromFile(file));
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(durationMs));
        // MediaInfo takes a duration and a preparation delay; a delay of 0 makes prepare complete
        // at once.
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        return file;
    }

    /**
     * Launched from the launcher by a touch, so in touch mode as on a device.
     */
    protected MainActivity launch() {
        // Touch mode is set before the activity is built, so its window starts in touch mode.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        // setup carries the activity through create, start, postCreate, resume and visible in one
        // call.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Flushes work posted to the main thread during startup before the activity is handed to
        // the test.
        idle();
        return controller.get();
    }

    /**
     * The device reports BackgroundService among the running services from now on.
     */
    protected void reportServiceRunning() {
        // Only the component name is filled in, so the app sees the service as running although no
        // service instance was started.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(RuntimeEnvironment.getApplication(), BackgroundService.class);
        ActivityManager manager = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        // setServices replaces the whole list, so BackgroundService is the only running service
        // reported.
        shadowOf(manager).setServices(Collections.singletonList(running));
    }

    protected void idle() {
        // Runs every main-looper task that is due now; tasks posted with a delay stay queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits for the app's worker threads, running what they post to the main thread.
     */
    protected void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls at most 500 times with 10 ms sleeps, about 5 s in all, idling between polls so
        // callbacks that workers post to the main thread can run; the final assert fails the test
        // if the condition never held.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    protected Fragment fragment(Activity activity, String tag) {
        // The activity must be a FragmentActivity, or the cast throws; the result is null when no
        // fragment has that tag.
        return ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag(tag);
    }

    protected ListView fileList(Activity activity) {
        return activity.findViewById(R.id.file_list_fragment).findViewById(R.id.collection);
    }

    protected String title(Activity activity) {
        return ((TextView) activity.findViewById(R.id.activity_title)).getText().toString();
    }

    protected View row(ListView list, int position) {
        // Asks the adapter for a fresh view with nothing to recycle, so the text read back is what
        // the adapter gives for that position now, not the view on screen.
        return list.getAdapter().getView(position, null, list);
    }

    protected String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    protected List<String> rows(ListView list, int id) {
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(text(row(list, i), id));
        }
        return rows;
    }

    protected void click(ListView list, int position) {
        // The row view, its position and an id equal to the position are passed, as a real tap on
        // that row would deliver them.
        list.performItemClick(row(list, position), position, position);
        idle();
    }

    /**
     * Long press on a row of a list that a fragment registered for its context menu.
     */
    protected ContextMenu contextMenu(Fragment fragment, ListView list, int position) {
        // The fragment's own onCreateContextMenu fills the menu, with the row and its position as
        // menu info, as a long press would.
        ContextMenu menu = new ContextMenuBuilder(list.getContext());
        fragment.onCreateContextMenu(menu, list, new AdapterView.AdapterContextMenuInfo(row(list, position), position, position));
        return menu;
    }

    protected void contextMenu(Activity activity, Fragment fragment, ListView list, int position, int itemId) {
        // findItem returns null when the fragment did not add itemId; onMenuItemSelected with
        // FEATURE_CONTEXT_MENU routes the item to context-item handling, which reaches the
        // fragment.
        activity.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, contextMenu(fragment, list, position).findItem(itemId));
        idle();
    }

    /**
     * The activity that the given one started last, started in its turn.
     */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T next(Activity from) throws ClassNotFoundException {
        // getNextStartedActivity removes the intent it returns, so calling again yields the
        // activity started after it; the intent must name an explicit component.
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Built with the same intent, so the new activity reads the extras that were sent.
        T activity = Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
        idle();
        return activity;
    }

    /**
     * A tap on the text shown, handled by the nearest view that takes clicks.
     */
    protected void tap(View root, String text) {
        // find returns null when no TextView shows exactly this text, and the isClickable call
        // below would then fail.
        View view = find(root, text);
        // Climbs from the label to its first clickable ancestor, e.g. a settings row whose text
        // view itself does not take clicks.
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        view.performClick();
        idle();
    }

    private View find(View view, String text) {
        // Whole-text, case-sensitive match, searched depth first, so the first match in child
        // order wins.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    protected Dialog latestDialog() {
        // The most recently shown dialog anywhere in the app, not only one owned by a given
        // activity.
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Types into the text field of the latest dialog and presses its OK.
     */
    protected void answer(String text) {
        Dialog dialog = latestDialog();
        // The first EditText found depth first receives the text; button1 is the id of an
        // AlertDialog's positive button.
        editText(dialog.getWindow().getDecorView()).setText(text);
        dialog.findViewById(android.R.id.button1).performClick();
        idle();
    }

    private EditText editText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = editText(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * The service intents started since the last call.
     */
    protected List<Intent> startedServices() {
        List<Intent> intents = new ArrayList<Intent>();
        Intent intent;
        // Each intent is removed as it is read, so a later call returns only services started
        // after this one.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            intents.add(intent);
        }
        return intents;
    }

    /**
     * Keeps the order the services were started in; an intent with no action adds null.
     */
    protected List<String> actions(List<Intent> intents) {
        List<String> actions = new ArrayList<String>();
        for (Intent intent : intents) {
            actions.add(intent.getAction());
        }
        return actions;
    }
}
