/*
 * Opens the info screen from the main menu and checks that the changelog dialog shows the first
 * entry's name, date and three change lines, that OK dismisses it, and that Up finishes the
 * activity.
 */
package com.zaldador.musicfolderplayer.Activity.Info;

import android.app.AlertDialog;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zaldador.musicfolderplayer.AbstractAppTest;
import com.zaldador.musicfolderplayer.Activity.MainActivity;
import com.zaldador.musicfolderplayer.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class IndexInfoActivityTest extends AbstractAppTest {

    @Test
    public void changelogDialogListsEachEntryAndUpCloses() throws Exception {
        MainActivity main = launch();
        shadowOf(main).clickMenuItem(R.id.action_info);
        IndexInfoActivity info = next(main);

        tap(info.findViewById(android.R.id.content), "Changelog");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView entries = dialog.findViewById(R.id.changelog_collection);
        View entry = row(entries, 0);
        assertEquals("1.0", text(entry, R.id.name_item));
        assertEquals("2026-12-17", text(entry, R.id.date_item));
        LinearLayout changes = entry.findViewById(R.id.changes_item_collection);
        // The changes are inflated as children of a LinearLayout rather than as list rows, so the
        // child count equals the number of changes and child 1 is the second change.
        assertEquals(3, changes.getChildCount());
        assertEquals("Playlists, shuffle and resume", ((TextView) changes.getChildAt(1).findViewById(R.id.item)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());

        // android.R.id.home is the toolbar's Up item; handling it should finish the info activity
        // and return to the main screen.
        shadowOf(info).clickMenuItem(android.R.id.home);
        assertTrue(info.isFinishing());
    }
}
