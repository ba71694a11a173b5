/*
 * Drives the playlist pane of the main activity. Playlists are created and renamed through text
 * dialogs answered by the inherited answer helper, opened to show their items, and deleted. Items
 * of an open playlist are saved, renamed, deleted and reordered by drag events fed through the
 * local longPress and drag helpers. Assertions read list rows, the visibility of placeholders and
 * menus, toasts, the database helpers and the fragment fields activePlaylist, runningPlaylistId
 * and runningPlaylistItemPosition. The tests also set those last two fields to pose a playing
 * item.
 */
package com.zaldador.musicfolderplayer.Fragment;

import android.view.DragEvent;
import android.view.View;
import android.widget.ListView;

import com.zaldador.musicfolderplayer.AbstractAppTest;
import com.zaldador.musicfolderplayer.Activity.MainActivity;
import com.zaldador.musicfolderplayer.Db.Helper.PlaylistHelperDb;
import com.zaldador.musicfolderplayer.Db.Helper.PlaylistItemHelperDb;
import com.zaldador.musicfolderplayer.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

public class PlaylistFragmentTest extends AbstractAppTest {

    @Test
    public void playlistsAreAddedOpenedRenamedAndDeleted() throws Exception {
        File music = new File(storage, "Music");
        MainActivity activity = launch();
        PlaylistFragment fragment = (PlaylistFragment) fragment(activity, "pane2");
        View pane = activity.findViewById(R.id.play_list_fragment);
        ListView playlists = pane.findViewById(R.id.collection);
        // With no playlists yet the empty placeholder shows; once one exists it hides.
        assertEquals(View.VISIBLE, pane.findViewById(R.id.empty_play_list).getVisibility());

        pane.findViewById(R.id.add_play_list_button).performClick();
        answer("Road");
        assertEquals("Playlist Road created", ShadowToast.getTextOfLatestToast());
        pane.findViewById(R.id.add_play_list_button).performClick();
        answer("Empty");
        // Playlists are listed in the order they were added, so getCollection()[0] below is Road.
        assertEquals(Arrays.asList("Road", "Empty"), rows(playlists, R.id.play_list_item));
        assertEquals(View.GONE, pane.findViewById(R.id.empty_play_list).getVisibility());

        int road = new PlaylistHelperDb(activity).getCollection()[0].getId();
        // Items are written straight to the database; their durations of 185000 and 1000 ms appear
        // as 3:05 and 0:01.
        new PlaylistItemHelperDb(activity).insertItemCollection(road, new ArrayList<File>(Arrays.asList(
                audio(music, "a.mp3", 185000), audio(music, "b.mp3", 1000))));
        click(playlists, 0);
        assertEquals("Road", title(activity));
        ListView items = pane.findViewById(R.id.play_list_item_collection);
        // Item positions are shown counting from 1.
        assertEquals(Arrays.asList("1", "2"), rows(items, R.id.play_list_item_position));
        assertEquals(Arrays.asList("a.mp3", "b.mp3"), rows(items, R.id.play_list_item_title));
        assertEquals(Arrays.asList("3:05", "0:01"), rows(items, R.id.play_list_item_duration));
        assertEquals(View.GONE, pane.findViewById(R.id.empty_play_list_item_collection).getVisibility());

        // Rotation: the retained fragment shows the open playlist in views of the new activity
        controller.recreate();
        // Views are looked up again because the old ones belong to the destroyed activity; idle
        // lets the open playlist be rebound first.
        idle();
        activity = controller.get();
        pane = activity.findViewById(R.id.play_list_fragment);
        playlists = pane.findViewById(R.id.collection);
        items = pane.findViewById(R.id.play_list_item_collection);
        assertSame(activity, items.getContext());
        assertEquals(Arrays.asList("a.mp3", "b.mp3"), rows(items, R.id.play_list_item_title));
        pane.findViewById(R.id.back_button_wrapper).performClick();
        idle();
        assertEquals(View.VISIBLE, pane.findViewById(R.id.play_list_wrapper).getVisibility());

        // Row 1 is Empty, which has no items, so its empty placeholder shows.
        click(playlists, 1);
        assertEquals(View.VISIBLE, pane.findViewById(R.id.empty_play_list_item_collection).getVisibility());
        activity.onBackPressed();
        idle();
        // Going back from an open playlist leaves activePlaylist null and restores the Playlists
        // title.
        assertNull(fragment.activePlaylist);
        assertEquals("Playlists", title(activity));

        contextMenu(activity, fragment, playlists, 0, R.id.action_menu_rename_playlist);
        answer("Trip");
        assertEquals("Road renamed to Trip", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("Trip", "Empty"), rows(playlists, R.id.play_list_item));

        FilelistFragment filelist = (FilelistFragment) fragment(activity, "pane1");
        // The file list's lastPlaylist is pointed at Road so the delete below can be seen to clear
        // it as well.
        filelist.lastPlaylist = new PlaylistHelperDb(activity).getById(road);
        contextMenu(activity, fragment, playlists, 0, R.id.action_menu_delete_playlist);
        assertEquals("Trip deleted", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("Empty"), rows(playlists, R.id.play_list_item));
        // Deleting a playlist also removes its items from the database.
        assertEquals(0, new PlaylistItemHelperDb(activity).getCollection(road).length);
        assertNull(filelist.lastPlaylist);
    }

    @Test
    public void itemsAreSavedDeletedRenamedAndDragged() throws Exception {
        File music = new File(storage, "Music");
        for (String name : new String[]{"a.mp3", "b.mp3", "c.mp3", "d.mp3", "e.mp3"}) {
            audio(music, name, 1000);
        }
        MainActivity activity = launch();
        PlaylistFragment fragment = (PlaylistFragment) fragment(activity, "pane2");
        View pane = activity.findViewById(R.id.play_list_fragment);
        // Row 1 opens Music, whose rows are a.mp3 to e.mp3; tapping row 3, d.mp3, builds a
        // temporary playlist of all five.
        click(fileList(activity), 1);
        click(fileList(activity), 3);
        ListView items = pane.findViewById(R.id.play_list_item_collection);
        // Saving names the temporary playlist, makes it non-temporary and hides the save button.
        pane.findViewById(R.id.save_temp_list_button).performClick();
        answer("Kept");
        assertEquals("Kept", title(activity));
        assertEquals(View.GONE, pane.findViewById(R.id.save_temp_list_button).getVisibility());
        assertFalse(new PlaylistHelperDb(activity).getById(fragment.activePlaylist.getId()).getIsTemp());

        // A long press followed by a drag that ends without moving selects the row and opens its
        // action menu; row 4 is e.mp3.
        longPress(items, 4);
        drag(items, DragEvent.ACTION_DRAG_ENDED, 0);
        assertEquals(View.VISIBLE, pane.findViewById(R.id.action_menu).getVisibility());
        pane.findViewById(R.id.action_menu_delete_playlist_item).performClick();
        assertEquals("e.mp3 deleted from the playlist", ShadowToast.getTextOfLatestToast());
        longPress(items, 0);
        drag(items, DragEvent.ACTION_DRAG_ENDED, 0);
        pane.findViewById(R.id.action_menu_rename_playlist_item).performClick();
        answer("first");
        assertEquals(Arrays.asList("first", "b.mp3", "c.mp3", "d.mp3"), rows(items, R.id.play_list_item_title));

        // c.mp3 plays; b.mp3 is dragged two rows down, then far below the last row
        fragment.runningPlaylistId = fragment.activePlaylist.getId();
        fragment.runningPlaylistItemPosition = 3;
        startedServices();
        // The drag starts at the middle of row 1, 1.5 rows down, so y of 2.5 and 3.5 rows are the
        // middles of rows 2 and 3. b.mp3 moves from index 1 to 3, and c.mp3 rises from 1-based
        // position 3 to 2, as does the running position sent to the service.
        int row = items.getChildAt(0).getHeight();
        longPress(items, 1);
        drag(items, DragEvent.ACTION_DRAG_LOCATION, row * 2.5f);
        drag(items, DragEvent.ACTION_DRAG_LOCATION, row * 3.5f);
        drag(items, DragEvent.ACTION_DRAG_ENDED, 0);
        assertEquals(Arrays.asList("first", "c.mp3", "d.mp3", "b.mp3"), rows(items, R.id.play_list_item_title));
        assertEquals(Arrays.asList("1", "2", "3", "4"), rows(items, R.id.play_list_item_position));
        assertEquals(2, fragment.runningPlaylistItemPosition);
        assertEquals(2, startedServices().get(0).getIntExtra("itemPosition", 0));

        // The drag runs through the middles of rows 1 to 5, but with four rows first stops at the
        // last index, 3. The running c.mp3 moves up from position 2 to 1.
        longPress(items, 0);
        for (int i = 1; i <= 5; i++) {
            drag(items, DragEvent.ACTION_DRAG_LOCATION, row * (i + 0.5f));
        }
        drag(items, DragEvent.ACTION_DRAG_ENDED, 0);
        assertEquals(Arrays.asList("c.mp3", "d.mp3", "b.mp3", "first"), rows(items, R.id.play_list_item_title));
        assertEquals(Arrays.asList("1", "2", "3", "4"), rows(items, R.id.play_list_item_position));
        assertEquals(1, fragment.runningPlaylistItemPosition);

        // b.mp3 plays and c.mp3, above it, is deleted
        fragment.runningPlaylistItemPosition = 3;
        startedServices();
        longPress(items, 0);
        drag(items, DragEvent.ACTION_DRAG_ENDED, 0);
        pane.findViewById(R.id.action_menu_delete_playlist_item).performClick();
        assertEquals(Arrays.asList("d.mp3", "b.mp3", "first"), rows(items, R.id.play_list_item_title));
        assertEquals(2, fragment.runningPlaylistItemPosition);
        assertEquals(2, startedServices().get(0).getIntExtra("itemPosition", 0));

        // A fifth of a row is no step: the row stays and its menu stays open
        longPress(items, 0);
        // y is the starting middle of row 0 plus a fifth of a row; the row keeps index 0, and the
        // menu opened by the press is still shown.
        drag(items, DragEvent.ACTION_DRAG_LOCATION, row * 0.5f + row / 5f);
        drag(items, DragEvent.ACTION_DRAG_ENDED, 0);
        assertEquals(Arrays.asList("d.mp3", "b.mp3", "first"), rows(items, R.id.play_list_item_title));
        assertEquals(View.VISIBLE, pane.findViewById(R.id.action_menu).getVisibility());
    }

    /**
     * A long press on a row; the system then starts the drag where the finger is.
     */
    private void longPress(ListView items, int position) {
        // Idling first lets pending layout and adapter updates finish before the child view is
        // read.
        idle();
        View row = items.getChildAt(position);
        items.getOnItemLongClickListener().onItemLongClick(items, row, position, position);
        // The drag starts at the row's vertical middle, from which later targets are counted.
        drag(items, DragEvent.ACTION_DRAG_STARTED, row.getTop() + row.getHeight() / 2f);
    }

    /**
     * Builds a DragEvent with only the action and y set, x zero and the other fields empty,
     * dispatches it to the list, then idles so the updates it causes run.
     */
    private void drag(ListView items, int action, float y) {
        items.dispatchDragEvent(DragEvent.obtain(action, 0, y, 0, 0, 0, null, null, null, null, null, false));
        idle();
    }
}
