package com.zaldador.musicfolderplayer.Helper;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Plain folder browsing, every entry shown, for picking a root folder.
 */
public class FileSystemHelper {

    /**
     * Folders first, then files, each by name. Hidden entries are left out; a folder that can't be
     * read gives an empty array.
     */
    public File[] getCollection(String path) {
        File[] collection = new File(path).listFiles(new FileFilter() {
            public boolean accept(File file) {
                return !file.isHidden();
            }
        });

        if (collection == null) {
            return new File[0];
        }

        Arrays.sort(collection, new Comparator<File>() {
            public int compare(File f1, File f2) {
                if (f1.isDirectory() != f2.isDirectory()) {
                    return f1.isDirectory() ? -1 : 1;
                }
                return f1.getName().compareToIgnoreCase(f2.getName());
            }
        });

        return collection;
    }

    /**
     * For example "/sdcard/Music" gives "/sdcard", and "/music" gives "/".
     */
    public String getPreviousFolderPath(String path) {
        return new File(path).getParent();
    }

    /**
     * The last segment of the path, e.g. "Music" for "/sdcard/Music".
     */
    public String getFolderName(String path) {
        return new File(path).getName();
    }
}
