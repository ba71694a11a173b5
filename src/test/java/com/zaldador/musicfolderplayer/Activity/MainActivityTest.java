/*
 * Drives MainActivity from a first launch. It checks the title, the default root folder rows, the
 * empty playlist and the hidden player. It then checks the storage permission request, the
 * explanation dialog shown after a refusal, and the request made again from that dialog. A second
 * case checks the sliding pane moved by the Menu button, with the title following whichever pane
 * is shown.
 */
package com.zaldador.musicfolderplayer.Activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.widget.SlidingPaneLayout;
import android.view.View;

import com.zaldador.musicfolderplayer.AbstractAppTest;
import com.zaldador.musicfolderplayer.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AbstractAppTest {

    @Test
    public void startShowsRootFoldersAndAsksForStorageAgainAfterRefusal() {
        MainActivity activity = launch();

        assertEquals("Music Folder Player", title(activity));
        // Root and Music are the default top-level rows, naming the storage root and the Music
        // folder made in setUpStorage.
        assertEquals(Arrays.asList("Root", "Music"), rows(fileList(activity), R.id.list_item));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play_list_fragment).findViewById(R.id.empty_play_list).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.music_player_wrapper).getVisibility());

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, request.requestedPermissions);
        // The denial is fed back through the activity's own callback, as the system would deliver
        // it.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().contains("read the storage"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // A different request object proves the dialog's positive button asked for the permission
        // again.
        assertNotSame(request, shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void hamburgerSlidesThePaneAndTheTitleFollowsIt() {
        MainActivity activity = launch();
        SlidingPaneLayout pane = activity.findViewById(R.id.sp);
        // The pane starts open on the file list; opening row 1, Music, makes that folder's name
        // the title while the file list is shown.
        assertTrue(pane.isOpen());
        click(fileList(activity), 1);

        tap(activity.findViewById(R.id.toolbar), "Menu");
        // Without driving the slide, the pane never finishes moving, and the title would not
        // switch.
        settle(pane);
        assertEquals("Playlists", title(activity));
        tap(activity.findViewById(R.id.toolbar), "Menu");
        settle(pane);
        assertEquals("Music", title(activity));
    }

    /**
     * Drives the pane's slide, which a device does while drawing.
     */
    private void settle(SlidingPaneLayout pane) {
        // 50 steps of 20 ms advance the clock by one second, with computeScroll after each step
        // moving the slide on as a drawing pass would.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            pane.computeScroll();
        }
    }
}
