/*
 * Browses the audio folder tree in a list and turns taps and context-menu choices into playlists
 * stored in the database, reporting each result to the host activity through
 * OnFragmentInteractionListener. loadFileList rebuilds the adapter from the folder helper's
 * current collection and is rerun after every folder change. Tapping a file builds a temporary
 * playlist from its folder, unless that folder's unchanged temporary playlist can simply be
 * played; context actions play one file or a whole folder, or append to a stored playlist.
 * Database writes for folders and additions run on worker threads locked on the fragment, then
 * LoadPlaylistItemCollectionFromDatabaseTask reloads the items, starts playback when
 * resumePlaylistId is set and closes the progress dialog.
 */
package com.zaldador.musicfolderplayer.Fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.zaldador.musicfolderplayer.Activity.MainActivity;
import com.zaldador.musicfolderplayer.Adapter.FilelistAdapter;
import com.zaldador.musicfolderplayer.Adapter.PlaylistAdapter;
import com.zaldador.musicfolderplayer.Db.Domain.PlaylistDomainDb;
import com.zaldador.musicfolderplayer.Db.Domain.PlaylistItemDomainDb;
import com.zaldador.musicfolderplayer.Db.Helper.PlaylistHelperDb;
import com.zaldador.musicfolderplayer.Db.Helper.PlaylistItemHelperDb;
import com.zaldador.musicfolderplayer.Db.Helper.RootFolderHelperDb;
import com.zaldador.musicfolderplayer.Exception.ItemNotFoundException;
import com.zaldador.musicfolderplayer.Helper.AudioFileSystemHelper;
import com.zaldador.musicfolderplayer.R;

import java.io.File;
import java.util.ArrayList;

public class FilelistFragment extends AbstractFragment implements View.OnClickListener {

    /**
     * Path the adapter highlights; each new adapter receives it, and highlightRunningPlaylistItem
     * pushes it to the current one.
     */
    public String runningItemPath = null;
    /**
     * Playlist most recently created or added to; while set, the context menu offers adding to it,
     * with its title in the entry.
     */
    public PlaylistDomainDb lastPlaylist = null;

    public final AudioFileSystemHelper audioFileSystemHelper = new AudioFileSystemHelper();

    private FilelistAdapter fileListAdapter;
    private ListView foldersView;
    /**
     * Parent folder of the last file tapped; a later tap in the same folder can reuse the
     * temporary playlist instead of rebuilding it.
     */
    private String clickedItemPath;
    /**
     * Item long-pressed for the context menu; every context action and both worker threads read
     * it.
     */
    private File selectedItem = null;
    private ProgressDialog progressDialog;
    /**
     * Id of a temporary playlist just built, which the load task makes active and plays;
     * addToPlaylist sets it to null so that adding to a playlist does not start playback.
     */
    private Integer resumePlaylistId;
    private RootFolderHelperDb rootFolderHelperDb;
    /**
     * Kept from onCreateView so the playlist choice dialog can inflate its layout later.
     */
    private LayoutInflater inflater;
    private ViewGroup container;

    protected OnFragmentInteractionListener mListener;

    public FilelistFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance survives recreation, with the folder it shows; onCreateView builds the view
        // again for the new activity.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Runs on every call: a retained instance gets a new activity, whose listener, view and
        // dialog replace the old ones.
        // Throws ClassCastException if the host does not implement the listener.
        mListener = (OnFragmentInteractionListener) context;

        // setting database helpers
        playlistHelperDb = new PlaylistHelperDb(context);
        playlistItemHelperDb = new PlaylistItemHelperDb(context);
        rootFolderHelperDb = new RootFolderHelperDb(context);

        audioFileSystemHelper.setContext(context);
        // Root folders must be loaded before loadFileList lists anything. A retained instance
        // keeps the folder it shows.
        if (audioFileSystemHelper.rootFolderCollection == null) {
            audioFileSystemHelper.setRootFolderCollection(rootFolderHelperDb.getCollection());
        }

        this.inflater = inflater;
        this.container = container;
        view = inflater.inflate(R.layout.fragment_filelist, container, false);
        view.findViewById(R.id.back_button_wrapper).setOnClickListener(this);
        foldersView = (ListView) view.findViewById(R.id.collection);

        loadFileList();

        setProcessDialog();

        return view;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        // Stores the long-pressed row's File for the later menu actions; folders get the folder
        // menu, files the file menu.
        selectedItem = (File) ((ListView) view).getItemAtPosition(((AdapterView.AdapterContextMenuInfo) menuInfo).position);
        getActivity().getMenuInflater().inflate(selectedItem.isDirectory() ? R.menu.action_menu_folder : R.menu.action_menu_file, menu);
        // The add-to-last-playlist entry shows only once a playlist has been created or added to,
        // with that playlist's title formatted into it.
        if (lastPlaylist != null) {
            menu.findItem(R.id.action_menu_add_to_last_playlist).setTitle(String.format(getResources().getString(R.string.action_menu_add_to_last_playlist), lastPlaylist.getTitle()));
            menu.findItem(R.id.action_menu_add_to_last_playlist).setVisible(true);
        } else {
            menu.findItem(R.id.action_menu_add_to_last_playlist).setVisible(false);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case R.id.action_menu_play_file:
                // A single-file playlist plays its only item; positions passed to the activity are
                // 1-based.
                mListener.setItemPositionInPlaylistFragmentInteraction(1);
                createSingleFileTempPlaylist();
                return true;

            case R.id.action_menu_add_to_last_playlist:
                addToPlaylist(lastPlaylist.getId());
                return true;

            case R.id.action_menu_add_to_playlist:
                // Playlists are read off the UI thread; the choice dialog opens when the task
                // finishes.
                new LoadPlaylistInActionMenuTask().execute((Void) null);
                return true;

            case R.id.action_menu_play_folder:
                // The recursive scan runs on a worker, so the dialog goes up first; the load task
                // or the empty branch below dismisses it.
                progressDialog.show();
                new Thread() {
                    @Override
                    public void run() {
                        // Locking on the fragment keeps this from overlapping addToPlaylist's
                        // thread; both read selectedItem and write resumePlaylistId and
                        // lastPlaylist.
                        synchronized (FilelistFragment.this) {
                            ArrayList<File> collection;
                            // Inside a root folder, or with a single root folder, the selected
                            // item is scanned as is; at the top level with several roots, a new
                            // File is built from its path first.
                            if (audioFileSystemHelper.currentRootFolder != null || audioFileSystemHelper.rootFolderCollection.size() == 1) {
                                collection = audioFileSystemHelper.getFolderRecursiveFileCollection(selectedItem);
                            } else {
                                collection = audioFileSystemHelper.getFolderRecursiveFileCollection(new File(selectedItem.getPath()));
                            }
                            if (collection.size() != 0) {
                                mListener.setItemPositionInPlaylistFragmentInteraction(1);
                                createFolderTempPlaylist(collection);
                                // Marked changed after the build, so a later file tap in this
                                // folder rebuilds the folder playlist instead of replaying this
                                // recursive one.
                                mListener.setTempPlaylistIsUnchangedFragmentInteraction(false);
                            } else {
                                // Nothing to play, so no load task will run and the dialog is
                                // closed here.
                                progressDialog.dismiss();
                                toastFromNonUiThread(getResources().getString(R.string.toast_folder_collection_is_empty));
                            }
                        }
                    }
                }.start();
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_button_wrapper:
                onClickBackButton();
                break;
        }
    }


    /**
     * Needs the adapter built by loadFileList; redraws the rows with the new highlighted path.
     */
    public void highlightRunningPlaylistItem() {
        fileListAdapter.highlightedPath = runningItemPath;
        fileListAdapter.notifyDataSetChanged();
    }

    /**
     * Reloads root folders from the database, resets the title to the app name and relists the
     * current collection.
     */
    public void updateRootFolderCollection() {
        audioFileSystemHelper.setRootFolderCollection(rootFolderHelperDb.getCollection());
        setTitle(getResources().getString(R.string.app_name));
        loadFileList();
    }

    public void onClickBackButton() {
        audioFileSystemHelper.openPreviousFolder();
        loadFileList();
        setTitle(audioFileSystemHelper.getCurrentFolderNameForTitle());
    }

    /**
     * Builds a fresh adapter each time rather than updating the old one; the back button is set up
     * first from the current folder state.
     */
    public void loadFileList() {
        setBackButton();
        audioFileSystemHelper.setCollection();
        // Root-folder database records reach the adapter only at the top level, when no root
        // folder is open; inside one it gets null.
        fileListAdapter = new FilelistAdapter(
            context,
            android.R.layout.simple_list_item_1,
            audioFileSystemHelper.getCollection(),
            settings,
            (audioFileSystemHelper.currentRootFolder == null ? audioFileSystemHelper.rootFolderDbCollection : null),
            runningItemPath
        );
        foldersView.setAdapter(fileListAdapter);
        foldersView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int itemPosition, long id) {
                File clickedItem = audioFileSystemHelper.getCollection()[itemPosition];
                if (clickedItem.isDirectory()) {
                    // open new folder
                    audioFileSystemHelper.openFolder(itemPosition);
                    loadFileList();
                    setTitle(audioFileSystemHelper.getCurrentFolderNameForTitle());
                } else {
                    // select file from folder and create folder temp playlist
                    mListener.setItemPositionInPlaylistFragmentInteraction(itemPosition + 1 - audioFileSystemHelper.getNumberOfDirectoriesInCollection());
                    // Rebuilds on the first file tap, on a tap in another folder, or when the
                    // temporary playlist was changed since; otherwise the position set above is
                    // played from the existing playlist.
                    if (clickedItemPath == null || !clickedItemPath.equals(clickedItem.getParent()) || !mListener.tempPlaylistIsUnchangedFragmentInteraction()) {
                        clickedItemPath = clickedItem.getParent();
                        createFolderTempPlaylist(audioFileSystemHelper.getFileCollection());
                        // The temporary playlist now matches this folder, so the next tap here
                        // just plays.
                        mListener.setTempPlaylistIsUnchangedFragmentInteraction(true);
                        // resumePlaylistId already holds the new temporary playlist's id, assigned
                        // synchronously in createFolderTempPlaylist.
                        mListener.setRunningPlaylistIdFragmentInteraction(resumePlaylistId);
                    } else {
                        mListener.playAudioFragmentInteraction();
                    }
                }
            }
        });
        registerForContextMenu(foldersView);
    }

    /**
     * Toasts are shown on the UI thread, so worker threads post them through the activity, which
     * must be the MainActivity.
     */
    private void toastFromNonUiThread(final String toastMessage) {
        ((MainActivity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                toast(toastMessage);
            }
        });
    }

    private void addToPlaylist(final int playlistId) {
        // Only folders show the dialog, for the recursive scan; single-file additions run without
        // it.
        if (selectedItem.isDirectory()) progressDialog.show();
        new Thread() {
            @Override
            public void run() {
                synchronized (FilelistFragment.this) {
                    String failedItem = null;
                    // Cleared so the load task neither switches the active playlist nor starts
                    // playback; adding only refreshes the list.
                    resumePlaylistId = null;
                    try {
                        if (selectedItem.isDirectory()) {
                            playlistItemHelperDb.insertItemCollection(playlistId, audioFileSystemHelper.getFolderRecursiveFileCollection(selectedItem));
                        } else {
                            playlistItemHelperDb.insertItem(playlistId, selectedItem);
                        }
                    } catch (ItemNotFoundException e) {
                        // The exception message names the item that could not be read and replaces
                        // the success toast.
                        failedItem = e.getMessage();
                    }
                    // Whichever playlist was changed, the next file tap rebuilds the folder
                    // playlist.
                    mListener.setTempPlaylistIsUnchangedFragmentInteraction(false);
                    // Refetched so the add-to-last-playlist entry names this playlist.
                    lastPlaylist = playlistHelperDb.getById(playlistId);
                    // If the changed playlist is the active one, its items are reloaded and the
                    // task shows the toast and closes the dialog; otherwise both happen here.
                    if (mListener.activePlaylistMatchFragmentInteraction(playlistId)) {
                        new LoadPlaylistItemCollectionFromDatabaseTask(playlistId, (failedItem == null ? String.format(getResources().getString(R.string.toast_added_to_playlist), selectedItem.getName(), lastPlaylist.getTitle()) : String.format(getResources().getString(R.string.toast_unable_to_get_item), failedItem))).execute((Void) null);
                    } else {
                        progressDialog.dismiss();
                        toastFromNonUiThread((failedItem == null ? String.format(getResources().getString(R.string.toast_added_to_playlist), selectedItem.getName(), lastPlaylist.getTitle()) : String.format(getResources().getString(R.string.toast_unable_to_get_item), failedItem)));
                    }
                }
            }
        }.start();
    }

    private void setBackButton() {
        if (audioFileSystemHelper.displayBackButton()) {
            // settings must hold font_size as an integer string, or parseInt throws. The same
            // number sizes the icon in dp and the text in sp: 16 on a display with density 2.0
            // gives a 32 px square icon.
            int fontSize = Integer.parseInt(settings.get("font_size"));
            int dim = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, fontSize, context.getResources().getDisplayMetrics());
            view.findViewById(R.id.back_button_wrapper).setVisibility(View.VISIBLE);
            TextView view_back_text = (TextView) view.findViewById(R.id.back_button);
            view_back_text.setText(audioFileSystemHelper.getPreviousFolderNameForBackButton());
            view_back_text.setTextSize(fontSize);
            View view_back_icon = view.findViewById(R.id.back_button_icon);
            view_back_icon.getLayoutParams().height = dim;
            view_back_icon.getLayoutParams().width = dim;
        } else {
            view.findViewById(R.id.back_button_wrapper).setVisibility(View.GONE);
        }
    }

    private void createFolderTempPlaylist(ArrayList<File> fileCollection) {
        // Only one temporary playlist is kept: the old one is removed before a new one is
        // inserted, and its id goes into resumePlaylistId so the load task plays it.
        playlistHelperDb.removeTempItem();
        resumePlaylistId = playlistHelperDb.insertTempItem(getResources().getString(R.string.playlist_temp));
        mListener.setPlaylistTitleFragmentInteraction(getResources().getString(R.string.playlist_temp));
        String errorFile = null;
        try {
            playlistItemHelperDb.insertItemCollection(resumePlaylistId, fileCollection);
        } catch (ItemNotFoundException e) {
            // A failed item changes only the toast; the playlist is still loaded and played.
            errorFile = e.getMessage();
        }
        lastPlaylist = playlistHelperDb.getById(resumePlaylistId);
        new LoadPlaylistItemCollectionFromDatabaseTask(resumePlaylistId, (errorFile == null ? String.format(getResources().getString(R.string.toast_playlist_created), getResources().getString(R.string.playlist_temp)) : String.format(getResources().getString(R.string.toast_unable_to_get_item), errorFile))).execute((Void) null);
    }

    /**
     * Runs on the UI thread from the context menu, so a failure toasts directly.
     */
    private void createSingleFileTempPlaylist() {
        playlistHelperDb.removeTempItem();
        resumePlaylistId = playlistHelperDb.insertTempItem(getResources().getString(R.string.playlist_temp));
        // Marked changed so a later file tap in the folder rebuilds a full folder playlist instead
        // of playing this one-item list.
        mListener.setTempPlaylistIsUnchangedFragmentInteraction(false);
        try {
            playlistItemHelperDb.insertItem(resumePlaylistId, selectedItem);
            mListener.setPlaylistTitleFragmentInteraction(getResources().getString(R.string.playlist_temp));
            lastPlaylist = playlistHelperDb.getById(resumePlaylistId);
            mListener.setItemPositionInPlaylistFragmentInteraction(1);
            new LoadPlaylistItemCollectionFromDatabaseTask(resumePlaylistId, String.format(getResources().getString(R.string.toast_playlist_created), getResources().getString(R.string.playlist_temp))).execute((Void) null);
        } catch (ItemNotFoundException e) {
            // On failure no load task runs, so playback does not start.
            progressDialog.dismiss();
            toast(String.format(getResources().getString(R.string.toast_unable_to_get_item), e.getMessage()));
        }
    }

    /**
     * Not cancelable, so it stays up until the worker or load task that follows it dismisses it.
     */
    private void setProcessDialog() {
        progressDialog = new ProgressDialog(context);
        progressDialog.setTitle(getResources().getString(R.string.loading));
        progressDialog.setMessage(getResources().getString(R.string.loading_wait));
        progressDialog.setCancelable(false);
    }


    /**
     * Callbacks the host activity implements, cast from the context in onCreateView; the fragment
     * pushes playlist items, title, 1-based position and the temporary-playlist flag through it,
     * and asks whether a playlist id is the active one.
     */
    public interface OnFragmentInteractionListener {
        void displayPlaylistItemCollectionFragmentInteraction(PlaylistItemDomainDb[] collection);
        PlaylistItemDomainDb[] getPlaylistItemCollectionFragmentInteraction();
        void setPlaylistItemCollectionFragmentInteraction(PlaylistItemDomainDb[] collection);
        void setPlaylistTitleFragmentInteraction(String title);
        boolean activePlaylistMatchFragmentInteraction(int playlistId);
        void setItemPositionInPlaylistFragmentInteraction(int playlistItemPosition);
        void setTempPlaylistIsUnchangedFragmentInteraction(boolean tempPlaylistIsUnchanged);
        boolean tempPlaylistIsUnchangedFragmentInteraction();
        void playAudioFragmentInteraction();
        void setRunningPlaylistIdFragmentInteraction(Integer playlistId);
        void setActivePlaylistIdFragmentInteraction(int playlistId);
    }

    /**
     * Reads a playlist's items off the UI thread, hands them to the activity, then finishes on the
     * UI thread.
     */
    private class LoadPlaylistItemCollectionFromDatabaseTask extends AsyncTask<Void, Void, Boolean> {

        private int playlistId;
        private String toastMessage;

        public LoadPlaylistItemCollectionFromDatabaseTask(int id, String message) {
            playlistId = id;
            toastMessage = message;
        }

        /**
         * A database error is rethrown as RuntimeException from the background thread rather than
         * returned as false.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                mListener.setPlaylistItemCollectionFragmentInteraction(playlistItemHelperDb.getCollection(playlistId));
                return true;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            if (success) {
                // resumePlaylistId is read when the task finishes, not when it was created: the
                // temporary-playlist builders set it, addToPlaylist clears it.
                if (resumePlaylistId != null)  {
                    mListener.setActivePlaylistIdFragmentInteraction(resumePlaylistId);
                    mListener.playAudioFragmentInteraction();
                }
                // Shows the collection doInBackground stored in the activity, read back from it.
                mListener.displayPlaylistItemCollectionFragmentInteraction(mListener.getPlaylistItemCollectionFragmentInteraction());
                progressDialog.dismiss();
                toast(toastMessage);
            } else {
                progressDialog.dismiss();
            }
        }
    }

    /**
     * Loads every stored playlist in the background, then lists them in a dialog to pick the
     * target for selectedItem.
     */
    private class LoadPlaylistInActionMenuTask extends AsyncTask<Void, Void, Boolean> {
        private PlaylistDomainDb[] collection;

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                collection = playlistHelperDb.getCollection();
                return true;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            if (success) {
                // Uses the inflater and container saved in onCreateView.
                View playlistMenuView = inflater.inflate(R.layout.dialog_playlist_collection, container, false);
                final AlertDialog dialog = new AlertDialog.Builder(context)
                    .setCancelable(true)
                    .setTitle(getResources().getString(R.string.playlist_collection))
                    .setView(playlistMenuView)
                    .setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    })
                    .show();
                ListView lv = (ListView) playlistMenuView.findViewById(R.id.playlist_collection);
                lv.setAdapter(new PlaylistAdapter(context, android.R.layout.simple_list_item_1, collection, settings, null));
                lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int itemPosition, long id) {
                        dialog.cancel();
                        // The row's tag holds the playlist id; the dialog closes before the insert
                        // starts on its worker thread.
                        addToPlaylist((Integer) view.getTag());
                    }
                });

            }
        }

    }

}
