/*
 * Settings screen that copies stored preferences into five switches and two choice dialogs, writes
 * changes back through sharedPreferencesHelper, and announces each change with a broadcast so
 * other components can react. onCreate reads the current values from settings and checks the
 * switches, and only then attaches the change listeners, so opening the screen sends no updates.
 * Tapping a whole row toggles its switch, which runs the same listener as tapping the switch
 * itself. Font size and sort order are chosen in single-choice dialogs whose current index lives
 * in the static sortType and sizeType and is saved only when OK is pressed.
 */
package com.zaldador.musicfolderplayer.Activity.Settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.Toast;

import com.zaldador.musicfolderplayer.Activity.AbstractActivity;
import com.zaldador.musicfolderplayer.Activity.Settings.RootFolders.IndexRootFoldersSettingsActivity;
import com.zaldador.musicfolderplayer.Helper.SharedPreferencesHelper;
import com.zaldador.musicfolderplayer.R;

import java.util.Arrays;

public class IndexSettingsActivity extends AbstractActivity {

    /**
     * Index of the sort choice shown checked in the sort dialog, and also the value written to
     * sort_filelist. Being static, it is shared by every instance of this screen and reloaded from
     * settings in each onCreate.
     */
    static int sortType;
    /**
     * Position of the stored font size within SharedPreferencesHelper.FONT_SIZE; a value of -1
     * leaves every row of the font dialog unchecked.
     */
    static int sizeType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        constructor();
        setContentView(R.layout.activity_settings_index);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        // parseInt throws NumberFormatException if sort_filelist does not hold integer text, which
        // would abort onCreate.
        sortType = Integer.parseInt(settings.get("sort_filelist"));
        // indexOf matches with equals, so a stored value equal to the third entry gives 2 and a
        // value not in the list gives -1.
        sizeType = Arrays.asList(SharedPreferencesHelper.FONT_SIZE).indexOf(settings.get("font_size"));
        ((Switch)findViewById(R.id.resume_playlist_switch)).setChecked(Boolean.parseBoolean(settings.get("resume_playlist")));
        ((Switch)findViewById(R.id.shuffle_playlist_switch)).setChecked(Boolean.parseBoolean(settings.get("shuffle_playlist")));
        ((Switch)findViewById(R.id.display_song_title_switch)).setChecked(Boolean.parseBoolean(settings.get("display_song_title")));
        ((Switch)findViewById(R.id.display_progress_bar_switch)).setChecked(Boolean.parseBoolean(settings.get("display_progress_bar")));
        ((Switch)findViewById(R.id.orientation_portrait_switch)).setChecked(Boolean.parseBoolean(settings.get("orientation_portrait")));
        // The listeners are attached after the switches are set, so the setChecked calls above
        // fire no listener and send no broadcast or toast.
        resumePlayListListener();
        shufflePlayListListener();
        displaySongTitleListener();
        displayProgressBarListener();
        orientationPortraitListener();
        displayBackButton();
    }

    /**
     * Both branches store the flag and send the same action with no extra, so a receiver has to
     * read resume_playlist itself to learn the new value.
     */
    private void resumePlayListListener() {
        ((Switch)findViewById(R.id.resume_playlist_switch)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    sharedPreferencesHelper.update("resume_playlist", true);
                    sendBroadcast(new Intent("BROADCAST_UPDATE_PLAYLIST_RESUME"));
                    toast(getResources().getString(R.string.toast_resume_playlist_on));
                }
                else {
                    sharedPreferencesHelper.update("resume_playlist", false);
                    sendBroadcast(new Intent("BROADCAST_UPDATE_PLAYLIST_RESUME"));
                    toast(getResources().getString(R.string.toast_resume_playlist_off));
                }
            }
        });
    }

    /**
     * Follows the same pattern as the resume listener: the shuffle broadcast carries no extra, and
     * the new state is kept only in shuffle_playlist.
     */
    private void shufflePlayListListener() {
        ((Switch)findViewById(R.id.shuffle_playlist_switch)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    sharedPreferencesHelper.update("shuffle_playlist", true);
                    sendBroadcast(new Intent("BROADCAST_UPDATE_PLAYLIST_SHUFFLE"));
                    toast(getResources().getString(R.string.toast_shuffle_playlist_on));
                }
                else {
                    sharedPreferencesHelper.update("shuffle_playlist", false);
                    sendBroadcast(new Intent("BROADCAST_UPDATE_PLAYLIST_SHUFFLE"));
                    toast(getResources().getString(R.string.toast_shuffle_playlist_off));
                }
            }
        });
    }

    /**
     * Unlike the playlist listeners, this broadcast carries the new state in the boolean extra
     * visible, alongside the stored display_song_title flag.
     */
    private void displaySongTitleListener() {
        ((Switch)findViewById(R.id.display_song_title_switch)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    sharedPreferencesHelper.update("display_song_title", true);
                    sendBroadcast(new Intent("BROADCAST_UPDATE_SONG_TITLE_VISIBILITY").putExtra("visible", true));
                    toast(getResources().getString(R.string.toast_display_song_title_on));
                }
                else {
                    sharedPreferencesHelper.update("display_song_title", false);
                    sendBroadcast(new Intent("BROADCAST_UPDATE_SONG_TITLE_VISIBILITY").putExtra("visible", false));
                    toast(getResources().getString(R.string.toast_display_song_title_off));
                }
            }
        });
    }

    /**
     * Mirrors the song-title listener for display_progress_bar, sending visible as true or false
     * with the broadcast.
     */
    private void displayProgressBarListener() {
        ((Switch)findViewById(R.id.display_progress_bar_switch)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    sharedPreferencesHelper.update("display_progress_bar", true);
                    sendBroadcast(new Intent("BROADCAST_UPDATE_PROGRESS_BAR_VISIBILITY").putExtra("visible", true));
                    toast(getResources().getString(R.string.toast_display_progress_bar_on));
                }
                else {
                    sharedPreferencesHelper.update("display_progress_bar", false);
                    sendBroadcast(new Intent("BROADCAST_UPDATE_PROGRESS_BAR_VISIBILITY").putExtra("visible", false));
                    toast(getResources().getString(R.string.toast_display_progress_bar_off));
                }
            }
        });
    }

    private void orientationPortraitListener() {
        ((Switch)findViewById(R.id.orientation_portrait_switch)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    sharedPreferencesHelper.update("orientation_portrait", true);
                    toast(getResources().getString(R.string.toast_orientation_portrait_on));
                }
                else {
                    sharedPreferencesHelper.update("orientation_portrait", false);
                    toast(getResources().getString(R.string.toast_orientation_portrait_off));
                }
                // Sent after either branch with no extra; a receiver reads orientation_portrait,
                // which both branches have already updated.
                sendBroadcast(new Intent("BROADCAST_UPDATE_ORIENTATION_PORTRAIT"));
            }
        });
    }

    /**
     * Relies on setSupportActionBar having run earlier in onCreate so these flags act on the
     * toolbar.
     */
    protected void displayBackButton() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow arrives as android.R.id.home and just finishes, returning to whichever
        // screen started this one.
        switch(item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Opens the root folders screen on top of this one; this activity is not finished, so back
     * returns here.
     */
    public void onRootFoldersOptionClick(View view) {
        startActivity(new Intent(this, IndexRootFoldersSettingsActivity.class));
    }

    /**
     * The row click handlers flip their switch, and setChecked fires the attached listener, so the
     * preference, broadcast and toast follow exactly as for a direct switch tap.
     */
    public void onResumePlaylistOptionClick(View view) {
        Switch option = (Switch)findViewById(R.id.resume_playlist_switch);
        option.setChecked(!option.isChecked());
    }

    public void onShufflePlaylistOptionClick(View view) {
        Switch option = (Switch)findViewById(R.id.shuffle_playlist_switch);
        option.setChecked(!option.isChecked());
    }

    public void onDisplaySongTitleOptionClick(View view) {
        Switch option = (Switch)findViewById(R.id.display_song_title_switch);
        option.setChecked(!option.isChecked());
    }

    public void onDisplayProgressBarOptionClick(View view) {
        Switch option = (Switch)findViewById(R.id.display_progress_bar_switch);
        option.setChecked(!option.isChecked());
    }

    public void onOrientationPortraitOptionClick(View view) {
        Switch option = (Switch)findViewById(R.id.orientation_portrait_switch);
        option.setChecked(!option.isChecked());
    }

    public void onFontSizeOptionClick(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The entries serve as both labels and stored values: the OK handler parses the chosen
        // entry with Integer.parseInt, so each entry must be integer text.
        final CharSequence items[] = SharedPreferencesHelper.FONT_SIZE;
        // Tapping a row only records its index and nothing is saved until OK, but a tapped index
        // stays in sizeType after Cancel and is preselected if the dialog opens again.
        builder.setSingleChoiceItems(items, sizeType, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface d, int n) {
                sizeType = n;
            }
        });
        builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Still -1 when the stored size is not listed and none was chosen: it stays.
                if (sizeType == -1) {
                    return;
                }
                // Stored as an int parsed from the entry, so an entry reading 16 is saved as the
                // integer 16 and is also shown in the toast through the format string.
                sharedPreferencesHelper.update("font_size", Integer.parseInt(items[sizeType].toString()));
                toast(String.format(getResources().getString(R.string.toast_font_size), items[sizeType]));
                // The broadcast is sent after the preference update and carries no extra.
                sendBroadcast(new Intent("BROADCAST_UPDATE_FONT_SIZE"));
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Closes without writing font_size or broadcasting.
                dialog.cancel();
            }
        });
        builder.setTitle(getResources().getString(R.string.font_size));
        builder.show();
    }

    public void onSortFilelistOptionClick(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The row order defines the stored value: name is index 0 and date is index 1, and that
        // index is what sort_filelist receives.
        final CharSequence items[] = {getResources().getString(R.string.name), getResources().getString(R.string.date)};
        // Preselects the current sort; as in the font dialog, a tap only updates sortType until OK
        // is pressed.
        builder.setSingleChoiceItems(items, sortType, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface d, int n) {
                sortType = n;
            }
        });
        builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Only the toast depends on which constant matches; a sortType matching neither
                // case is still saved and broadcast below.
                switch (sortType) {
                    case SharedPreferencesHelper.SORT_BY_NAME:
                        toast(getResources().getString(R.string.toast_filelist_sort_by_name));
                        break;
                    case SharedPreferencesHelper.SORT_BY_DATE:
                        toast(getResources().getString(R.string.toast_filelist_sort_by_date));
                        break;
                    default:
                        break;
                }
                sharedPreferencesHelper.update("sort_filelist", sortType);
                sendBroadcast(new Intent("BROADCAST_UPDATE_SORT_TYPE"));
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Leaves sort_filelist untouched and sends no broadcast.
                dialog.cancel();
            }
        });
        builder.setTitle(getResources().getString(R.string.sort_filelist_by));
        builder.show();
    }

    /**
     * Every confirmation toast on this screen goes through here, using the inherited context
     * field.
     */
    private void toast(CharSequence text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
}
