/*
 * Checks that playlist item positions stay a gapless 1..n sequence through batch insert, delete,
 * single insert and moves. A batch naming a missing file throws ItemNotFoundException with that
 * file's name and keeps the items inserted before it.
 */
package com.zaldador.musicfolderplayer.Db.Helper;

import android.content.Context;

import com.zaldador.musicfolderplayer.AbstractAppTest;
import com.zaldador.musicfolderplayer.Db.Domain.PlaylistItemDomainDb;
import com.zaldador.musicfolderplayer.Exception.ItemNotFoundException;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

public class PlaylistItemHelperDbTest extends AbstractAppTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Renders each item as its position followed by the first letter of its title, e.g. "1a 2b",
     * so one string shows order and numbering together.
     */
    private String order(PlaylistItemHelperDb items, int playlistId) {
        StringBuilder order = new StringBuilder();
        for (PlaylistItemDomainDb item : items.getCollection(playlistId)) {
            order.append(item.getPosition()).append(item.getTitle().charAt(0)).append(' ');
        }
        return order.toString().trim();
    }

    @Test
    public void positionsStayOneToNOnInsertDeleteAndMove() throws Exception {
        File music = new File(storage, "Music");
        PlaylistHelperDb playlists = new PlaylistHelperDb(context);
        playlists.insertItem("List");
        int id = playlists.getCollection()[0].getId();
        PlaylistItemHelperDb items = new PlaylistItemHelperDb(context);
        ArrayList<File> files = new ArrayList<File>();
        for (String name : new String[]{"a.mp3", "b.mp3", "c.mp3", "d.mp3"}) {
            files.add(audio(music, name, 1000));
        }
        items.insertItemCollection(id, files);
        assertEquals("1a 2b 3c 4d", order(items, id));

        // Deleting b at position 2 shifts c and d down one, giving 1a 2c 3d.
        items.deleteItem(items.getCollection(id)[1]);
        assertEquals("1a 2c 3d", order(items, id));
        items.insertItem(id, audio(music, "e.mp3", 1000));
        assertEquals("1a 2c 3d 4e", order(items, id));
        // Moving e from position 4 to 1 pushes a, c and d down one; moving a from 2 to 3 then
        // swaps it with c.
        items.updateItemPosition(items.getCollection(id)[3], 1);
        assertEquals("1e 2a 3c 4d", order(items, id));
        items.updateItemPosition(items.getCollection(id)[1], 3);
        assertEquals("1e 2c 3a 4d", order(items, id));

        // g.mp3 is never created, so it is the missing file; a copy of the list is passed to the
        // insert.
        List<File> broken = new ArrayList<File>(List.of(audio(music, "f.mp3", 1000), new File(music, "g.mp3")));
        try {
            items.insertItemCollection(id, new ArrayList<File>(broken));
            fail();
        } catch (ItemNotFoundException e) {
            assertEquals("g.mp3", e.getMessage());
        }
        // f, inserted before the failure, stays at position 5, so the batch is not undone when g
        // fails.
        assertEquals("1e 2c 3a 4d 5f", order(items, id));
    }
}
