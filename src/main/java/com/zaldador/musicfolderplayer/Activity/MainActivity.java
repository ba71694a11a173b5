package com.zaldador.musicfolderplayer.Activity;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SlidingPaneLayout;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zaldador.musicfolderplayer.Activity.Info.IndexInfoActivity;
import com.zaldador.musicfolderplayer.Activity.Settings.IndexSettingsActivity;
import com.zaldador.musicfolderplayer.Db.Domain.PlaylistItemDomainDb;
import com.zaldador.musicfolderplayer.Db.Helper.PlaylistHelperDb;
import com.zaldador.musicfolderplayer.Db.Helper.PlaylistItemHelperDb;
import com.zaldador.musicfolderplayer.Fragment.FilelistFragment;
import com.zaldador.musicfolderplayer.Fragment.PlaylistFragment;
import com.zaldador.musicfolderplayer.Helper.SharedPreferencesHelper;
import com.zaldador.musicfolderplayer.Listener.SlidingPaneListener;
import com.zaldador.musicfolderplayer.R;
import com.zaldador.musicfolderplayer.Service.BackgroundService;

import java.util.concurrent.TimeUnit;

public class MainActivity extends AbstractActivity implements SeekBar.OnSeekBarChangeListener,
        FilelistFragment.OnFragmentInteractionListener, PlaylistFragment.OnFragmentInteractionListener {

    /**
     * Request code for the storage permission prompt. onRequestPermissionsResult matches the
     * result to the prompt by this value.
     */
    public static final int REQUEST_READ_STORAGE = 1;

    private SlidingPaneLayout slidingPane;
    private SlidingPaneListener slidingPaneListener;
    private FilelistFragment filelistFragment;
    private PlaylistFragment playlistFragment;
    /**
     * Stays null until a fragment or the play broadcast supplies a collection. Until then the play
     * button does nothing.
     */
    private PlaylistItemDomainDb[] playlistItemCollection = null;
    private TextView songProgressView;
    private SeekBar seekBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Init Activity
        super.onCreate(savedInstanceState);
        // Runs before the layout and fragment setup because the settings map it loads is read
        // further down in onCreate.
        constructor();
        setContentView(R.layout.activity_main);

        // Remove default Actionbar and replace it by Toolbar
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        // setSupportActionBar has just installed the toolbar, so getSupportActionBar returns it
        // here.
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // Get permissions
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The request is asynchronous. onCreate carries on without the permission, and the
            // answer arrives in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(
                    this,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    REQUEST_READ_STORAGE);
        }

        // Assign and listen SlidingPane
        slidingPane = (SlidingPaneLayout)findViewById(R.id.sp);
        // The listener keeps the previous pane titles and the isOpened flag. onBackPressed and the
        // fragments rely on both.
        slidingPaneListener = new SlidingPaneListener(this);
        slidingPane.setPanelSlideListener(slidingPaneListener);
        slidingPane.openPane();

        // Assign and listen seekBar
        songProgressView = (TextView) findViewById(R.id.song_progress);
        seekBar = (SeekBar) findViewById(R.id.seekBar);
        seekBar.setOnSeekBarChangeListener(this);

        // Check if first load or recreate
        if (savedInstanceState == null) { // First load
            // Assign default title in Activity
            setTitle(getResources().getString(R.string.app_name));

            // Make an instance of the DB playlist items helper
            PlaylistItemHelperDb playlistItemHelperDb = new PlaylistItemHelperDb(this);

            // Load and assign playlistFragment
            playlistFragment = new PlaylistFragment();
            // Both fragments share one PlaylistItemHelperDb and the same settings map instance.
            // The receivers below swap in a new map, so each holder has to be reassigned there.
            playlistFragment.setPlaylistItemHelperDb(playlistItemHelperDb);
            playlistFragment.settings = settings;

            // Load and assign filelistFragment
            filelistFragment = new FilelistFragment();
            filelistFragment.setPlaylistItemHelperDb(playlistItemHelperDb);
            filelistFragment.settings = settings;
            filelistFragment.audioFileSystemHelper.settings = settings;

            // Move to the Fragments
            getSupportFragmentManager().beginTransaction().add(R.id.file_list_fragment, filelistFragment, "pane1").commit();
            // The fragments are saved and restored under the Bundle keys "pane1" and "pane2" in
            // onSaveInstanceState. On recreate the same keys are read back instead of building new
            // fragments.
            getSupportFragmentManager().beginTransaction().add(R.id.play_list_fragment, playlistFragment, "pane2").commit();
        }
        else { // Recreate
            // Restore Activity title
            setTitle(savedInstanceState.getString("title"));

            // Restore SlidingPaneListener properties
            slidingPaneListener.previousFilelistTitle = savedInstanceState.getString("previousFilelistTitle");
            // These titles come back from onSaveInstanceState. If the bundle has no entry for a
            // key, the value is null.
            slidingPaneListener.previousPlaylistTitle = savedInstanceState.getString("previousPlaylistTitle");

            // Restore filelistFragment
            filelistFragment = (FilelistFragment) getSupportFragmentManager().getFragment(savedInstanceState, "pane1");

            // Restore playlistFragment
            playlistFragment = (PlaylistFragment) getSupportFragmentManager().getFragment(savedInstanceState, "pane2");

            // After the process was killed these are new instances, so they get what a first load
            // hands them.
            playlistFragment.setPlaylistItemHelperDb(new PlaylistItemHelperDb(this));
            playlistFragment.settings = settings;
            filelistFragment.settings = settings;
            filelistFragment.audioFileSystemHelper.settings = settings;
        }

        // Register broadcast receivers
        registerReceiver(closeAppReceiver, new IntentFilter("BROADCAST_CLOSE_APP"));
        // Every receiver registered here must also be unregistered in destroyActivity, and the
        // reverse. Unregistering a receiver that was never registered throws
        // IllegalArgumentException.
        registerReceiver(playReceiver, new IntentFilter("BROADCAST_PLAY"));
        registerReceiver(pauseReceiver, new IntentFilter("BROADCAST_PAUSE"));
        registerReceiver(progressReceiver, new IntentFilter("BROADCAST_UPDATE_PROGRESS"));
        registerReceiver(resumeReceiver, new IntentFilter("BROADCAST_RESUME"));
        registerReceiver(updateRootFolderCollectionReceiver, new IntentFilter("BROADCAST_UPDATE_ROOT_FOLDER_COLLECTION_IN_FILELIST"));
        registerReceiver(updateFontSizeReceiver, new IntentFilter("BROADCAST_UPDATE_FONT_SIZE"));
        registerReceiver(updateSortTypeReceiver, new IntentFilter("BROADCAST_UPDATE_SORT_TYPE"));
        registerReceiver(updateSongTitleVisibilityReceiver, new IntentFilter("BROADCAST_UPDATE_SONG_TITLE_VISIBILITY"));
        registerReceiver(updateProgressBarVisibilityReceiver, new IntentFilter("BROADCAST_UPDATE_PROGRESS_BAR_VISIBILITY"));
        registerReceiver(updateOrientationPortraitReceiver, new IntentFilter("BROADCAST_UPDATE_ORIENTATION_PORTRAIT"));
        registerReceiver(updatePlaylistResumeReceiver, new IntentFilter("BROADCAST_UPDATE_PLAYLIST_RESUME"));
        registerReceiver(updatePlaylistShuffleReceiver, new IntentFilter("BROADCAST_UPDATE_PLAYLIST_SHUFFLE"));

        // Restore visibility and style to player controls
        findViewById(R.id.song_title).setVisibility(Boolean.parseBoolean(settings.get("display_song_title")) ? View.VISIBLE : View.GONE);
        ((TextView)findViewById(R.id.song_title)).setTextSize(Integer.parseInt(settings.get("font_size")));
        findViewById(R.id.seek_bar_wrapper).setVisibility(Boolean.parseBoolean(settings.get("display_progress_bar")) ? View.VISIBLE : View.GONE);

        // Hide player controls
        findViewById(R.id.music_player_wrapper).setVisibility(View.GONE);

        // Fit sliding panes inside layout
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        // 60dp top margin leaves room for the toolbar. On a density-2.0 screen this is 120 px.
        // updateSlidingPaneLayoutMargin applies the same top margin.
        lp.setMargins(0, (int) (60.0F * context.getResources().getDisplayMetrics().density), 0, 0);
        findViewById(R.id.sp).setLayoutParams(lp);

        // If the service is running, the app owns the audio, so, the player must be restored
        if (isMyServiceRunning(BackgroundService.class)) {
            // Start the service to check the status and restore the player
            Intent checkStatusIntent = new Intent(this, BackgroundService.class);
            // The receivers are registered above, so the status the service broadcasts back
            // reaches playReceiver and brings back the hidden player controls.
            checkStatusIntent.setAction("ACTION_CHECK_STATUS_ON_START");
            startService(checkStatusIntent);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // super is called first so the framework state is saved before the extra keys are added.
        super.onSaveInstanceState(outState);

        // Save Activity title
        outState.putString("title", ((TextView)findViewById(R.id.activity_title)).getText().toString());

        // Save values in SlidingPaneListener properties
        outState.putString("previousFilelistTitle", slidingPaneListener.previousFilelistTitle);
        outState.putString("previousPlaylistTitle", slidingPaneListener.previousPlaylistTitle);

        // Save filelistFragment
        getSupportFragmentManager().putFragment(outState, "pane1", filelistFragment);

        // Save playlistFragment
        getSupportFragmentManager().putFragment(outState, "pane2", playlistFragment);
    }

    /**
     * Receivers are unregistered before super.onDestroy while the activity is still valid.
     */
    @Override
    public void onDestroy() {
        // Clean everything
        destroyActivity();
        // Kill the Activity
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // If sliding pane is opened & is not in root dir, click on the back button on the filelist
        if (slidingPaneListener.isOpened && filelistFragment.audioFileSystemHelper.displayBackButton()) {
            filelistFragment.onClickBackButton();
        }
        // If playlist items are loaded, click on the back button on the playlist
        else if (playlistFragment.activePlaylist != null) {
            playlistFragment.onBackToPlaylistCollectionButtonClick();
        }
        // If not, press the default back button
        else {
            super.onBackPressed();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_READ_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length == 0 ||
                        grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    // Display not granted read_external_storage permission message
                    new AlertDialog.Builder(this)
                            .setMessage(getResources().getString(R.string.info_read_storage_permission))
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Request the permissions again
                                    ActivityCompat.requestPermissions(MainActivity.this,
                                            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                                            REQUEST_READ_STORAGE);
                                }
                            })
                            .create()
                            .show();
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Settings and info report handled. Any other item returns what the superclass decides.
        Boolean action = true;

        // Handle item selection
        switch (item.getItemId()) {
            // Click on settings button in right top menu
            case R.id.action_settings:
                // Change context to Settings.Index
                startActivity(new Intent(this, IndexSettingsActivity.class));
                break;
            // Click on info button in right top menu
            case R.id.action_info:
                // Change context to Info.Index
                startActivity(new Intent(this, IndexInfoActivity.class));
                break;
            default:
                action = super.onOptionsItemSelected(item);
                break;
        }

        return action;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // This fires for user drags and also for setProgress calls from progressReceiver. Progress
        // is in milliseconds, so the label shows m:ss.
        songProgressView.setText(getItemDuration(seekBar.getProgress()));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Pauses the service's progress updates while the user drags, so incoming broadcasts don't
        // move the thumb under the finger.
        startService(new Intent(this, BackgroundService.class).setAction("ACTION_PROGRESS_STOP"));
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // On release, the chosen position in milliseconds is sent to the service, which resumes
        // its progress updates.
        startService(new Intent(this, BackgroundService.class).setAction("ACTION_PROGRESS_START").putExtra("progress", seekBar.getProgress()));
    }

    /**
     * Click on hamburguer button and show/hide SlidingPane
     */
    public void onHamburguerButtonClick(View view) {
        // Toggle the sliding pane
        if (slidingPane.isOpen()) {
            // Closing the pane here does not set isOpened directly. That flag changes only through
            // the slide listener callbacks.
            slidingPane.closePane();
        }
        else {
            slidingPane.openPane();
        }
    }

    /**
     * Assign text to Activity title
     */
    public void setTitle(String title) {
        ((TextView)findViewById(R.id.activity_title)).setText(title);
    }

    /**
     * Click on play button
     */
    public void onPlayButtonClick(View view) {
        // Resume only makes sense once a playlist collection is known. The pause button is shown
        // right away without waiting for the service.
        if (playlistItemCollection != null) {
            startService(new Intent(this, BackgroundService.class).setAction("ACTION_RESUME"));
            displayPauseButton();
        }
    }

    /**
     * Click on pause button
     */
    public void onPauseButtonClick(View view) {
        startService(new Intent(this, BackgroundService.class).setAction("ACTION_PAUSE"));
        // The play button is shown right away. pauseReceiver would show it again when the service
        // confirms.
        displayPlayButton();
    }

    /**
     * Click on next button
     */
    public void onNextButtonClick(View view) {
        startService(new Intent(this, BackgroundService.class).setAction("ACTION_NEXT"));
    }

    /**
     * Click on previous song
     */
    public void onPreviousButtonClick(View view) {
        startService(new Intent(this, BackgroundService.class).setAction("ACTION_PREVIOUS"));
    }

    @Override
    public void setRunningPlaylistIdFragmentInteraction(Integer playlistId) {
        playlistFragment.runningPlaylistId = playlistId;
    }

    @Override
    public void displayPlaylistItemCollectionFragmentInteraction(PlaylistItemDomainDb[] collection) {
        playlistFragment.displayPlaylistItemCollection(collection);
    }

    @Override
    public void setActivePlaylistIdFragmentInteraction(int playlistId) {
        // activePlaylist is reloaded from the database on each call, so the fragment holds a fresh
        // copy of that playlist.
        playlistFragment.activePlaylist = new PlaylistHelperDb(this).getById(playlistId);
    }

    @Override
    public boolean activePlaylistMatchFragmentInteraction(int playlistId) {
        // A null activePlaylist means the playlist collection view is showing, which counts as no
        // match.
        return playlistFragment.activePlaylist != null && playlistFragment.activePlaylist.getId() == playlistId;
    }

    @Override
    public void deleteLastPlaylistFragmentInteraction(int playlistId) {
        // Clears the file list's remembered target playlist when that playlist is deleted, so it
        // no longer points at a deleted playlist.
        if (filelistFragment.lastPlaylist != null && filelistFragment.lastPlaylist.getId() == playlistId) {
            filelistFragment.lastPlaylist = null;
        }
    }

    @Override
    public void renameLastPlaylistFragmentInteraction(int playlistId, String title) {
        if (filelistFragment.lastPlaylist != null && filelistFragment.lastPlaylist.getId() == playlistId) {
            // Keeps the file list's cached playlist title in sync after a rename.
            filelistFragment.lastPlaylist.setTitle(title);
        }
    }

    @Override
    public void setItemPositionInPlaylistFragmentInteraction(int position) {
        startService(new Intent(this, BackgroundService.class).setAction("ACTION_UPDATE_ITEM_POSITION_IN_PLAYLIST").putExtra("itemPosition", position));
    }

    @Override
    public void setPlaylistItemCollectionFragmentInteraction(PlaylistItemDomainDb[] collection) {
        playlistItemCollection = collection;
        // The same array is kept here for the play button check and also sent to the service as an
        // intent extra.
        startService(new Intent(this, BackgroundService.class).setAction("ACTION_UPDATE_PLAYLIST_ITEM_COLLECTION").putExtra("playlistItemCollection", collection));
    }

    @Override
    public PlaylistItemDomainDb[] getPlaylistItemCollectionFragmentInteraction() {
        return playlistItemCollection;
    }

    @Override
    public void playAudioFragmentInteraction() {
        startService(new Intent(this, BackgroundService.class).setAction("ACTION_PLAY"));
    }

    @Override
    public void setPlaylistTitleFragmentInteraction(String title) {
        // The stored title is what the slide listener shows when the playlist pane comes back into
        // view.
        slidingPaneListener.previousPlaylistTitle = title;
    }

    @Override
    public void setTempPlaylistIsUnchangedFragmentInteraction(boolean unchanged) {
        playlistFragment.tempPlaylistIsUnchanged = unchanged;
    }

    @Override
    public boolean tempPlaylistIsUnchangedFragmentInteraction() {
        return playlistFragment.tempPlaylistIsUnchanged;
    }

    /**
     * Display pause button in player controls
     */
    private void displayPauseButton() {
        // Exactly one of play/pause is visible at a time. displayPlayButton applies the reverse.
        findViewById(R.id.play_button).setVisibility(View.GONE);
        findViewById(R.id.pause_button).setVisibility(View.VISIBLE);
    }

    /**
     * Display play button in player controls
     */
    private void displayPlayButton() {
        findViewById(R.id.play_button).setVisibility(View.VISIBLE);
        findViewById(R.id.pause_button).setVisibility(View.GONE);
    }

    /**
     * Close app receiver. Finishes the activity.
     */
    BroadcastReceiver closeAppReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Kill MainActivity
            finish();
        }
    };

    /**
     * Play receiver. Receives a broadcast intent when a song is played and updates the playlist view to
     * point to the state of the app.
     */
    BroadcastReceiver playReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get the PlaylistItemDomainDb related to the file in process
            PlaylistItemDomainDb item = (PlaylistItemDomainDb)intent.getExtras().get("item");

            // Assign item information in title
            ((TextView) findViewById(R.id.song_title)).setText(item.getTitle());
            ((TextView) findViewById(R.id.song_duration_end)).setText(item.getDuration());

            // Show player controls
            findViewById(R.id.music_player_wrapper).setVisibility(View.VISIBLE);

            // Resize Sliding panes
            updateSlidingPaneLayoutMargin(findViewById(R.id.music_player_wrapper));

            // Display pause button only if the app is playing media
            if (!intent.hasExtra("isPlaying") || (Boolean) intent.getExtras().get("isPlaying")) {
                // A broadcast without isPlaying counts as playing. Only an explicit false leaves
                // the buttons as they are.
                displayPauseButton();
            }

            // Set progressBar max value
            seekBar.setProgress(0);
            // The thumb resets to 0 for the new item. The max is the item duration in
            // milliseconds, the same unit progressReceiver uses for positions.
            seekBar.setMax(intent.getExtras().getInt("itemDuration"));

            // Assign PlaylistFragment runningPlaylistItemPosition property
            playlistFragment.runningPlaylistItemPosition = item.getPosition();

            // Assign PlaylistFragment runningPlaylistId property
            playlistFragment.runningPlaylistId = item.getPlaylistId();

            // Highlight current recording in listview
            playlistFragment.highlightRunningPlaylistItem();

            // Assign FilelistFragment runningItemPath property
            filelistFragment.runningItemPath = item.getPath();

            // Highlight current recording in listview
            filelistFragment.highlightRunningPlaylistItem();

            // Assign the active playlist item collection
            if (intent.hasExtra("playlistItemCollection")) {
                // The collection is replaced only when the broadcast carries one. Otherwise the
                // previous collection stays.
                playlistItemCollection = (PlaylistItemDomainDb[]) intent.getExtras().get("playlistItemCollection");
            }
        }
    };

    /**
     * Pause receiver. Show the play button.
     */
    BroadcastReceiver pauseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            displayPlayButton();
        }
    };

    /**
     * Progress receiver. Updates the seek bar and the elapsed time view.
     */
    BroadcastReceiver progressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get media current position
            int currentPosition = intent.getExtras().getInt("itemCurrentPosition");

            // Update progress bar value
            seekBar.setProgress(currentPosition);

            // Update duration view
            songProgressView.setText(getItemDuration(currentPosition));
        }
    };

    /**
     * Resume receiver. Show the pause button.
     */
    BroadcastReceiver resumeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Display pause button
            displayPauseButton();
        }
    };

    /**
     * Update root folder collection
     */
    BroadcastReceiver updateRootFolderCollectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            filelistFragment.updateRootFolderCollection();
        }
    };

    /**
     * Update fonts size
     */
    BroadcastReceiver updateFontSizeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get the application preferences
            settings = new SharedPreferencesHelper(context).read();

            // UPDATE TITLE SIZE
            ((TextView)findViewById(R.id.song_title)).setTextSize(Integer.parseInt(settings.get("font_size")));

            // UPDATE FILESLIST FILES
            // Update settings in FilelistFragment
            filelistFragment.settings = settings;
            // Update the file list content
            filelistFragment.loadFileList();

            // UPDATE PLAYLISTS
            // Update settings in PlaylistFragment
            playlistFragment.settings = settings;
            // Which refresh runs depends on the visible view: a null activePlaylist means the
            // collection list is showing.
            if (playlistFragment.activePlaylist == null) {
                // Refresh the playlistView when is displaying the playlist collection
                playlistFragment.refreshPlaylistCollectionView();
            }
            else {
                // Refresh the playlist item adapter
                playlistFragment.refreshPlaylistItemAdapter();
                // Refresh the playlist item collection view
                playlistFragment.refreshPlaylistItemCollectionView();
            }

            // Resize Sliding panes
            updateSlidingPaneLayoutMargin(findViewById(R.id.music_player_wrapper));
        }
    };

    /**
     * Update sort type
     */
    BroadcastReceiver updateSortTypeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get the application preferences
            settings = new SharedPreferencesHelper(context).read();

            // Assign settings in FilelistFragment
            filelistFragment.settings = settings;

            // Update settings in AudioFileSystemHelper
            filelistFragment.audioFileSystemHelper.settings = settings;

            // Update the file list content
            filelistFragment.loadFileList();
        }
    };

    /**
     * Update song title visibility
     */
    BroadcastReceiver updateSongTitleVisibilityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Assign song title visibility
            findViewById(R.id.song_title).setVisibility(intent.getExtras().getBoolean("visible") ? View.VISIBLE : View.GONE);
            // Resize Sliding panes
            updateSlidingPaneLayoutMargin(findViewById(R.id.song_title));
        }
    };

    /**
     * Update progress bar visibility
     */
    BroadcastReceiver updateProgressBarVisibilityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Assign progress bar visibility
            findViewById(R.id.seek_bar_wrapper).setVisibility(intent.getExtras().getBoolean("visible") ? View.VISIBLE : View.GONE);
            // Resize Sliding panes
            updateSlidingPaneLayoutMargin(findViewById(R.id.seek_bar_wrapper));
        }
    };

    /**
     * Update screen orientation
     */
    BroadcastReceiver updateOrientationPortraitReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get application preferences
            settings = sharedPreferencesHelper.read();
            // Set orientation
            if (Boolean.parseBoolean(settings.get("orientation_portrait"))) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
            else {
                // When the option is turned off, start-up uses SCREEN_ORIENTATION_USER but this
                // handler uses SCREEN_ORIENTATION_SENSOR.
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            }
        }
    };

    /**
     * Notify the background service that the playlist resume setting has changed
     */
    BroadcastReceiver updatePlaylistResumeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Check if the service is running to send the related intent
            if (isMyServiceRunning(BackgroundService.class)) {
                // The intent is sent only when the service already runs, so a settings change
                // alone never starts it.
                startService(new Intent(context, BackgroundService.class).setAction("ACTION_UPDATE_RESUME_PLAYLIST"));
            }
        }
    };

    /**
     * Notify the background service that the playlist shuffle setting has changed
     */
    BroadcastReceiver updatePlaylistShuffleReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Check if the service is running to send the related intent
            if (isMyServiceRunning(BackgroundService.class)) {
                // Same guard as the resume setting: a stopped service is not started just for a
                // shuffle change.
                startService(new Intent(context, BackgroundService.class).setAction("ACTION_UPDATE_SHUFFLE_PLAYLIST"));
            }
        }
    };

    /**
     * Convert millis in m:ss string
     */
    private String getItemDuration(int milliSeconds) {
        long minutes = TimeUnit.MILLISECONDS.toMinutes(milliSeconds);
        // Seconds left after whole minutes. For example, 125000 ms gives 2 minutes and 125 - 120 =
        // 5 seconds.
        long seconds = TimeUnit.MILLISECONDS.toSeconds(milliSeconds) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(milliSeconds));

        // The example gives "2:05". Seconds are always two digits, and minutes are not capped at
        // 59.
        return String.format("%d:%02d", minutes, seconds);
    }

    /**
     * Check if a service is running in the app
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE places no limit on how many running services are listed. The match is
        // on the fully qualified class name.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Unregister the broadcast receivers registered in onCreate
     */
    private void destroyActivity() {
        // Unregister broadcast receivers
        unregisterReceiver(closeAppReceiver);
        // This list must stay one-to-one with the registerReceiver calls in onCreate.
        unregisterReceiver(playReceiver);
        unregisterReceiver(pauseReceiver);
        unregisterReceiver(progressReceiver);
        unregisterReceiver(resumeReceiver);
        unregisterReceiver(updateRootFolderCollectionReceiver);
        unregisterReceiver(updateFontSizeReceiver);
        unregisterReceiver(updateSortTypeReceiver);
        unregisterReceiver(updateSongTitleVisibilityReceiver);
        unregisterReceiver(updateProgressBarVisibilityReceiver);
        unregisterReceiver(updateOrientationPortraitReceiver);
        unregisterReceiver(updatePlaylistResumeReceiver);
        unregisterReceiver(updatePlaylistShuffleReceiver);
    }

    /**
     * Resize the main sliding pane container to avoid overlaping the music players controls
     */
    private void updateSlidingPaneLayoutMargin(final View view) {
        final ViewTreeObserver observer = view.getViewTreeObserver();
        // The wait for a layout pass is needed because before it the controls' height is still 0.
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                final ViewTreeObserver.OnGlobalLayoutListener listener = this;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Get screen density
                        float density = getResources().getDisplayMetrics().density;
                        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT
                        );
                        // Bottom margin is the controls' height minus a 20dp overlap. At density
                        // 2.0 with 300 px controls, that gives a 260 px bottom margin and a 120 px
                        // top margin. Hidden controls have no height and leave no margin.
                        lp.setMargins(0, (int) (60.0F * density), 0, Math.max(0, (int) (findViewById(R.id.music_player_wrapper).getHeight() - 20.0F * density)));
                        // This applies the same top margin as onCreate, so the toolbar space is
                        // kept after resizing.
                        findViewById(R.id.sp).setLayoutParams(lp);
                        // Remove the listener to avoid duplicate actions
                        observer.removeOnGlobalLayoutListener(listener);
                    }
                });
            }
        });
    }
}
