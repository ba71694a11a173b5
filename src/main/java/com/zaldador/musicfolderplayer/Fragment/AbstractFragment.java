/*
 * Base fragment holding the state subclasses fill in: the context, root view, playlist database
 * helpers and a string settings map. Its helpers show a short toast through the stored context and
 * set the title on the host MainActivity, so context must be assigned before either is called.
 */
package com.zaldador.musicfolderplayer.Fragment;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Toast;

import com.zaldador.musicfolderplayer.Activity.MainActivity;
import com.zaldador.musicfolderplayer.Db.Helper.PlaylistHelperDb;
import com.zaldador.musicfolderplayer.Db.Helper.PlaylistItemHelperDb;

import java.util.HashMap;

public abstract class AbstractFragment extends Fragment {

    public HashMap<String, String> settings;

    protected Context context;
    protected View view;
    protected PlaylistHelperDb playlistHelperDb;
    protected PlaylistItemHelperDb playlistItemHelperDb;

    public void setPlaylistItemHelperDb(PlaylistItemHelperDb playlistItemHelperDb) {
        this.playlistItemHelperDb = playlistItemHelperDb;
    }

    protected void toast(CharSequence message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Throws ClassCastException when the stored context is not a MainActivity.
     */
    protected void setTitle(String title) {
        ((MainActivity) context).setTitle(title);
    }
}
