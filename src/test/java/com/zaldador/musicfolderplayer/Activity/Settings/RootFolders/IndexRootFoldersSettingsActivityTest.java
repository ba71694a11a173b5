/*
 * Walks through root folder settings. The default Root and Music folders are listed with their
 * paths, then renamed and removed through the context menu while the main file list follows each
 * change. A folder is then added through the browser, whose back row and system back move up
 * through folders. A second case checks the browser at the filesystem root, where back closes it.
 */
package com.zaldador.musicfolderplayer.Activity.Settings.RootFolders;

import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.zaldador.musicfolderplayer.AbstractAppTest;
import com.zaldador.musicfolderplayer.Activity.MainActivity;
import com.zaldador.musicfolderplayer.Activity.Settings.IndexSettingsActivity;
import com.zaldador.musicfolderplayer.Db.Helper.RootFolderHelperDb;
import com.zaldador.musicfolderplayer.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class IndexRootFoldersSettingsActivityTest extends AbstractAppTest {

    /**
     * This activity registers the context menu itself, so the menu is built and dispatched on the
     * activity rather than through a fragment as in the base helper.
     */
    private void contextMenu(IndexRootFoldersSettingsActivity activity, ListView list, int position, int itemId) {
        ContextMenu menu = new ContextMenuBuilder(activity);
        activity.onCreateContextMenu(menu, list, new AdapterView.AdapterContextMenuInfo(row(list, position), position, position));
        activity.onContextItemSelected(menu.findItem(itemId));
        idle();
    }

    /**
     * Reads the folder path the browser currently shows; it overloads the base folder(File,
     * String) by parameter type.
     */
    private String folder(SelectRootFoldersSettingsActivity select) {
        return ((TextView) select.findViewById(R.id.root_folder_name)).getText().toString();
    }

    @Test
    public void rootFoldersAreRenamedRemovedAndAddedByBrowsing() throws Exception {
        File music = new File(storage, "Music");
        audio(music, "a.mp3", 1000);
        // A loose file at the storage root gives the browser a file row next to the Music folder.
        audio(storage, "loose.mp3", 1000);
        MainActivity main = launch();
        shadowOf(main).clickMenuItem(R.id.action_settings);
        IndexSettingsActivity settings = next(main);
        tap(settings.findViewById(android.R.id.content), "Root folders");
        IndexRootFoldersSettingsActivity roots = next(settings);
        ListView list = roots.findViewById(R.id.root_folder_collection);
        assertEquals(Arrays.asList("Root", "Music"), rows(list, R.id.rootfolder_item_name));
        assertEquals(Arrays.asList(storage.getAbsolutePath(), music.getAbsolutePath()), rows(list, R.id.rootfolder_item_path));

        contextMenu(roots, list, 1, R.id.action_menu_rename_root_folder);
        answer("Songs");
        assertEquals("Music renamed to Songs", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("Root", "Songs"), rows(list, R.id.rootfolder_item_name));
        // The main file list shows root folder names at the top level, so the rename appears there
        // at once.
        assertEquals(Arrays.asList("Root", "Songs"), rows(fileList(main), R.id.list_item));
        contextMenu(roots, list, 0, R.id.action_menu_remove_root_folder);
        assertEquals("Root removed", ShadowToast.getTextOfLatestToast());
        // With only Songs left, the main list shows that folder's content instead of a list of
        // roots.
        assertEquals(Arrays.asList("a.mp3"), rows(fileList(main), R.id.list_item));
        // After the first removal Songs has moved to position 0.
        contextMenu(roots, list, 0, R.id.action_menu_remove_root_folder);
        assertEquals(View.VISIBLE, roots.findViewById(R.id.empty_root_folder_list).getVisibility());

        tap(roots.findViewById(android.R.id.content), "Add root folder");
        SelectRootFoldersSettingsActivity select = next(roots);
        ListView entries = select.findViewById(R.id.root_folder_select_collection);
        assertEquals(storage.getAbsolutePath(), folder(select));
        assertEquals(Arrays.asList("Music", "loose.mp3"), rows(entries, R.id.list_item));
        // Folder rows and file rows are told apart by text color.
        assertNotEquals(((TextView) row(entries, 0).findViewById(R.id.list_item)).getCurrentTextColor(),
                ((TextView) row(entries, 1).findViewById(R.id.list_item)).getCurrentTextColor());
        // Clicking a file row does not change the browsed folder.
        click(entries, 1);
        assertEquals(storage.getAbsolutePath(), folder(select));
        click(entries, 0);
        assertEquals(music.getAbsolutePath(), folder(select));
        select.findViewById(R.id.back_button_wrapper).performClick();
        assertEquals(storage.getAbsolutePath(), folder(select));
        // System back also goes up one folder, here to the storage directory's parent.
        select.onBackPressed();
        assertEquals(storage.getParent(), folder(select));
        // Re-enters the storage folder by its name among the parent's entries, then row 0, Music,
        // since folders are listed first.
        click(entries, rows(entries, R.id.list_item).indexOf(storage.getName()));
        click(entries, 0);
        // OK adds the browsed folder under its last path segment and closes the browser.
        tap(select.findViewById(android.R.id.content), "OK");
        assertEquals("Music added to the root folders", ShadowToast.getTextOfLatestToast());
        assertTrue(select.isFinishing());
        assertEquals(Arrays.asList("Music"), rows(list, R.id.rootfolder_item_name));
        assertEquals(Arrays.asList("a.mp3"), rows(fileList(main), R.id.list_item));

        tap(roots.findViewById(android.R.id.content), "Add root folder");
        select = next(roots);
        tap(select.findViewById(android.R.id.content), "Cancel");
        assertTrue(select.isFinishing());
        // Cancel adds nothing, so the database still holds the one root folder added above.
        assertEquals(1, new RootFolderHelperDb(roots).getCollection().length);
    }

    @Test
    public void folderBrowserAtSlashHidesItsBackRowAndSystemBackCloses() {
        // Built without an intent, so the browser starts from its default folder.
        SelectRootFoldersSettingsActivity select = Robolectric.buildActivity(SelectRootFoldersSettingsActivity.class).setup().get();
        // At most 20 back steps reach "/", so the loop cannot run forever if the path never gets
        // there.
        for (int i = 0; i < 20 && !folder(select).equals("/"); i++) {
            select.onBackPressed();
        }
        assertEquals("/", folder(select));
        // At "/" there is no parent, so the back row is hidden and the next system back finishes
        // the browser instead of going up.
        assertEquals(View.GONE, select.findViewById(R.id.back_button_wrapper).getVisibility());
        select.onBackPressed();
        assertTrue(select.isFinishing());
    }
}
