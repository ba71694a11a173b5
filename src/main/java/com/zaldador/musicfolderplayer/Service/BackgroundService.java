/*
 * Plays a playlist in the background as a started and bound Android service, and keeps an ongoing
 * notification in step with playback. Commands come in three ways: start-command actions,
 * broadcasts from the notification buttons caught by receivers registered in onCreate, and
 * media-session callbacks from headset buttons. All three lead into play, pause, resume, playNext
 * and playPrevious. Those share the item array, a 1-based play position and an optional shuffle
 * order, which getItemByPosition turns into an item. Results go back to the UI as broadcasts, with
 * progress sent every 100 ms. The media session and the call listener are created by the first
 * start command, and play, pause and resume use that session.
 */
package com.zaldador.musicfolderplayer.Service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.media.session.MediaButtonReceiver;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.RemoteViews;

import com.zaldador.musicfolderplayer.Activity.MainActivity;
import com.zaldador.musicfolderplayer.Db.Domain.PlaylistItemDomainDb;
import com.zaldador.musicfolderplayer.Helper.MediaPlayerHelper;
import com.zaldador.musicfolderplayer.Helper.SharedPreferencesHelper;
import com.zaldador.musicfolderplayer.Listener.AudioFocusListener;
import com.zaldador.musicfolderplayer.Listener.PhoneCallStateListener;
import com.zaldador.musicfolderplayer.R;
import com.zaldador.musicfolderplayer.Receiver.BluetoothConnectionReceiver;
import com.zaldador.musicfolderplayer.Receiver.HeadsetConnectionReceiver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class BackgroundService extends Service {



    /**
     * One id serves startForeground, every notify and the final cancel, so each update replaces
     * the same notification.
     */
    private static int NOTIFICATION = 1;
    /**
     * The no-argument Handler binds to the looper of the thread that creates the service, so the
     * progress task runs there.
     */
    private Handler mHandler = new Handler();

    /**
     * Stays null until ACTION_UPDATE_PLAYLIST_ITEM_COLLECTION. Each item carries its own 1-based
     * position, which getItemByPosition matches against.
     */
    private PlaylistItemDomainDb[] playlistItemCollection = null;
    /**
     * 1-based position in play order, not the item's own position when shuffled. playNext and
     * playPrevious may push it out of range until getItemByPosition wraps it back.
     */
    private int                    itemPositionInPlaylist;
    /**
     * String values from shared preferences. Flags are read with Boolean.parseBoolean, so a
     * missing key counts as false.
     */
    public  HashMap<String,String> settings;

    private AudioManager           audioManager;
    private AudioFocusListener     audioFocusListener = new AudioFocusListener();
    private PhoneCallStateListener phoneCallStateListener;
    private MediaSessionCompat mediaSessionCompat;

    /**
     * Null means the play order equals the item positions. Otherwise entry i-1 holds the item
     * position played at play position i, a permutation of 1..length.
     */
    private List<Integer> playlistItemShuffleOrder;

    /**
     * Built once in showNotification and changed in place. The same notification object is
     * re-posted after each change so the new views show.
     */
    private RemoteViews      remoteView;
    private Notification     notification;
    private NotificationManager notificationManager;

    private final MediaPlayerHelper mediaPlayer = new MediaPlayerHelper(this);


    /**
     * Fired by the notification buttons, whose pending intents carry the action strings registered
     * in onCreate.
     */
    BroadcastReceiver playNextReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            playNext();
        }
    };

    BroadcastReceiver playPreviousReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            playPrevious();
        }
    };

    /**
     * pause() itself sends no broadcast, so this path tells the UI separately.
     */
    BroadcastReceiver pauseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            pause();
            sendBroadcast(new Intent("BROADCAST_PAUSE"));
        }
    };

    BroadcastReceiver resumeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            resume();
        }
    };

    /**
     * The UI is told to close first; stopSelf then leads to onDestroy, which undoes the setup.
     */
    BroadcastReceiver closeAppReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            sendBroadcast(new Intent("BROADCAST_CLOSE_APP"));
            stopSelf();
        }
    };

    BroadcastReceiver actionHeadsetReceiver = new HeadsetConnectionReceiver();

    BroadcastReceiver actionBluetoothReceiver = new BluetoothConnectionReceiver();



    /**
     * Hands same-process bound clients the running service instance.
     */
    public class LocalBinder extends Binder {
        BackgroundService getService() {
            return BackgroundService.this;
        }
    }



    @Override
    public void onCreate() {

        // Every receiver registered here is unregistered in onDestroy; a receiver missing from
        // either list would break that pairing.
        registerReceiver(playNextReceiver, new IntentFilter("intent.PLAY_NEXT"));
        registerReceiver(playPreviousReceiver, new IntentFilter("intent.PLAY_PREVIOUS"));
        registerReceiver(pauseReceiver, new IntentFilter("intent.PAUSE"));
        registerReceiver(resumeReceiver, new IntentFilter("intent.RESUME"));
        registerReceiver(closeAppReceiver, new IntentFilter("intent.CLOSE_APP"));
        registerReceiver(actionHeadsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
        registerReceiver(actionBluetoothReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));

        // Needed before showNotification, which posts through it.
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        mediaPlayer.player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer _mediaPlayer) {
                // The completion of one item moves on to the next play position.
                itemPositionInPlaylist++;
                // Keeps the raw value, because play() makes getItemByPosition overwrite the
                // position with the wrapped one. With 5 items, when item 5 ends the position
                // becomes 6 and aux is 6. play() wraps it to 1, and since 6 > 5 playback pauses
                // unless resume_playlist is set.
                int auxItemPositionInPlaylist = itemPositionInPlaylist;

                play();

                // Stop after the last item unless the playlist should start over
                if (
                    auxItemPositionInPlaylist > playlistItemCollection.length
                    && !Boolean.parseBoolean(settings.get("resume_playlist"))
                ) {
                    pause();
                    sendBroadcast(new Intent("BROADCAST_PAUSE"));
                }
            }
        });

        settings = new SharedPreferencesHelper(this).read();

        // Also makes the service a foreground service through startForeground.
        showNotification();
    }



    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Both setters check for null first, so only the first start command sets up the call
        // listener and media session.
        setPhoneCallStateListener();
        setHeadsetButtonsListener();

        // An action not listed here does nothing.
        switch(intent.getAction()) {
            case "ACTION_PAUSE":
                pause();
                break;

            case "ACTION_RESUME":
                resume();
                break;

            case "ACTION_PROGRESS_START":
                Bundle positionBundle = intent.getExtras();
                // The progress loop is removed before seeking and restarted after 100 ms, so only
                // one chain of updates runs. The progress extra is in milliseconds, as seekTo
                // expects.
                mHandler.removeCallbacks(mUpdateTimeTask);
                mediaPlayer.player.seekTo(positionBundle.getInt("progress"));
                mHandler.postDelayed(mUpdateTimeTask, 100);
                break;

            case "ACTION_PROGRESS_STOP":
                // Progress broadcasts stop until the next ACTION_PROGRESS_START or play().
                mHandler.removeCallbacks(mUpdateTimeTask);
                break;

            case "ACTION_NEXT":
                playNext();
                break;

            case "ACTION_PREVIOUS":
                playPrevious();
                break;

            case "ACTION_PLAY":
                // Clearing the order makes this first item play at its own position. The new
                // shuffle order only takes effect from the next item on.
                playlistItemShuffleOrder = null;
                play();
                if (Boolean.parseBoolean(settings.get("shuffle_playlist"))) {
                    setPlaylistItemShuffleOrder();
                }
                break;

            // Only stores the position. Nothing plays until a later action uses it.
            case "ACTION_UPDATE_ITEM_POSITION_IN_PLAYLIST":
                Bundle positionInPlayListBundle = intent.getExtras();
                itemPositionInPlaylist = positionInPlayListBundle.getInt("itemPosition");
                break;

            case "ACTION_UPDATE_PLAYLIST_ITEM_COLLECTION":
                Bundle playlistItemCollectionBundle = intent.getExtras();
                // Replaces the collection. The shuffle order is rebuilt here only when its length
                // no longer fits, and otherwise on ACTION_PLAY or ACTION_UPDATE_SHUFFLE_PLAYLIST.
                playlistItemCollection = (PlaylistItemDomainDb[])playlistItemCollectionBundle.get("playlistItemCollection");
                // With an order built for 5 items and a new collection of 7, the order is rebuilt
                // so that every play position 1..7 has an entry.
                if (playlistItemShuffleOrder != null && playlistItemShuffleOrder.size() != playlistItemCollection.length) {
                    setPlaylistItemShuffleOrder();
                }
                break;

            // Re-reads all settings. resume_playlist is checked each time an item completes, so
            // the new value applies at once.
            case "ACTION_UPDATE_RESUME_PLAYLIST":
                settings = new SharedPreferencesHelper(this).read();
                break;

            case "ACTION_UPDATE_SHUFFLE_PLAYLIST":
                settings = new SharedPreferencesHelper(this).read();
                // Turning shuffle off keeps the old order, but getItemByPosition checks the flag
                // before using it.
                if (Boolean.parseBoolean(settings.get("shuffle_playlist")) && playlistItemCollection != null) {
                    setPlaylistItemShuffleOrder();
                }
                break;

            case "ACTION_CHECK_STATUS_ON_START":
                // Resends the current state to a UI that has just started, but only when there are
                // items. getItemByPosition also wraps the stored position.
                if (playlistItemCollection != null && playlistItemCollection.length > 0) {
                    sendBroadcast(
                        new Intent("BROADCAST_PLAY")
                            .putExtra("itemDuration", mediaPlayer.player.getDuration())
                            .putExtra("playlistItemCollection", playlistItemCollection)
                            .putExtra("isPlaying", mediaPlayer.player.isPlaying())
                            .putExtra("item", getItemByPosition(itemPositionInPlaylist))
                    );
                }
                break;
        }

        // The system will not recreate the service by itself after killing it.
        return START_NOT_STICKY;
    }



    @Override
    public void onDestroy() {

        // The progress task reads the player, so it is removed before the player is released.
        mHandler.removeCallbacks(mUpdateTimeTask);
        mediaPlayer.player.stop();
        mediaPlayer.player.release();

        notificationManager.cancel(NOTIFICATION);

        unregisterReceiver(playNextReceiver);
        unregisterReceiver(playPreviousReceiver);
        unregisterReceiver(pauseReceiver);
        unregisterReceiver(resumeReceiver);
        unregisterReceiver(closeAppReceiver);
        unregisterReceiver(actionHeadsetReceiver);
        unregisterReceiver(actionBluetoothReceiver);

        // Releases the session and the call listener that the first start command set up
        mediaSessionCompat.release();
        // LISTEN_NONE detaches the listener that setPhoneCallStateListener registered.
        TelephonyManager mgr = (TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        if(mgr != null) {
            mgr.listen(phoneCallStateListener, PhoneStateListener.LISTEN_NONE);
        }
    }



    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * The same binder instance is returned for every bind.
     */
    private final IBinder mBinder = new LocalBinder();

    /**
     * Re-posts itself every 100 ms until removeCallbacks. Callers remove it before posting so that
     * only one chain exists.
     */
    private Runnable mUpdateTimeTask = new Runnable() {
        public void run() {
            sendBroadcast(
                new Intent("BROADCAST_UPDATE_PROGRESS")
                    .putExtra("itemCurrentPosition", mediaPlayer.player.getCurrentPosition())
            );
            mHandler.postDelayed(this, 100);
        }
    };



    private void showNotification() {
        // Tapping the body of the notification opens MainActivity.
        PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, new Intent(getApplicationContext(), MainActivity.class), 0);

        remoteView = new RemoteViews(this.getPackageName(), R.layout.notification);

        // All buttons use request code 0. Their pending intents stay distinct because each has a
        // different action string.
        remoteView.setOnClickPendingIntent(R.id.previous_button, PendingIntent.getBroadcast(this, 0, new Intent("intent.PLAY_PREVIOUS"), 0));
        remoteView.setOnClickPendingIntent(R.id.next_button, PendingIntent.getBroadcast(this, 0, new Intent("intent.PLAY_NEXT"), 0));
        remoteView.setOnClickPendingIntent(R.id.play_button, PendingIntent.getBroadcast(this, 0, new Intent("intent.RESUME"), 0));
        remoteView.setOnClickPendingIntent(R.id.pause_button, PendingIntent.getBroadcast(this, 0, new Intent("intent.PAUSE"), 0));
        remoteView.setOnClickPendingIntent(R.id.close_button, PendingIntent.getBroadcast(this, 0, new Intent("intent.CLOSE_APP"), 0));
        // The close button and its wrapper both send CLOSE_APP, so a tap on either closes the app.
        remoteView.setOnClickPendingIntent(R.id.close_button_wrapper, PendingIntent.getBroadcast(this, 0, new Intent("intent.CLOSE_APP"), 0));

        // Ongoing, so the user cannot swipe it away while the service runs.
        notification = new Notification.Builder(this)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContent(remoteView)
                .setTicker(getText(R.string.app_name))
                .setWhen(System.currentTimeMillis())
                .setContentIntent(contentIntent)
                .setOngoing(true)
                .build();

        startForeground(NOTIFICATION, notification);

        // Posted again with the same id after startForeground.
        notificationManager.notify(NOTIFICATION, notification);
    }

    /**
     * Maps a 1-based play-order position to an item and stores the normalised position back in
     * itemPositionInPlaylist. Below 1 it wraps from the end: with 5 items, 0 becomes 5. Above the
     * length it restarts at 1. If no item carries the computed position, item 1 is used, so the
     * collection must not be empty.
     */
    private PlaylistItemDomainDb getItemByPosition(int position) {
        // Holds the wrapped play position to store, since position itself may be replaced by a
        // shuffled item position.
        int truePosition;

        if (position<1) {
            position = playlistItemCollection.length + position;
        } else if (position>playlistItemCollection.length) {
            // With 5 items, position 6 restarts at 1.
            return getItemByPosition(1);
        }

        truePosition = position;

        // With order [3,1,5,2,4], play position 2 looks up the item whose own position is 1.
        if (Boolean.parseBoolean(settings.get("shuffle_playlist"))) {
            position = getPlaylistItemShuffleOrderPosition(position);
        }

        // Linear scan; the first item with a matching position wins.
        for (PlaylistItemDomainDb item:playlistItemCollection) {
            if (item.getPosition() == position) {
                itemPositionInPlaylist = truePosition;
                return item;
            }
        }

        return getItemByPosition(1);
    }

    /**
     * Returns the position unchanged when no order has been built yet.
     */
    private int getPlaylistItemShuffleOrderPosition(int position) {
        if (playlistItemShuffleOrder == null) {
            return position;
        }

        // The position is 1..length here, so the order's size must match the collection length.
        return playlistItemShuffleOrder.get(position-1);
    }

    /**
     * Fills 1..length, then shuffles in place with the default random source of
     * Collections.shuffle.
     */
    private void setPlaylistItemShuffleOrder() {
        playlistItemShuffleOrder = new ArrayList<>();

        int len = playlistItemCollection.length;

        for(int i=1; i<=len; i++) {
            playlistItemShuffleOrder.add(i);
        }

        Collections.shuffle(playlistItemShuffleOrder);
    }

    private void play() {
        // Empty when no file of the folder could be read: nothing plays
        if (playlistItemCollection.length == 0) {
            return;
        }

        // Also wraps and stores itemPositionInPlaylist as a side effect.
        PlaylistItemDomainDb item = getItemByPosition(itemPositionInPlaylist);

        mediaPlayer.play(item);

        // The headset button pauses from now on
        mediaSessionCompat.setPlaybackState(playbackState(PlaybackStateCompat.STATE_PLAYING, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 0));

        // The title and buttons only appear after the notification is re-posted below.
        remoteView.setTextViewText(R.id.song_title, item.getTitle());
        remoteView.setViewVisibility(R.id.pause_button, View.VISIBLE);
        remoteView.setViewVisibility(R.id.play_button, View.GONE);
        notificationManager.notify(NOTIFICATION, notification);

        // Gives the UI the new item and its duration.
        sendBroadcast(
            new Intent("BROADCAST_PLAY")
                .putExtra("itemDuration", mediaPlayer.player.getDuration())
                .putExtra("item", item)
        );

        // Removed first, as in ACTION_PROGRESS_START, so each item does not add another loop
        mHandler.removeCallbacks(mUpdateTimeTask);
        mHandler.postDelayed(mUpdateTimeTask, 100);
    }

    /**
     * Sends no broadcast and leaves the progress loop running. Callers that need the UI updated
     * send BROADCAST_PAUSE themselves.
     */
    private void pause() {
        mediaPlayer.player.pause();
        // The headset button resumes from now on
        mediaSessionCompat.setPlaybackState(playbackState(PlaybackStateCompat.STATE_PAUSED, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 0));
        remoteView.setViewVisibility(R.id.pause_button, View.GONE);
        remoteView.setViewVisibility(R.id.play_button, View.VISIBLE);
        notificationManager.notify(NOTIFICATION, notification);
    }

    /**
     * Carries on from where the player stopped and does not restart the progress loop.
     */
    private void resume() {
        mediaPlayer.player.start();
        mediaSessionCompat.setPlaybackState(playbackState(PlaybackStateCompat.STATE_PLAYING, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 0));
        remoteView.setViewVisibility(R.id.pause_button, View.VISIBLE);
        remoteView.setViewVisibility(R.id.play_button, View.GONE);
        notificationManager.notify(NOTIFICATION, notification);
        sendBroadcast(new Intent("BROADCAST_RESUME"));
    }

    /**
     * No bounds check here. With 5 items, moving on from 5 gives 6, which getItemByPosition wraps
     * to item 1.
     */
    private void playNext() {
        itemPositionInPlaylist = itemPositionInPlaylist + 1;
        play();
    }

    /**
     * At 3 s into position 1, the position becomes 0 and wraps to the last item. At 8000 ms or
     * later, the current position is kept and play() starts that item again.
     */
    private void playPrevious() {
        // Within the first 8 seconds go to the previous item, otherwise restart the current one
        if(mediaPlayer.player.getCurrentPosition() < 8000) {
            itemPositionInPlaylist = itemPositionInPlaylist - 1;
        }
        play();
    }

    private void setPhoneCallStateListener() {
        // Created and registered only once; onDestroy detaches it.
        if (phoneCallStateListener == null) {
            phoneCallStateListener = new PhoneCallStateListener(getApplicationContext());

            TelephonyManager mgr = (TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);

            if(mgr != null) {
                mgr.listen(phoneCallStateListener, PhoneStateListener.LISTEN_CALL_STATE);
            }
        }
    }

    private void setHeadsetButtonsListener() {
        // The session is built once, on the first start command, and released in onDestroy.
        if (mediaSessionCompat == null) {
            ComponentName mediaButtonReceiver = new ComponentName(getApplicationContext(), MediaButtonReceiver.class);

            mediaSessionCompat = new MediaSessionCompat(getApplicationContext(), "TAG", mediaButtonReceiver, null);

            // Maps headset and transport controls onto the same methods the notification buttons
            // use; stop is handled as a pause.
            mediaSessionCompat.setCallback(new MediaSessionCompat.Callback() {

                @Override
                public void onStop() {
                    pause();
                    sendBroadcast(new Intent("BROADCAST_PAUSE"));
                }

                @Override
                public void onPlay() {
                    resume();
                }

                @Override
                public void onPause() {
                    pause();
                    sendBroadcast(new Intent("BROADCAST_PAUSE"));
                }

                @Override
                public void onSkipToNext() {
                    playNext();
                }

                @Override
                public void onSkipToPrevious() {
                    playPrevious();
                }

                @Override
                public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
                    // Every button event first asks for audio focus and ignores the result. The
                    // default handling then dispatches to the callbacks above.
                    retrievedAudioFocus();

                    return super.onMediaButtonEvent(mediaButtonEvent);
                }
            });

            mediaSessionCompat.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);

            mediaSessionCompat.setActive(true);

            Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
            mediaButtonIntent.setClass(this, MediaButtonReceiver.class);
            // Sends ACTION_MEDIA_BUTTON intents to MediaButtonReceiver.
            mediaSessionCompat.setMediaButtonReceiver(
                PendingIntent.getBroadcast(this, 0, mediaButtonIntent, 0)
            );

            // Starts in the playing state, so the first headset press is handled as a pause.
            mediaSessionCompat.setPlaybackState(playbackState(PlaybackStateCompat.STATE_PLAYING, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 0));
        }
    }

    /**
     * Each state offers the same six actions. Every caller here passes an unknown position and a
     * speed of 0.
     */
    private PlaybackStateCompat playbackState(int state, long position, float playbackSpeed) {
        return new PlaybackStateCompat.Builder()
                .setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS)
                .setState(state, position, playbackSpeed)
                .build();
    }



    /**
     * Gets the AudioManager on first use and asks for lasting focus on the music stream through
     * audioFocusListener. Returns true only when focus is granted.
     */
    private boolean retrievedAudioFocus() {
        if (audioManager == null) {
            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        }

        int result = audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

        return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

}
