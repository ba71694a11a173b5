/*
 * Tracks where the user is while browsing the configured root folders and lists what each folder
 * holds. setRootFolderCollection sets the starting point. openFolder and openPreviousFolder move
 * currentFolder and currentRootFolder, and setCollection then rebuilds the shared collection array
 * that positions, titles and file lists read from. The listing keeps non-hidden folders and audio
 * files with known extensions, sorted with folders first. With several roots, a null
 * currentRootFolder means the root list itself is shown. With a single root, the browser starts
 * inside that root.
 */
package com.zaldador.musicfolderplayer.Helper;

import android.content.Context;

import com.zaldador.musicfolderplayer.Db.Domain.RootFolderDomainDb;
import com.zaldador.musicfolderplayer.R;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.regex.Pattern;

import org.apache.commons.io.FilenameUtils;

public class AudioFileSystemHelper {
    /**
     * Extensions are matched against the lower-cased path, so "SONG.MP3" is accepted.
     */
    private static List<String> supportedAudioFormats = Arrays.asList("3gp", "mp4", "m4a", "aac", "flac", "mp3", "mid", "xmf", "mxmf", "rtttl", "rtx", "ota", "imy", "ogg", "mkv", "wav");
    private Context context;

    /**
     * Must hold a "sort_filelist" entry parseable as an int, as built by
     * SharedPreferencesHelper.read, before any folder is listed.
     */
    public HashMap<String, String> settings;
    public ArrayList<File> rootFolderCollection;
    public RootFolderDomainDb[] rootFolderDbCollection;
    public File currentRootFolder;
    public String currentFolder;

    private RootFolderDomainDb currentRootFolderDb;
    /**
     * Entries currently shown, rebuilt by setCollection; positions passed to openFolder index into
     * it.
     */
    private File[] collection;

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Resets the selection so that no root is chosen. A single root puts currentFolder on that
     * root's path; several roots leave only a separator placeholder, since setCollection then
     * lists the roots instead.
     */
    public void setRootFolderCollection(RootFolderDomainDb[] rootFolderDbCollection) {
        this.currentRootFolder = null;
        this.rootFolderDbCollection = rootFolderDbCollection;
        this.rootFolderCollection = new ArrayList<File>();

        for(RootFolderDomainDb rootFolder : rootFolderDbCollection) {
            this.rootFolderCollection.add(new File(rootFolder.getPath()));
        }

        if(this.rootFolderCollection.size() == 1) {
            ListIterator<File> iterator = this.rootFolderCollection.listIterator();

            while (iterator.hasNext()) {
                this.currentFolder = iterator.next().toString();
            }
        } else {
            this.currentFolder = File.separator;
        }
    }

    public void openFolder(int positionItemSelected) {
        // When the root list is showing, collection is the root array, so the same position
        // selects the matching File and database entry below.
        this.currentFolder = collection[positionItemSelected].getAbsolutePath();

        // The root is only recorded on the first step in, and deeper steps keep it.
        if(this.currentRootFolder == null) {
            if(this.rootFolderCollection.size() != 1) {
                this.currentRootFolder = this.rootFolderCollection.get(positionItemSelected);
                this.currentRootFolderDb = this.rootFolderDbCollection[positionItemSelected];
            } else {
                this.currentRootFolder = this.rootFolderCollection.get(0);
                this.currentRootFolderDb = this.rootFolderDbCollection[0];
            }
        }
    }

    public void openPreviousFolder() {
        // Checked before currentFolder moves, because the test looks at the parent of the folder
        // being left.
        boolean gotoRootFolders = this.previousFolderIsRoot();

        if(this.rootFolderCollection.size() == 1) {
            this.currentFolder = (new File(this.currentFolder)).getParent();
        } else {
            // Leaving a root with several roots configured stores a display label instead of a
            // path; setCollection ignores it because currentRootFolder becomes null.
            this.currentFolder = gotoRootFolders ? this.context.getString(R.string.root_folders) : (new File(this.currentFolder)).getParent();
        }

        if(gotoRootFolders) {
            this.currentRootFolder = null;
        }
    }

    public boolean displayBackButton() {
        boolean displayButton = true;

        // With one root, the button shows only while inside it, since leaving it clears
        // currentRootFolder.
        if(this.rootFolderCollection.size() == 1) {
            displayButton = this.currentRootFolder == null ? false : true;
        } else {
            if(this.currentRootFolder == null || (this.previousFolderIsRoot() && this.rootFolderCollection.size() == 1)) {
                displayButton = false;
            }
        }

        return displayButton;
    }

    public String getCurrentFolderNameForTitle() {
        String folderTitle;

        if(this.currentRootFolder == null) {
            folderTitle = this.context.getString(R.string.app_name);
        } else {
            // The root folder itself is titled with its stored title, and any deeper folder with
            // its last path segment. For example, "/sdcard/Music/A" gives "A", and "/" splits to
            // an empty array and gives a separator.
            if(this.currentRootFolder.getAbsolutePath().equals(this.currentFolder)) {
                folderTitle = this.currentRootFolderDb.getTitle();
            } else {
                String[] explodedCurrentPath = this.currentFolder.split(File.separator);
                folderTitle = explodedCurrentPath.length == 0 ? File.separator : explodedCurrentPath[explodedCurrentPath.length - 1];
            }
        }

        return folderTitle;
    }

    public String getPreviousFolderNameForBackButton() {
        String folderTitle;

        if(this.rootFolderCollection.size() == 1) {
            folderTitle = this.getPreviousFolderRelPath();
        } else {
            // Yields the root-list label plus the relative path, for example "<label>/Music/A", or
            // the label alone when going back reaches the root list.
            folderTitle = this.context.getString(R.string.root_folders);

            if(!this.previousFolderIsRoot()) {
                folderTitle = folderTitle + File.separator + this.getPreviousFolderRelPath();
            }
        }

        return folderTitle;
    }

    /**
     * Strips the stored root path from the parent path, ensures a leading separator and prefixes
     * the root title. With root "/sdcard/Music" titled "Music" and current "/sdcard/Music/A/B",
     * the parent "/sdcard/Music/A" becomes "/A" and then "Music/A". Pattern.quote keeps path
     * characters from being read as regex.
     */
    private String getPreviousFolderRelPath() {
        File currentFolderFile = new File(this.currentFolder);
        String parentCurrentFolderPath = currentFolderFile.getParent();
        String relPath = parentCurrentFolderPath.replaceFirst(Pattern.quote(this.currentRootFolderDb.getPath()), "");

        if(relPath.length() != 0) {
            String firstRelPathCharacter = Character.toString(relPath.charAt(0));

            if(!firstRelPathCharacter.equals(File.separator)) {
                relPath = File.separator + relPath;
            }
        }

        relPath = this.currentRootFolderDb.getTitle() + relPath;

        return relPath;
    }

    private boolean previousFolderIsRoot() {
        boolean isRoot;
        File currentFolderFile = new File(this.currentFolder);
        String parentCurrentFolderPath = currentFolderFile.getParent();

        // Compares only path lengths. With root "/sdcard/Music" (14 chars): one root and current
        // "/sdcard/Music/A" gives parent length 14 <= 14, so true. Several roots with that current
        // give 14 < 14, so false, and only leaving "/sdcard/Music" itself (parent "/sdcard", 7)
        // returns to the root list.
        if(this.rootFolderCollection.size() == 1) {
            isRoot = parentCurrentFolderPath == null || parentCurrentFolderPath.length() <= this.currentRootFolder.getAbsolutePath().length() ? true : false;
        } else {
            isRoot = parentCurrentFolderPath == null || parentCurrentFolderPath.length() < this.currentRootFolder.getAbsolutePath().length() ? true : false;
        }

        return isRoot;
    }

    /**
     * Filters the array from the last setCollection call, so it must run after that.
     */
    public ArrayList<File> getFileCollection() {
        ArrayList<File> fileCollection = new ArrayList<File>();

        for(File file : this.collection) {
            if(!file.isDirectory()) {
                fileCollection.add(file);
            }
        }

        return fileCollection;
    }

    /**
     * Depth-first: files from each subfolder come before this folder's own files, each level in
     * the configured sort order.
     */
    public ArrayList<File> getFolderRecursiveFileCollection(File folder) {
        ArrayList<File> folderRecursiveFileCollection = new ArrayList<File>();
        ArrayList<File> fileCollection = new ArrayList<File>();

        for(File file : this.getFileCollection(folder)) {
            if(file.isDirectory()) {
                folderRecursiveFileCollection.addAll(this.getFolderRecursiveFileCollection(file));
            } else {
                fileCollection.add(file);
            }
        }

        folderRecursiveFileCollection.addAll(fileCollection);

        return folderRecursiveFileCollection;
    }

    public void setCollection() {
        // The root list is shown only while no root is chosen and more than one root exists;
        // otherwise currentFolder is listed from disk.
        this.collection = (this.currentRootFolder == null) && (this.rootFolderCollection.size() != 1) ? this.rootFolderCollection.toArray(new File[this.rootFolderCollection.size()]) : this.getFileCollection(new File(this.currentFolder));
    }

    public File[] getCollection() {
        return this.collection;
    }

    // Directories are sorted to the front, so counting stops at the first file
    public int getNumberOfDirectoriesInCollection() {
        int numberOfDirectoriesInCollection = 0;

        for(File file : this.collection) {
            if(!file.isDirectory()) {
                break;
            }

            numberOfDirectoriesInCollection++;
        }

        return numberOfDirectoriesInCollection;
    }

    /**
     * Lists one folder. listFiles gives null when the path is not a readable directory, and that
     * case, like an empty folder, yields an empty array.
     */
    private File[] getFileCollection(File folder) {
        File[] collection = folder.listFiles(new FileFilter() {
            public boolean accept(File file) {
                if(!file.isHidden()) {
                    String extension = FilenameUtils.getExtension(file.getAbsolutePath().toLowerCase());

                    if(file.isDirectory() || (supportedAudioFormats.contains(extension))) {
                        return true;
                    }
                }

                return false;
            }
        });

        if(collection != null && collection.length != 0) {
            final int sortFilelistValue = Integer.parseInt(settings.get("sort_filelist"));

            // A sort value other than the two known constants leaves the array in listFiles order.
            switch(sortFilelistValue) {
                case SharedPreferencesHelper.SORT_BY_NAME:
                    Arrays.sort(collection, new Comparator() {
                        public int compare(Object o1, Object o2) {
                            File f1 = (File) o1;
                            File f2 = (File) o2;

                            if (f1.isDirectory() && !f2.isDirectory()) {
                                return -1;
                            } else if (!f1.isDirectory() && f2.isDirectory()) {
                                return 1;
                            } else {
                                // Both comparators keep directories ahead of files, which the
                                // directory count relies on; within a group this compares full
                                // pathnames.
                                return f1.compareTo(f2);
                            }
                        }
                    });

                    break;
                case SharedPreferencesHelper.SORT_BY_DATE:
                    Arrays.sort(collection, new Comparator() {
                        public int compare(Object o1, Object o2) {
                            int sortCriteria = 0;
                            File f1 = (File) o1;
                            File f2 = (File) o2;

                            if(f1.isDirectory() && !f2.isDirectory()) {
                                sortCriteria = -1;
                            } else if(!f1.isDirectory() && f2.isDirectory()) {
                                sortCriteria = 1;
                            } else {
                                // Newest first; equal timestamps compare as 0 and keep no defined
                                // order.
                                if(f1.lastModified() > f2.lastModified()) {
                                    sortCriteria = -1;
                                } else if (f1.lastModified() < f2.lastModified()) {
                                    sortCriteria = 1;
                                }
                            }

                            return sortCriteria;
                        }
                    });

                    break;
            }
        } else {
            collection = new File[0];
        }

        return collection;
    }
}
