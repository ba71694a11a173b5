/*
 * Tests the playback service together with the main activity. deliver collects the service intents
 * the activity has started and feeds them to a BackgroundService that is built on first use; it
 * idles the main looper before and after, so broadcasts back to the activity are handled. play
 * advances the clock and then delivers. Test playlists are written to the database as one
 * playlist, Mix, whose files last 10 seconds times their 1-based index. Private fields of the
 * service and of the media session are read by reflection to reach the session callback and its
 * stub.
 */
package com.zaldador.musicfolderplayer.Service;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.session.MediaSession;
import android.net.Uri;
import android.os.Looper;
import android.os.ResultReceiver;
import android.support.v4.media.session.MediaSessionCompat;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zaldador.musicfolderplayer.AbstractAppTest;
import com.zaldador.musicfolderplayer.Activity.MainActivity;
import com.zaldador.musicfolderplayer.Db.Helper.PlaylistHelperDb;
import com.zaldador.musicfolderplayer.Db.Helper.PlaylistItemHelperDb;
import com.zaldador.musicfolderplayer.Helper.SharedPreferencesHelper;
import com.zaldador.musicfolderplayer.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BackgroundServiceTest extends AbstractAppTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Null until the first deliver creates the service from its first intent; then kept for the
     * rest of the test.
     */
    private ServiceController<BackgroundService> service;
    /**
     * Increases across every delivery, so each startCommand gets a new start id.
     */
    private int startId;

    /**
     * Hands the service intents started so far to the service, as the device would, and reports
     * it running from then on.
     */
    private void deliver() {
        idle();
        for (Intent intent : startedServices()) {
            // The first intent both creates the service and is then delivered to it; later intents
            // only reach startCommand.
            if (service == null) {
                service = Robolectric.buildService(BackgroundService.class, intent).create();
                reportServiceRunning();
            }
            service.withIntent(intent).startCommand(0, ++startId);
        }
        idle();
    }

    /**
     * Advances the main looper clock by ms, running timed posts such as progress updates, then
     * delivers any intents raised meanwhile.
     */
    private void play(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        deliver();
    }

    private void click(MainActivity activity, int id) {
        activity.findViewById(id).performClick();
        deliver();
    }

    private String playing(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.song_title)).getText().toString();
    }

    /**
     * Files get durations of (i+1)*10000 ms, so a.mp3 lasts 10 s and b.mp3 20 s;
     * getCollection()[0] is Mix as it is the only playlist each test creates.
     */
    private int playlist(String... names) throws Exception {
        PlaylistHelperDb playlists = new PlaylistHelperDb(context);
        playlists.insertItem("Mix");
        int id = playlists.getCollection()[0].getId();
        ArrayList<File> files = new ArrayList<File>();
        for (int i = 0; i < names.length; i++) {
            files.add(audio(new File(storage, "Music"), names[i], (i + 1) * 10000));
        }
        new PlaylistItemHelperDb(context).insertItemCollection(id, files);
        return id;
    }

    /**
     * Opens the first playlist in the playlist pane, taps the item at position, then delivers so
     * the service starts playing it.
     */
    private MainActivity launchAndPlay(int position) {
        MainActivity activity = launch();
        View pane = activity.findViewById(R.id.play_list_fragment);
        click((ListView) pane.findViewById(R.id.collection), 0);
        click((ListView) pane.findViewById(R.id.play_list_item_collection), position);
        deliver();
        return activity;
    }

    @Test
    public void playlistPlaysFromChosenItemAndControlsFollowThePlayer() throws Exception {
        playlist("a.mp3", "b.mp3", "c.mp3");
        MainActivity activity = launchAndPlay(1);
        // Opening Music lets the file list bold the playing file as well: its row 1 is b.mp3.
        click(fileList(activity), 1);

        assertEquals(View.VISIBLE, activity.findViewById(R.id.music_player_wrapper).getVisibility());
        assertEquals("b.mp3", playing(activity));
        // b.mp3 lasts 20000 ms, shown as 0:20; the seek bar's maximum is that duration in ms.
        assertEquals("0:20", ((TextView) activity.findViewById(R.id.song_duration_end)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause_button).getVisibility());
        ListView items = activity.findViewById(R.id.play_list_item_collection);
        assertEquals(Typeface.BOLD, ((TextView) row(items, 1).findViewById(R.id.play_list_item_title)).getTypeface().getStyle());
        assertEquals(Typeface.BOLD, ((TextView) row(fileList(activity), 1).findViewById(R.id.list_item)).getTypeface().getStyle());

        play(1500);
        SeekBar seekBar = activity.findViewById(R.id.seekBar);
        assertEquals(20000, seekBar.getMax());
        assertEquals("0:01", ((TextView) activity.findViewById(R.id.song_progress)).getText().toString());
        click(activity, R.id.pause_button);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play_button).getVisibility());
        // One 200 ms step lets the last progress update land; over the next 3000 ms the bar must
        // not move.
        play(200);
        int paused = seekBar.getProgress();
        play(3000);
        assertEquals(paused, seekBar.getProgress());
        click(activity, R.id.play_button);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause_button).getVisibility());
        play(3000);
        // After resuming, 3000 ms must advance the bar by more than 2800, leaving room for update
        // timing.
        assertTrue(seekBar.getProgress() > paused + 2800);

        // Moving the bar to 15000 and releasing it seeks; of b.mp3's 20000 ms, the next 5000
        // finish it and c.mp3 starts.
        seekBar.setProgress(15000);
        activity.onStartTrackingTouch(seekBar);
        activity.onStopTrackingTouch(seekBar);
        deliver();
        play(300);
        assertTrue(seekBar.getProgress() >= 15000);
        play(5000);
        assertEquals("c.mp3", playing(activity));

        // Next after the last item wraps to a.mp3, and previous from a.mp3 wraps back to c.mp3.
        click(activity, R.id.next_button);
        assertEquals("a.mp3", playing(activity));
        click(activity, R.id.previous_button);
        assertEquals("c.mp3", playing(activity));
        click(activity, R.id.previous_button);
        assertEquals("b.mp3", playing(activity));
        // Nine seconds into b.mp3, previous keeps b.mp3 rather than moving to a.mp3.
        play(9000);
        click(activity, R.id.previous_button);
        assertEquals("b.mp3", playing(activity));

        // One progress update each 100 ms, however many items have played
        shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
        play(1000);
        long updates = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream().filter(intent -> "BROADCAST_UPDATE_PROGRESS".equals(intent.getAction())).count();
        // At one update per 100 ms, 1000 ms gives 10; 11 allows one more at the edge of the
        // interval.
        assertTrue(updates <= 11);
    }

    @Test
    public void endOfPlaylistStopsUnlessResumeIsOnAndShuffleFollowsAShuffledOrder() throws Exception {
        new SharedPreferencesHelper(context).update("resume_playlist", false);
        playlist("a.mp3", "b.mp3", "c.mp3", "d.mp3", "e.mp3", "f.mp3", "g.mp3", "h.mp3", "i.mp3", "j.mp3");
        // Item 9 is j.mp3, which lasts 100000 ms; 100100 ms carries play past its end.
        MainActivity activity = launchAndPlay(9);
        play(100100);
        assertEquals("a.mp3", playing(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play_button).getVisibility());
        // With resume off, playback stops at the end back on a.mp3, and the bar then holds still.
        int stopped = ((SeekBar) activity.findViewById(R.id.seekBar)).getProgress();
        play(2000);
        assertEquals(stopped, ((SeekBar) activity.findViewById(R.id.seekBar)).getProgress());

        new SharedPreferencesHelper(context).update("resume_playlist", true);
        // The preference is written first and then announced; deliver passes any intents this
        // causes to the service.
        context.sendBroadcast(new Intent("BROADCAST_UPDATE_PLAYLIST_RESUME"));
        deliver();
        // Previous from a.mp3 wraps to j.mp3, whose end now moves on to a.mp3 and keeps playing.
        click(activity, R.id.previous_button);
        play(100100);
        assertEquals("a.mp3", playing(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause_button).getVisibility());

        new SharedPreferencesHelper(context).update("shuffle_playlist", true);
        context.sendBroadcast(new Intent("BROADCAST_UPDATE_PLAYLIST_SHUFFLE"));
        deliver();
        // Under shuffle, ten next presses from item 0 must visit all ten files once each, and not
        // in the plain sequence order.
        click((ListView) activity.findViewById(R.id.play_list_item_collection), 0);
        deliver();
        List<String> order = new ArrayList<String>();
        for (int i = 0; i < 10; i++) {
            click(activity, R.id.next_button);
            order.add(playing(activity));
        }
        List<String> sorted = new ArrayList<String>(order);
        Collections.sort(sorted);
        assertEquals(List.of("a.mp3", "b.mp3", "c.mp3", "d.mp3", "e.mp3", "f.mp3", "g.mp3", "h.mp3", "i.mp3", "j.mp3"), sorted);
        assertNotEquals(List.of("b.mp3", "c.mp3", "d.mp3", "e.mp3", "f.mp3", "g.mp3", "h.mp3", "i.mp3", "j.mp3", "a.mp3"), order);

        // A file added to the playing playlist reaches the player, still shuffled, with no new play
        audio(new File(storage, "Music"), "k.mp3", 1000);
        // Music now holds a.mp3 to k.mp3 and no folders, so k.mp3 is row 10; picker row 0 is Mix.
        click(fileList(activity), 1);
        contextMenu(activity, fragment(activity, "pane1"), fileList(activity), 10, R.id.action_menu_add_to_playlist);
        click((ListView) latestDialog().findViewById(R.id.playlist_collection), 0);
        waitFor(() -> "k.mp3 added to Mix".equals(ShadowToast.getTextOfLatestToast()));
        deliver();
        order.clear();
        // Eleven presses now cover all eleven files, so the added file joined the shuffled order
        // without a new play from the activity.
        for (int i = 0; i < 11; i++) {
            click(activity, R.id.next_button);
            order.add(playing(activity));
        }
        Collections.sort(order);
        assertEquals(List.of("a.mp3", "b.mp3", "c.mp3", "d.mp3", "e.mp3", "f.mp3", "g.mp3", "h.mp3", "i.mp3", "j.mp3", "k.mp3"), order);
    }

    @Test
    public void notificationActsAndCloseFinishesTheAppWhileANewActivityGetsTheStatus() throws Exception {
        playlist("a.mp3", "b.mp3", "c.mp3");
        launchAndPlay(0);
        // The playing activity is destroyed; a new launch must get its status from the same
        // running service.
        controller.pause().stop().destroy();
        MainActivity activity = launch();
        deliver();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.music_player_wrapper).getVisibility());
        assertEquals("a.mp3", playing(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause_button).getVisibility());

        // The foreground notification's RemoteViews are inflated into a FrameLayout so its buttons
        // can be clicked like views; each click is followed by deliver so the intents it raises
        // reach the service.
        View notification = shadowOf(service.get()).getLastForegroundNotification().contentView.apply(context, new FrameLayout(context));
        assertEquals("a.mp3", ((TextView) notification.findViewById(R.id.song_title)).getText().toString());
        notification.findViewById(R.id.next_button).performClick();
        deliver();
        assertEquals("b.mp3", playing(activity));
        notification.findViewById(R.id.pause_button).performClick();
        deliver();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play_button).getVisibility());
        notification.findViewById(R.id.play_button).performClick();
        deliver();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause_button).getVisibility());
        notification.findViewById(R.id.previous_button).performClick();
        deliver();
        assertEquals("a.mp3", playing(activity));
        notification.findViewById(R.id.close_button).performClick();
        deliver();
        // Close both finishes the activity and makes the service stop itself.
        assertTrue(activity.isFinishing());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());

        // Once destroyed, the service's media session is released and no call pauses anything
        MediaSessionCompat session = (MediaSessionCompat) field(service.get(), "mediaSessionCompat");
        service.destroy();
        ShadowToast.reset();
        // A ringing call pauses playback with a toast in the headset test; after destroy it must
        // show none.
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_RINGING);
        idle();
        assertEquals(0, ShadowToast.shownToastCount());
        assertNull(field(session.getMediaSession(), "mCallback"));
    }

    @Test
    public void fileThatCannotBePlayedIsNamedInAToast() throws Exception {
        int id = playlist("a.mp3");
        File broken = new File(new File(storage, "Music"), "broken.mp3");
        broken.createNewFile();
        // The empty broken.mp3 is given 1000 ms of duration metadata so it can be added as an
        // item; playing it still fails.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(context, Uri.fromFile(broken)), MediaMetadataRetriever.METADATA_KEY_DURATION, "1000");
        new PlaylistItemHelperDb(context).insertItem(id, broken);
        MainActivity activity = launchAndPlay(0);
        // Next from a.mp3 moves to broken.mp3, the second item.
        click(activity, R.id.next_button);
        assertEquals("Unable to play broken.mp3", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void folderWhoseFirstFileCannotBeReadPlaysNothingAndTheServiceKeepsRunning() throws Exception {
        File broken = folder(new File(storage, "Music"), "broken");
        new File(broken, "bad.mp3").createNewFile();
        audio(broken, "fine.mp3", 1000);
        MainActivity activity = launch();
        click(fileList(activity), 1);
        click(fileList(activity), 0);
        // Row 1 opens Music and row 0 the broken folder, then row 1 taps fine.mp3; building the
        // folder's playlist stops at bad.mp3, which is named in a toast.
        click(fileList(activity), 1);
        deliver();
        assertEquals("Unable to get bad.mp3", ShadowToast.getTextOfLatestToast());
        click(activity, R.id.next_button);

        controller.pause().stop().destroy();
        activity = launch();
        deliver();
        // A new activity shows no player controls, yet the service has not stopped itself.
        assertEquals(View.GONE, activity.findViewById(R.id.music_player_wrapper).getVisibility());
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void headsetNoisyAudioAndCallsPauseAndTheMediaSessionControlsPlayback() throws Exception {
        playlist("a.mp3", "b.mp3", "c.mp3");
        MainActivity activity = launchAndPlay(0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause_button).getVisibility());

        // A headset unplug with state 0, a becoming-noisy broadcast and a ringing call; after
        // each, the toast must read Paused, and play is tapped to resume before the next.
        Runnable[] interruptions = {
            () -> context.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0)),
            () -> context.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY)),
            () -> shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_RINGING)
        };
        for (Runnable interruption : interruptions) {
            ShadowToast.reset();
            interruption.run();
            deliver();
            assertEquals("Paused", ShadowToast.getTextOfLatestToast());
            assertPaused(activity);
            click(activity, R.id.play_button);
        }

        MediaSessionCompat session = (MediaSessionCompat) field(service.get(), "mediaSessionCompat");
        // The compat session's MediaSession holds a wrapper in mCallback whose own mCallback is
        // the framework callback, so calls on it act as system requests.
        MediaSession.Callback callback = (MediaSession.Callback) field(field(session.getMediaSession(), "mCallback"), "mCallback");
        callback.onPause();
        assertPaused(activity);
        callback.onMediaButtonEvent(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY)));
        deliver();
        // Resuming through a media play key requests full audio focus, AUDIOFOCUS_GAIN.
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, shadowOf((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().durationHint);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause_button).getVisibility());
        // The headset hook toggles playback: the first press pauses and the second resumes.
        headsetButton(session);
        play(1000);
        assertPaused(activity);
        headsetButton(session);
        play(1000);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause_button).getVisibility());
        callback.onSkipToNext();
        deliver();
        assertEquals("b.mp3", playing(activity));
        callback.onSkipToPrevious();
        deliver();
        assertEquals("a.mp3", playing(activity));
        // onStop leaves the player paused.
        callback.onStop();
        assertPaused(activity);
    }

    /**
     * Delivers, checks that the play button shows, lets 200 ms settle, then requires the bar to
     * hold still over 1000 ms.
     */
    private void assertPaused(MainActivity activity) {
        deliver();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play_button).getVisibility());
        play(200);
        int progress = ((SeekBar) activity.findViewById(R.id.seekBar)).getProgress();
        play(1000);
        assertEquals(progress, ((SeekBar) activity.findViewById(R.id.seekBar)).getProgress());
    }

    /**
     * The system hands the press of the headset's one button to the active session.
     */
    private static void headsetButton(MediaSessionCompat session) throws Exception {
        // mCbStub is the MediaSession's binder stub; onMediaButton is invoked on it with package
        // android and a KEYCODE_HEADSETHOOK down event.
        Object stub = field(session.getMediaSession(), "mCbStub");
        java.lang.reflect.Method onMediaButton = stub.getClass().getMethod("onMediaButton", String.class, int.class, int.class, Intent.class, int.class, ResultReceiver.class);
        onMediaButton.setAccessible(true);
        onMediaButton.invoke(stub, "android", 0, 0, new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK)), 0, null);
    }

    /**
     * Looks only at fields declared on the object's runtime class, so a field inherited from a
     * superclass raises NoSuchFieldException.
     */
    private static Object field(Object owner, String name) throws Exception {
        java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
