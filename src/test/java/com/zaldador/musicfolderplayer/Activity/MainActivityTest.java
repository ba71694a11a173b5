package com.zaldador.musicfolderplayer.Activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zaldador.musicfolderplayer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsRootFoldersAndAsksForStorageAgainAfterRefusal() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(activity.getMainLooper()).idle();

        assertEquals("Music Folder Player", ((TextView) activity.findViewById(R.id.activity_title)).getText().toString());
        ListView files = activity.findViewById(R.id.file_list_fragment).findViewById(R.id.collection);
        assertEquals(2, files.getAdapter().getCount());
        assertEquals("Root", ((TextView) files.getAdapter().getView(0, null, files).findViewById(R.id.list_item)).getText().toString());
        assertEquals("Music", ((TextView) files.getAdapter().getView(1, null, files).findViewById(R.id.list_item)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play_list_fragment).findViewById(R.id.empty_play_list).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.music_player_wrapper).getVisibility());

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().contains("read the storage"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(activity.getMainLooper()).idle();
        assertNotSame(request, shadowOf(activity).getLastRequestedPermission());
    }
}
