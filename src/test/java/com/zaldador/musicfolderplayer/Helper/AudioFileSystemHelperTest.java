/*
 * Checks the folder browser helper without any UI. A helper is built over an in-memory list of
 * root folders with a chosen sort setting, and its collection is loaded. Navigation then runs
 * through openFolder, setCollection and openPreviousFolder in sequence, with currentFolder and the
 * title and back labels checked at each step. Listing checks cover which files are kept and how
 * they are sorted.
 */
package com.zaldador.musicfolderplayer.Helper;

import com.zaldador.musicfolderplayer.AbstractAppTest;
import com.zaldador.musicfolderplayer.Db.Domain.RootFolderDomainDb;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class AudioFileSystemHelperTest extends AbstractAppTest {

    /**
     * Each root gets id i+1 and the title "Title " plus its folder name, and the sort value is
     * written into the settings map the helper reads; setCollection runs last so the collection is
     * loaded from these roots.
     */
    private AudioFileSystemHelper helper(int sort, File... roots) {
        AudioFileSystemHelper helper = new AudioFileSystemHelper();
        helper.setContext(RuntimeEnvironment.getApplication());
        helper.settings = new SharedPreferencesHelper(RuntimeEnvironment.getApplication()).read();
        helper.settings.put("sort_filelist", String.valueOf(sort));
        RootFolderDomainDb[] records = new RootFolderDomainDb[roots.length];
        for (int i = 0; i < roots.length; i++) {
            records[i] = new RootFolderDomainDb().setId(i + 1).setTitle("Title " + roots[i].getName()).setPath(roots[i].getAbsolutePath());
        }
        helper.setRootFolderCollection(records);
        helper.setCollection();
        return helper;
    }

    private List<String> names(File[] collection) {
        List<String> names = new ArrayList<String>();
        for (File file : collection) {
            names.add(file.getName());
        }
        return names;
    }

    @Test
    public void singleRootStartsInsideItAndLabelsBackWithItsTitle() throws Exception {
        File root = folder(storage, "Songs");
        File live = folder(folder(root, "Rock"), "Live");
        AudioFileSystemHelper helper = helper(SharedPreferencesHelper.SORT_BY_NAME, root);

        // With a single root the listing starts inside it, so its children show at once and no
        // back button is offered.
        assertEquals(List.of("Rock"), names(helper.getCollection()));
        assertFalse(helper.displayBackButton());
        helper.openFolder(0);
        helper.setCollection();
        assertEquals("Rock", helper.getCurrentFolderNameForTitle());
        assertEquals("Title Songs", helper.getPreviousFolderNameForBackButton());
        // A second openFolder(0) enters Live without reloading the collection, and the back label
        // already includes Rock.
        helper.openFolder(0);
        assertEquals("Title Songs/Rock", helper.getPreviousFolderNameForBackButton());
        assertEquals(live.getAbsolutePath(), helper.currentFolder);

        // Two steps back end at the single root itself rather than at a list of roots.
        helper.openPreviousFolder();
        helper.openPreviousFolder();
        assertEquals(root.getAbsolutePath(), helper.currentFolder);
        assertFalse(helper.displayBackButton());
    }

    @Test
    public void listingKeepsSupportedAudioAndFoldersFirstByNameOrNewest() throws Exception {
        File root = folder(storage, "Songs");
        folder(root, "zFolder");
        File old = audio(root, "a.MP3", 1000);
        File recent = audio(root, "b.flac", 1000);
        audio(root, ".secret.mp3", 1000);
        // The hidden .secret.mp3 and cover.jpg must be left out, while the upper-case MP3
        // extension is still kept.
        new File(root, "cover.jpg").createNewFile();
        // Modified times of 1000000000 and 2000000000 ms make b.flac the newer file.
        old.setLastModified(1000000000L);
        recent.setLastModified(2000000000L);

        AudioFileSystemHelper byName = helper(SharedPreferencesHelper.SORT_BY_NAME, root);
        assertEquals(List.of("zFolder", "a.MP3", "b.flac"), names(byName.getCollection()));
        assertEquals(1, byName.getNumberOfDirectoriesInCollection());
        assertEquals(2, byName.getFileCollection().size());
        AudioFileSystemHelper byDate = helper(SharedPreferencesHelper.SORT_BY_DATE, root);
        // Sorting by date keeps the folder first, then lists files newest first.
        assertEquals(List.of("zFolder", "b.flac", "a.MP3"), names(byDate.getCollection()));
    }
}
