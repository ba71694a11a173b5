/*
 * Checks temporary playlists: removeTempItem deletes the temporary playlist together with its
 * items and leaves ordinary playlists alone, and a playlist whose temporary tag was removed
 * survives as an ordinary one.
 */
package com.zaldador.musicfolderplayer.Db.Helper;

import android.content.Context;

import com.zaldador.musicfolderplayer.AbstractAppTest;
import com.zaldador.musicfolderplayer.Db.Domain.PlaylistDomainDb;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static org.junit.Assert.assertEquals;

public class PlaylistHelperDbTest extends AbstractAppTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void temporaryPlaylistIsReplacedWithItsItemsAndKeptOnceSaved() throws Exception {
        PlaylistHelperDb playlists = new PlaylistHelperDb(context);
        PlaylistItemHelperDb items = new PlaylistItemHelperDb(context);
        playlists.insertItem("Kept");
        int temp = playlists.insertTempItem("Temporary");
        // An item is attached so the removal below must also clear the temporary playlist's items.
        items.insertItem(temp, audio(new File(storage, "Music"), "a.mp3", 1000));
        assertEquals(true, playlists.getById(temp).getIsTemp());

        playlists.removeTempItem();
        assertEquals(1, playlists.getCollection().length);
        assertEquals(0, items.getCollection(temp).length);

        int saved = playlists.insertTempItem("Temporary");
        // Once its tag is removed, the playlist no longer counts as temporary, so the following
        // removeTempItem keeps it and two ordinary playlists remain.
        playlists.removeTempTagItem(saved);
        playlists.removeTempItem();
        PlaylistDomainDb[] collection = playlists.getCollection();
        assertEquals(2, collection.length);
        assertEquals(false, collection[1].getIsTemp());
    }
}
