/*
 * Exercises the file list pane of the main activity. Folders and audio files are created under the
 * test storage, the activity is launched, and rows are tapped or opened through the context menu.
 * Assertions then check the title, the back button label, the listed rows, the intents sent to the
 * playback service and the toasts shown. Steps within a test depend on order: the root list is
 * left by tapping row 1, Music, and later steps act on whatever folder earlier ones left open.
 * Playlists written through the database helpers are shared state that later assertions read back.
 */
package com.zaldador.musicfolderplayer.Fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;

import com.zaldador.musicfolderplayer.AbstractAppTest;
import com.zaldador.musicfolderplayer.Activity.MainActivity;
import com.zaldador.musicfolderplayer.Db.Domain.PlaylistItemDomainDb;
import com.zaldador.musicfolderplayer.Db.Helper.PlaylistHelperDb;
import com.zaldador.musicfolderplayer.Db.Helper.PlaylistItemHelperDb;
import com.zaldador.musicfolderplayer.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class FilelistFragmentTest extends AbstractAppTest {

    @Test
    public void browseOpensRootAndSubfolderAndGoesBackUp() throws Exception {
        File music = new File(storage, "Music");
        folder(music, "Album");
        audio(music, "b.mp3", 1000);
        audio(music, "a.ogg", 1000);
        // The text file, hidden file and hidden folder set up here must all stay out of the
        // listing checked below, which holds only Album, a.ogg and b.mp3: the folder first, then
        // the files by name.
        new File(music, "notes.txt").createNewFile();
        audio(music, ".hidden.mp3", 1000);
        folder(music, ".hiddenFolder");
        MainActivity activity = launch();
        ListView files = fileList(activity);
        View back = activity.findViewById(R.id.file_list_fragment).findViewById(R.id.back_button_wrapper);

        // The root list shows no back button; opening Music at row 1 makes it visible, labelled
        // with the root list's name.
        assertEquals(View.GONE, back.getVisibility());
        click(files, 1);
        assertEquals("Music", title(activity));
        assertEquals(View.VISIBLE, back.getVisibility());
        assertEquals("Root folders", text(back, R.id.back_button));
        assertEquals(Arrays.asList("Album", "a.ogg", "b.mp3"), rows(files, R.id.list_item));

        click(files, 0);
        assertEquals("Album", title(activity));
        // The back label joins every level above the current one with a slash, so two levels deep
        // it reads Root folders/Music.
        assertEquals("Root folders/Music", text(back, R.id.back_button));

        // Rotation: the retained fragment shows the same folder in views of the new activity
        controller.recreate();
        // Views are looked up again after recreation because the old ones belong to the destroyed
        // activity; assertSame checks the list now uses the new activity as its context.
        activity = controller.get();
        files = fileList(activity);
        back = activity.findViewById(R.id.file_list_fragment).findViewById(R.id.back_button_wrapper);
        assertSame(activity, files.getContext());
        assertEquals("Album", title(activity));
        assertEquals("Root folders/Music", text(back, R.id.back_button));

        // The back button and the system back key each go up one level: from Album to Music, then
        // from Music to the root list, where the app name is the title and the back button hides
        // again.
        back.performClick();
        assertEquals("Music", title(activity));
        activity.onBackPressed();
        assertEquals("Music Folder Player", title(activity));
        assertEquals(Arrays.asList("Root", "Music"), rows(files, R.id.list_item));
        assertEquals(View.GONE, back.getVisibility());

        // Restored after the process was killed: new fragments list the root folders again
        Bundle state = new Bundle();
        // The state is saved, the activity destroyed, and a fresh one built from that bundle; idle
        // lets queued work finish before the rows are read.
        controller.saveInstanceState(state).pause().stop().destroy();
        activity = Robolectric.buildActivity(MainActivity.class).setup(state).get();
        idle();
        assertEquals(Arrays.asList("Root", "Music"), rows(fileList(activity), R.id.list_item));
        click(fileList(activity), 1);
        assertEquals(Arrays.asList("Album", "a.ogg", "b.mp3"), rows(fileList(activity), R.id.list_item));
    }

    @Test
    public void tapOnFileBuildsTemporaryPlaylistOfItsFolderAndPlaysFromIt() throws Exception {
        File music = new File(storage, "Music");
        folder(music, "Album");
        audio(music, "a.mp3", 61000);
        audio(music, "b.mp3", 1000);
        MainActivity activity = launch();
        ListView files = fileList(activity);
        click(files, 1);
        // An older temporary playlist exists before the tap; the count of one asserted later shows
        // that the tap leaves a single playlist.
        new PlaylistHelperDb(activity).insertTempItem("Old temporary");
        // Called only to drain the intents recorded so far, so the next read holds just those
        // caused by the tap, as the exact action lists below require.
        startedServices();

        // Rows are Album, a.mp3 and b.mp3, so row 2 is b.mp3 and the intent carries position 2;
        // the folder is left out of the collection, which holds only the two files.
        click(files, 2);
        List<Intent> started = startedServices();
        assertEquals(Arrays.asList("ACTION_UPDATE_ITEM_POSITION_IN_PLAYLIST", "ACTION_UPDATE_PLAYLIST_ITEM_COLLECTION", "ACTION_PLAY"), actions(started));
        assertEquals(2, started.get(0).getIntExtra("itemPosition", 0));
        PlaylistItemDomainDb[] collection = (PlaylistItemDomainDb[]) started.get(1).getSerializableExtra("playlistItemCollection");
        assertEquals("a.mp3", collection[0].getTitle());
        // A duration of 61000 ms is shown as minutes and two-digit seconds, 1:01.
        assertEquals("1:01", collection[0].getDuration());
        assertEquals(2, collection.length);
        assertEquals("Playlist Temporary playlist created", ShadowToast.getTextOfLatestToast());
        ListView items = activity.findViewById(R.id.play_list_item_collection);
        assertEquals(Arrays.asList("a.mp3", "b.mp3"), rows(items, R.id.play_list_item_title));
        assertEquals(1, new PlaylistHelperDb(activity).getCollection().length);

        // A second tap in the same folder sends only a position update and play, with no new
        // collection; row 1, a.mp3, carries position 1.
        click(files, 1);
        started = startedServices();
        assertEquals(Arrays.asList("ACTION_UPDATE_ITEM_POSITION_IN_PLAYLIST", "ACTION_PLAY"), actions(started));
        assertEquals(1, started.get(0).getIntExtra("itemPosition", 0));
    }

    @Test
    public void contextMenuPlaysAndAddsFilesAndFolders() throws Exception {
        File music = new File(storage, "Music");
        File album = folder(music, "Album");
        audio(album, "c.mp3", 1000);
        audio(folder(album, "Disc"), "d.mp3", 1000);
        folder(music, "Empty");
        audio(music, "a.mp3", 1000);
        // An empty file named like audio, which cannot be read; rows in Music are Album, Empty,
        // a.mp3 and broken.mp3, so it sits at row 3.
        new File(music, "broken.mp3").createNewFile();
        MainActivity activity = launch();
        FilelistFragment fragment = (FilelistFragment) fragment(activity, "pane1");
        ListView files = fileList(activity);
        click(files, 1);
        PlaylistHelperDb playlists = new PlaylistHelperDb(activity);
        playlists.insertItem("Favourites");

        // The expected list pins the exact order of intents, including two position updates before
        // the collection is sent.
        contextMenu(activity, fragment, files, 2, R.id.action_menu_play_file);
        assertEquals(Arrays.asList("ACTION_UPDATE_ITEM_POSITION_IN_PLAYLIST", "ACTION_UPDATE_ITEM_POSITION_IN_PLAYLIST", "ACTION_UPDATE_PLAYLIST_ITEM_COLLECTION", "ACTION_PLAY"), actions(startedServices()));
        ListView items = activity.findViewById(R.id.play_list_item_collection);
        assertEquals(Arrays.asList("a.mp3"), rows(items, R.id.play_list_item_title));

        // Playing Album collects c.mp3 and the d.mp3 of its Disc subfolder, listed with d.mp3
        // first; the playlist fills only later, so the test polls until two rows show.
        contextMenu(activity, fragment, files, 0, R.id.action_menu_play_folder);
        waitFor(() -> items.getAdapter().getCount() == 2);
        assertEquals(Arrays.asList("d.mp3", "c.mp3"), rows(items, R.id.play_list_item_title));

        // Row 1 is the Empty folder, which yields only a toast.
        contextMenu(activity, fragment, files, 1, R.id.action_menu_play_folder);
        waitFor(() -> "This folder has no audio files".equals(ShadowToast.getTextOfLatestToast()));

        contextMenu(activity, fragment, files, 2, R.id.action_menu_add_to_playlist);
        ListView picker = latestDialog().findViewById(R.id.playlist_collection);
        // The picker lists the saved playlist and the temporary one made earlier in this test.
        assertEquals(Arrays.asList("Favourites", "Temporary playlist"), rows(picker, R.id.play_list_item));
        click(picker, 0);
        waitFor(() -> "a.mp3 added to Favourites".equals(ShadowToast.getTextOfLatestToast()));

        // This overload returns the built menu without choosing an item, so its entries can be
        // read; after an add, it offers the last used playlist by name.
        Menu menu = contextMenu(fragment, files, 0);
        assertEquals("Add to Favourites", menu.findItem(R.id.action_menu_add_to_last_playlist).getTitle().toString());
        assertTrue(menu.findItem(R.id.action_menu_add_to_last_playlist).isVisible());
        contextMenu(activity, fragment, files, 0, R.id.action_menu_add_to_last_playlist);
        waitFor(() -> "Album added to Favourites".equals(ShadowToast.getTextOfLatestToast()));
        int favourites = playlists.getCollection()[0].getId();
        // Favourites ends with three items: a.mp3 from the first add plus c.mp3 and d.mp3 from
        // Album.
        assertEquals(3, new PlaylistItemHelperDb(activity).getCollection(favourites).length);

        contextMenu(activity, fragment, files, 3, R.id.action_menu_play_file);
        // The unreadable file fails with a toast that names it.
        assertEquals("Unable to get broken.mp3", ShadowToast.getTextOfLatestToast());
    }
}
