/*
 * Shows either the list of saved playlists or the tracks of one open playlist, and lets the user
 * create, rename, delete and reorder them. A background load of playlists shows the collection
 * screen. Clicking a playlist sets activePlaylist and starts a second load that ends in
 * displayPlaylistItemCollection. A long press on a track starts a drag whose listener moves a
 * clone row, shifts neighbouring rows and, when the drag ends, writes the new position. The same
 * long press also opens an action menu whose delete and rename buttons act on that track through
 * draggedItem. Playback state lives in the hosting activity: runningPlaylistId and the 1-based
 * runningPlaylistItemPosition mirror it, and every change is pushed back through
 * OnFragmentInteractionListener.
 */
package com.zaldador.musicfolderplayer.Fragment;

import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zaldador.musicfolderplayer.Adapter.PlaylistAdapter;
import com.zaldador.musicfolderplayer.Adapter.PlaylistItemAdapter;
import com.zaldador.musicfolderplayer.Db.Domain.PlaylistDomainDb;
import com.zaldador.musicfolderplayer.Db.Domain.PlaylistItemDomainDb;
import com.zaldador.musicfolderplayer.Db.Helper.PlaylistHelperDb;
import com.zaldador.musicfolderplayer.R;
import com.zaldador.musicfolderplayer.Service.BackgroundService;

import java.util.ArrayList;
import java.util.List;

public class PlaylistFragment extends AbstractFragment implements View.OnClickListener {

    private View actionMenuView;
    private DragEventListener dragEventListener;
    protected OnFragmentInteractionListener mListener;
    /**
     * Null while the playlist collection screen is shown; set to the opened playlist while its
     * tracks are shown.
     */
    public PlaylistDomainDb activePlaylist = null;
    /**
     * Playlist whose row was long-pressed for the context menu; the delete and rename actions read
     * it later.
     */
    private PlaylistDomainDb selectedPlaylist = null;
    private PlaylistItemDomainDb[] playlistItemCollection;
    private PlaylistDomainDb[] playlistCollection;
    private PlaylistItemAdapter playlistItemAdapter;
    private ListView playlistCollectionView;
    private ListView playlistItemCollectionView;
    private View draggedView;
    /**
     * 0-based list row of the track being dragged; it moves one row per drag step and, while the
     * action menu is visible, marks the row to low-highlight.
     */
    private int draggedItemPosition;
    private PlaylistItemDomainDb draggedItem;
    /**
     * Id of the playlist being played, or null when none; compared with activePlaylist to decide
     * whether track moves must be passed on to playback.
     */
    public Integer runningPlaylistId = null;
    /**
     * 1-based position of the playing track, matching the stored item positions rather than list
     * rows.
     */
    public int runningPlaylistItemPosition;
    private int itemViewHeight;
    /**
     * Cleared when a temporary playlist is deleted, has a track dragged, or is saved under a
     * title.
     */
    public boolean tempPlaylistIsUnchanged;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept for the dialogs, inflaters and system services used below; it is replaced on each
        // attach, so a retained instance uses the current activity.
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance and its fields, such as activePlaylist and the running position,
        // across activity re-creation; only the views are rebuilt in onCreateView.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Runs on every call: a retained instance gets a new activity, whose listener and view
        // replace the old ones, and shows again the playlist it had open.
        mListener = (OnFragmentInteractionListener) context;
        playlistHelperDb = new PlaylistHelperDb(context);
        view = inflater.inflate(R.layout.fragment_playlist, container, false);
        view.findViewById(R.id.add_play_list_button).setOnClickListener(this);
        view.findViewById(R.id.back_button_wrapper).setOnClickListener(this);
        view.findViewById(R.id.save_temp_list_button).setOnClickListener(this);
        view.findViewById(R.id.action_menu_delete_playlist_item).setOnClickListener(this);
        view.findViewById(R.id.action_menu_rename_playlist_item).setOnClickListener(this);
        actionMenuView = view.findViewById(R.id.action_menu);
        if (activePlaylist == null) {
            new PlaylistFragment.LoadPlaylistFromDatabaseTask().execute((Void) null);
        } else {
            new LoadPlaylistItemCollectionFromDatabaseTask(activePlaylist.getId()).execute((Void) null);
        }
        dragEventListener = new DragEventListener();
        return view;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        MenuInflater inflater = getActivity().getMenuInflater();
        inflater.inflate(R.menu.action_menu_playlist, menu);
        // Stores the playlist under the long-pressed row so onContextItemSelected knows which one
        // to act on.
        selectedPlaylist = (PlaylistDomainDb) ((ListView) v).getItemAtPosition(((AdapterView.AdapterContextMenuInfo) menuInfo).position);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_menu_delete_playlist:
                // Deleting the temporary playlist counts as a change to it.
                if (selectedPlaylist.getIsTemp()) {
                    tempPlaylistIsUnchanged = false;
                }
                // The activity is told before the database row goes, then the list is reloaded to
                // drop the row.
                mListener.deleteLastPlaylistFragmentInteraction(selectedPlaylist.getId());
                playlistHelperDb.deleteItem(selectedPlaylist.getId());
                new PlaylistFragment.LoadPlaylistFromDatabaseTask().execute((Void) null);
                // The title comes from the in-memory object, which still exists after the database
                // row is deleted.
                toast(String.format(getResources().getString(R.string.toast_deleted), selectedPlaylist.getTitle()));
                return true;
            case R.id.action_menu_rename_playlist:
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(R.string.playlist_title);
                final EditText input = new EditText(context);
                input.setText(selectedPlaylist.getTitle());
                input.setInputType(InputType.TYPE_CLASS_TEXT);
                builder.setView(input);
                builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String title = input.getText().toString();
                        playlistHelperDb.renameItem(selectedPlaylist.getId(), title);
                        new LoadPlaylistFromDatabaseTask().execute((Void) null);
                        mListener.renameLastPlaylistFragmentInteraction(selectedPlaylist.getId(), title);
                        // selectedPlaylist is not changed by the rename, so its title is still the
                        // old one and the toast can show both old and new titles.
                        toast(String.format(getResources().getString(R.string.toast_renamed), selectedPlaylist.getTitle(), title));
                    }
                });
                builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                builder.show();
                return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back_button_wrapper:
                onBackToPlaylistCollectionButtonClick();
                break;
            case R.id.add_play_list_button:
                onClickAddPlaylistButton();
                break;
            case R.id.save_temp_list_button:
                onSaveTempPlaylistButtonClick();
                break;
            case R.id.action_menu_delete_playlist_item:
                onDeletePlaylistItemButtonClick();
                break;
            case R.id.action_menu_rename_playlist_item:
                onRenamePlaylistItemButtonClick();
                break;
            default:
        }
    }

    /**
     * Marks the playing row when the open playlist is the one being played. Requires
     * runningPlaylistId to be set whenever a playlist is open, since it is compared without a null
     * check.
     */
    public void highlightRunningPlaylistItem() {
        if (activePlaylist != null) {
            if (runningPlaylistId.equals(activePlaylist.getId())) {
                playlistItemAdapter.highlightedPosition = runningPlaylistItemPosition;
                playlistItemAdapter.notifyDataSetChanged();
            }
        }
    }

    public void displayPlaylistItemCollection(PlaylistItemDomainDb[] collection) {
        // A new track list starts with the action menu closed, because no track has been
        // long-pressed yet.
        actionMenuView.setVisibility(View.GONE);
        playlistItemCollection = collection;
        view.findViewById(R.id.play_list_wrapper).setVisibility(View.GONE);
        view.findViewById(R.id.play_list_item_collection_wrapper).setVisibility(View.VISIBLE);
        // The empty-list message shows only when the playlist has zero tracks.
        view.findViewById(R.id.empty_play_list_item_collection).setVisibility((playlistItemCollection.length == 0) ? View.VISIBLE : View.GONE);
        // Only a temporary playlist gets the save button, which is raised above the list so it is
        // not covered.
        if (activePlaylist.getIsTemp()) {
            view.findViewById(R.id.save_temp_list_button).setVisibility(View.VISIBLE);
            view.findViewById(R.id.save_temp_list_button_wrapper).bringToFront();
        } else {
            view.findViewById(R.id.save_temp_list_button).setVisibility(View.GONE);
        }
        actionMenuView.bringToFront();
        playlistItemCollectionView = (ListView) view.findViewById(R.id.play_list_item_collection);
        // The adapter must be rebuilt here because it is built on playlistItemCollection, which
        // was just replaced.
        refreshPlaylistItemAdapter();
        if (runningPlaylistId != null) {
            if (runningPlaylistId.equals(activePlaylist.getId())) {
                playlistItemAdapter.highlightedPosition = runningPlaylistItemPosition;
            }
        }
        // Clears the low highlight because the action menu was hidden above.
        playlistItemAdapter.lowHighlightedPosition = null;
        playlistItemCollectionView.setAdapter(playlistItemAdapter);
        playlistItemCollectionView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View viewFile, int position, long id) {
                // With the action menu open, a tap only closes it and does not start playback.
                if (actionMenuView.getVisibility() == View.VISIBLE) {
                    hideActionMenu();
                } else {
                    // The whole array is passed first so playback runs through this playlist, then
                    // the start position, then the play request.
                    mListener.setPlaylistItemCollectionFragmentInteraction(playlistItemCollection);
                    // List rows are 0-based and stored positions 1-based, so a tap on the first
                    // row gives position 1.
                    runningPlaylistItemPosition = position + 1;
                    mListener.setItemPositionInPlaylistFragmentInteraction(runningPlaylistItemPosition);
                    mListener.playAudioFragmentInteraction();
                }
            }
        });
        playlistItemCollectionView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
                if (activePlaylist.getIsTemp()) {
                    tempPlaylistIsUnchanged = false;
                }
                hideActionMenu();
                // Remembers the pressed row, its index, height and track; the drag listener and
                // the action menu buttons all read these fields.
                draggedView = v;
                draggedItemPosition = position;
                itemViewHeight = draggedView.getHeight();
                draggedItem = playlistItemAdapter.getItem(draggedItemPosition);
                // No clip data is passed and the shadow builder has no view; the clone added in
                // ACTION_DRAG_STARTED is the row that is drawn moving.
                draggedView.startDrag(null, new View.DragShadowBuilder(null), null, 0);
                // Returning true consumes the long press, so the item click listener does not also
                // fire.
                return true;
            }
        });
        playlistItemCollectionView.setOnDragListener(dragEventListener);
    }

    public void refreshPlaylistCollectionView() {
        // Builds a new adapter from the cached playlistCollection without reading the database.
        // playlistCollectionView must already be set, which happens when
        // LoadPlaylistFromDatabaseTask finishes.
        playlistCollectionView.setAdapter(new PlaylistAdapter(context, android.R.layout.simple_list_item_1, playlistCollection, settings, runningPlaylistId));
        setBackButton();
    }

    public void refreshPlaylistItemAdapter() {
        // Only builds the adapter; callers must attach it to the list themselves.
        playlistItemAdapter = new PlaylistItemAdapter(context, android.R.layout.simple_list_item_1, playlistItemCollection, settings);
    }

    public void refreshPlaylistItemCollectionView() {
        // Reads the scroll position before setAdapter resets it: the first visible row and its top
        // offset. For example, row 5 with its top 20 px above the padding is restored at row 5
        // with offset -20.
        int index = playlistItemCollectionView.getFirstVisiblePosition();
        View v = playlistItemCollectionView.getChildAt(0);
        int top = (v == null) ? 0 : (v.getTop() - playlistItemCollectionView.getPaddingTop());
        // The playing row is highlighted only when this playlist is the one being played;
        // otherwise the highlight is cleared.
        playlistItemAdapter.highlightedPosition = (runningPlaylistId != null && runningPlaylistId.equals(activePlaylist.getId())) ? runningPlaylistItemPosition : null;
        // The dragged row stays low-highlighted only while the action menu is open, so callers
        // hide the menu first when the highlight should go.
        playlistItemAdapter.lowHighlightedPosition = (actionMenuView.getVisibility() == View.VISIBLE) ? draggedItemPosition : null;
        playlistItemCollectionView.setAdapter(playlistItemAdapter);
        playlistItemCollectionView.setSelectionFromTop(index, top);
        setBackButton();
    }

    /**
     * Returns the on-screen row for a list index when it is visible, otherwise a new row view
     * built by the adapter and not attached to the list. For example, with rows 10 to 17 visible,
     * index 12 gives child 2. Any exception yields null, and callers skip a null view.
     */
    public View getViewByPosition(int pos) {
        View view = null;
        try {
            final int firstListItemPosition = playlistItemCollectionView.getFirstVisiblePosition();
            final int lastListItemPosition = firstListItemPosition + playlistItemCollectionView.getChildCount() - 1;
            view = (pos < firstListItemPosition || pos > lastListItemPosition) ? playlistItemCollectionView.getAdapter().getView(pos, null, playlistItemCollectionView) : playlistItemCollectionView.getChildAt(pos - firstListItemPosition);
        } catch (Exception e) {
        }
        return view;
    }

    public void onBackToPlaylistCollectionButtonClick() {
        // The first back press only closes an open action menu; the next one returns to the
        // playlist collection.
        if (actionMenuView.getVisibility() == View.VISIBLE) {
            hideActionMenu();
        } else {
            // Clearing activePlaylist makes a later onCreateView load the collection screen
            // instead of this playlist's tracks.
            activePlaylist = null;
            new PlaylistFragment.LoadPlaylistFromDatabaseTask().execute((Void) null);
            setTitle(context.getResources().getString(R.string.playlist));
        }
    }

    private void onClickAddPlaylistButton() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.playlist_title);
        final EditText input = new EditText(context);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        builder.setView(input);
        builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String title = input.getText().toString();
                // The new playlist is written first, then the list is reloaded so it appears.
                playlistHelperDb.insertItem(title);
                new LoadPlaylistFromDatabaseTask().execute((Void) null);
                toast(String.format(getResources().getString(R.string.toast_playlist_created), title));
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    private void onSaveTempPlaylistButtonClick() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.playlist_title);
        final EditText input = new EditText(context);
        // Prefills the dialog with the default temporary-playlist title.
        input.setText(getResources().getString(R.string.playlist_temp));
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        builder.setView(input);
        builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                tempPlaylistIsUnchanged = false;
                String title = input.getText().toString();
                // Renames the playlist and drops its temporary tag in the database, then updates
                // the title, hides the save button and tells the activity.
                playlistHelperDb.renameItem(activePlaylist.getId(), title);
                playlistHelperDb.removeTempTagItem(activePlaylist.getId());
                setTitle(title);
                view.findViewById(R.id.save_temp_list_button).setVisibility(View.GONE);
                mListener.renameLastPlaylistFragmentInteraction(activePlaylist.getId(), title);
                // The in-memory flag must also change, or displayPlaylistItemCollection would show
                // the save button again for this object.
                activePlaylist.setIsTemp(false);
                toast(String.format(getResources().getString(R.string.toast_playlist_created), title));
                hideActionMenu();
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                hideActionMenu();
            }
        });
        builder.show();
    }

    private void onDeletePlaylistItemButtonClick() {
        // Acts on the track from the last long press, which is what opened the action menu.
        playlistItemHelperDb.deleteItem(draggedItem);
        // Deleting a row above the playing one moves that row up one, and playback follows it
        if (runningPlaylistId != null && runningPlaylistId.equals(activePlaylist.getId()) && draggedItem.getPosition() < runningPlaylistItemPosition) {
            runningPlaylistItemPosition = runningPlaylistItemPosition - 1;
            mListener.setItemPositionInPlaylistFragmentInteraction(runningPlaylistItemPosition);
        }
        // The menu is hidden before the refresh so refreshPlaylistItemCollectionView clears the
        // low highlight.
        actionMenuView.setVisibility(View.GONE);
        refreshPlaylistItemCollection();
        refreshPlaylistItemCollectionView();
        // draggedItem is still the deleted track object, so its title can be shown.
        toast(String.format(getResources().getString(R.string.toast_playlist_item_deleted), draggedItem.getTitle()));
    }

    private void onRenamePlaylistItemButtonClick() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.playlist_item_title);
        final EditText input = new EditText(context);
        input.setText(draggedItem.getTitle());
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        builder.setView(input);
        builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String title = input.getText().toString();
                // The menu is hidden before the refresh so the low highlight is cleared, then the
                // tracks are reloaded to show the new title.
                playlistItemHelperDb.renameItem(draggedItem.getId(), title);
                actionMenuView.setVisibility(View.GONE);
                refreshPlaylistItemCollection();
                refreshPlaylistItemCollectionView();
                // draggedItem is not updated by the rename, so its title is the old one.
                toast(String.format(getResources().getString(R.string.toast_playlist_item_renamed), draggedItem.getTitle(), title));
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                hideActionMenu();
            }
        });
        builder.show();
    }

    private void refreshPlaylistItemCollection() {
        // Reloads tracks from the database after a change, on the UI thread.
        playlistItemCollection = playlistItemHelperDb.getCollection(activePlaylist.getId());
        // Playback is given the new array only when the service is running and is playing this
        // playlist, so its track order matches the list.
        if (isMyServiceRunning(BackgroundService.class)) {
            if (runningPlaylistId != null) {
                if (runningPlaylistId.equals(activePlaylist.getId())) {
                    mListener.setPlaylistItemCollectionFragmentInteraction(playlistItemCollection);
                }
            }
        }
        // Rebuilds the adapter on the new array; callers then call
        // refreshPlaylistItemCollectionView to attach it.
        refreshPlaylistItemAdapter();
    }

    private void setBackButton() {
        // The font_size setting must hold an integer string, or parseInt throws
        // NumberFormatException.
        int fontSize = Integer.parseInt(settings.get("font_size"));
        // Converts the font size from dp to pixels for the icon; for example, size 18 on a screen
        // with density 2 gives a 36 px square.
        int dimensionInDp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, fontSize, context.getResources().getDisplayMetrics());
        TextView backText = (TextView) view.findViewById(R.id.back_button);
        // Text size is set in scaled pixels, while the icon side uses the same number in dp.
        backText.setTextSize(fontSize);
        View backIcon = view.findViewById(R.id.back_button_icon);
        backIcon.getLayoutParams().height = dimensionInDp;
        backIcon.getLayoutParams().width = dimensionInDp;
    }

    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service; a match is by fully qualified class
        // name.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    private void hideActionMenu() {
        // Closing the menu also drops the dragged row's low highlight and redraws the rows.
        actionMenuView.setVisibility(View.GONE);
        playlistItemAdapter.lowHighlightedPosition = null;
        playlistItemAdapter.notifyDataSetChanged();
    }

    /**
     * Drives one drag at a time: ACTION_DRAG_STARTED builds a clone of the pressed row, each
     * ACTION_DRAG_LOCATION may step the target row by one, and ACTION_DRAG_ENDED stores the final
     * position.
     */
    private class DragEventListener implements View.OnDragListener {
        /**
         * Copy of the dragged row, added to the list's parent and moved with the finger.
         */
        private RelativeLayout clone;
        /**
         * Row where the drag began; sibling animation steps past it.
         */
        private int originalDraggedItemPosition;
        /**
         * Rows currently shifted out of place, so a second pass over a row moves it back.
         */
        private List<Integer> animatedItemCollection;
        /**
         * Direction of the last step, used to notice a change of direction; null before the first
         * step.
         */
        private Integer previousYMovement;
        /**
         * Row shifted by the last step; null before the first step.
         */
        private Integer siblingPosition;
        /**
         * Clone y at which the last step was taken; the next step needs the clone to move far
         * enough from it.
         */
        private int oldYPosition;
        private boolean enterAgain;
        /**
         * Clone y at the previous location event, giving the direction of the latest motion.
         */
        private int previousYPosition;

        @Override
        public boolean onDrag(View v, DragEvent event) {
            boolean result = true;
            switch (event.getAction()) {
                case DragEvent.ACTION_DRAG_STARTED:
                    // The action menu opens as soon as the drag starts, so a long press without
                    // moving offers delete and rename for that track.
                    actionMenuView.setVisibility(View.VISIBLE);
                    clone = (RelativeLayout) ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dragged_playlist_item, null);
                    TextView itemPosition = (TextView) clone.findViewById(R.id.play_list_item_position);
                    // Copies position, title and duration texts from the pressed row into the
                    // clone.
                    itemPosition.setText(((TextView) draggedView.findViewById(R.id.play_list_item_position)).getText());
                    TextView title = (TextView) clone.findViewById(R.id.play_list_item_title);
                    title.setText(((TextView) draggedView.findViewById(R.id.play_list_item_title)).getText());
                    TextView duration = (TextView) clone.findViewById(R.id.play_list_item_duration);
                    duration.setText(((TextView) draggedView.findViewById(R.id.play_list_item_duration)).getText());
                    ((RelativeLayout) playlistItemCollectionView.getParent()).addView(clone);
                    // Resets all per-drag state, since one listener instance serves every drag on
                    // this list.
                    enterAgain = false;
                    animatedItemCollection = new ArrayList<Integer>();
                    siblingPosition = null;
                    previousYMovement = null;
                    originalDraggedItemPosition = draggedItemPosition;
                    // Hides the pressed row so only the clone shows it.
                    draggedView.setVisibility(View.GONE);
                    // Measured where the clone is drawn, half a row below the finger, as in
                    // ACTION_DRAG_LOCATION.
                    oldYPosition = (int) (event.getY()) + itemViewHeight / 2;
                    previousYPosition = oldYPosition;
                    break;
                case DragEvent.ACTION_DRAG_ENTERED:
                    break;
                case DragEvent.ACTION_DRAG_EXITED:
                    break;
                case DragEvent.ACTION_DRAG_LOCATION:
                    // Keeps the clone half a row below the touch point.
                    clone.setY((int) event.getY() + itemViewHeight / 2);
                    // Positive when the clone moved up since the last event, negative when it
                    // moved down.
                    int yMovement = previousYPosition - (int) clone.getY();
                    // A step needs more than two thirds of a row height from oldYPosition. For
                    // example, with 120 px rows the threshold is 80: oldYPosition 300 and clone at
                    // 385 give 85, so a step down is taken and oldYPosition becomes 420.
                    if (Math.abs(oldYPosition - clone.getY()) > (itemViewHeight / 1.5)) {
                        // Once the row moves, the drag is a reorder and the delete and rename menu
                        // closes.
                        actionMenuView.setVisibility(View.GONE);
                        // At most one row per event; a fast jump is covered over the next events,
                        // because oldYPosition also moves by one row.
                        draggedItemPosition = (yMovement > 0) ? draggedItemPosition - 1 : draggedItemPosition + 1;
                        oldYPosition += ((yMovement > 0) ? -itemViewHeight : itemViewHeight);
                        animateSibling(yMovement);
                        previousYMovement = yMovement;
                    }
                    previousYPosition = (int) clone.getY();
                    break;
                case DragEvent.ACTION_DROP:
                    break;
                case DragEvent.ACTION_DRAG_ENDED:
                    // Converts the 0-based list row to the 1-based stored position; a drag above
                    // the first row gives a negative row and is pinned to 1, one below the last
                    // row is pinned to the last position.
                    int newPosition = (draggedItemPosition < 0) ? 1 : Math.min(draggedItemPosition + 1, playlistItemCollection.length);
                    // An unchanged position skips the database write, but the list is still
                    // rebuilt below.
                    if (draggedItem.getPosition() != newPosition) {
                        if (runningPlaylistId != null) {
                            if (runningPlaylistId.equals(activePlaylist.getId())) {
                                // When the playing track itself moves, playback follows it to its
                                // new position.
                                if (runningPlaylistItemPosition == draggedItem.getPosition()) {
                                    mListener.setItemPositionInPlaylistFragmentInteraction(newPosition);
                                    runningPlaylistItemPosition = newPosition;
                                } else {
                                    // Moving a track from above the playing one to at or below it
                                    // shifts the playing track up; for example, moving 2 to 5
                                    // while 4 plays makes it 3.
                                    if ((newPosition > draggedItem.getPosition()) && ((runningPlaylistItemPosition > draggedItem.getPosition())) && (runningPlaylistItemPosition <= newPosition)) {
                                        mListener.setItemPositionInPlaylistFragmentInteraction(runningPlaylistItemPosition - 1);
                                        runningPlaylistItemPosition = runningPlaylistItemPosition - 1;
                                    } else if ((newPosition < draggedItem.getPosition()) && ((runningPlaylistItemPosition < draggedItem.getPosition())) && (runningPlaylistItemPosition >= newPosition)) {
                                        mListener.setItemPositionInPlaylistFragmentInteraction(runningPlaylistItemPosition + 1);
                                        runningPlaylistItemPosition = runningPlaylistItemPosition + 1;
                                    }
                                }
                            }
                        }
                        // Writes the new position, then reloads tracks and adapter in the new
                        // order.
                        playlistItemHelperDb.updateItemPosition(draggedItem, newPosition);
                        refreshPlaylistItemCollection();
                    }
                    // Rebuilding the list view shows the new order and low-highlights the dragged
                    // row if the menu is still open.
                    refreshPlaylistItemCollectionView();
                    ((RelativeLayout) playlistItemCollectionView.getParent()).removeView(clone);
                    break;
                default:
                    result = false;
                    break;
            }
            return result;
        }

        /**
         * Picks one neighbour row per step and slides it one row height to make room, or back if
         * it was already moved.
         */
        private void animateSibling(int yMovement) {
            if (siblingPosition == null) {
                // On the first step draggedItemPosition already points at the new slot, so that
                // row is the one to shift.
                siblingPosition = draggedItemPosition;
            } else {
                // Later steps move one row further in the direction of travel.
                siblingPosition = (yMovement > 0) ? siblingPosition - 1 : siblingPosition + 1;
            }
            if (previousYMovement != null) {
                // On a change of direction the last step is undone, so the row shifted before is
                // the one moved back; for example, after steps down to rows 4 and 5, a step up
                // picks row 5 again and returns it.
                if (Integer.signum(yMovement) != Integer.signum(previousYMovement)) {
                    siblingPosition = (yMovement > 0) ? siblingPosition + 1 : siblingPosition - 1;
                }
            }
            // When the row picked is the starting row, it is stepped one row: down when moving up
            // and up when moving down, or the reverse when enterAgain is set.
            if (siblingPosition == originalDraggedItemPosition && !enterAgain) {
                siblingPosition = (yMovement > 0) ? siblingPosition + 1 : siblingPosition - 1;
            } else if (siblingPosition == originalDraggedItemPosition && enterAgain) {
                siblingPosition = (yMovement > 0) ? siblingPosition - 1 : siblingPosition + 1;
            }
            View siblingView = getViewByPosition(siblingPosition);
            if (siblingView != null) {
                // A row already shifted returns to its place, and a row not yet shifted moves
                // against the drag: down one row when the clone moves up. Both slides take 200 ms.
                if (animatedItemCollection.contains(siblingPosition)) {
                    animatedItemCollection.remove(Integer.valueOf(siblingPosition));
                    siblingView.animate().translationY(0).setDuration(200);
                } else {
                    animatedItemCollection.add(siblingPosition);
                    siblingView.animate().translationY((yMovement > 0) ? itemViewHeight : -itemViewHeight).setDuration(200);
                }
            }
        }
    }

    private class LoadPlaylistItemCollectionFromDatabaseTask extends AsyncTask<Void, Void, Boolean> {
        private int playlistId;
        private PlaylistItemDomainDb[] collection;

        public LoadPlaylistItemCollectionFromDatabaseTask(int playlistId) {
            this.playlistId = playlistId;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // Runs on a background thread; any exception is rethrown wrapped, so the task does
                // not return false on failure.
                collection = playlistItemHelperDb.getCollection(playlistId);
                return true;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (success) {
                // Runs on the UI thread, where the track screen is built.
                displayPlaylistItemCollection(collection);
            }
        }
    }

    public class LoadPlaylistFromDatabaseTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // Stores the result in the shared playlistCollection field, which onPostExecute
                // and refreshPlaylistCollectionView read.
                playlistCollection = playlistHelperDb.getCollection();
                return true;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (success) {
                // Shows the collection screen, hides the track screen and the save button, and
                // shows the empty message when there are zero playlists.
                view.findViewById(R.id.play_list_wrapper).setVisibility(View.VISIBLE);
                view.findViewById(R.id.play_list_item_collection_wrapper).setVisibility(View.GONE);
                view.findViewById(R.id.empty_play_list).setVisibility((playlistCollection.length == 0) ? View.VISIBLE : View.GONE);
                view.findViewById(R.id.save_temp_list_button).setVisibility(View.GONE);
                setBackButton();
                playlistCollectionView = (ListView) view.findViewById(R.id.collection);
                playlistCollectionView.setAdapter(new PlaylistAdapter(context, android.R.layout.simple_list_item_1, playlistCollection, settings, runningPlaylistId));
                playlistCollectionView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View viewFile, int position, long id) {
                        // The clicked row's tag holds the playlist id as an Integer; the playlist
                        // is read from the database on the UI thread before its tracks are loaded.
                        activePlaylist = playlistHelperDb.getById((Integer) viewFile.getTag());
                        new LoadPlaylistItemCollectionFromDatabaseTask(activePlaylist.getId()).execute((Void) null);
                        setTitle(((TextView) viewFile.findViewById(R.id.play_list_item)).getText().toString());
                    }
                });
                // Resets the list to fill its parent with no margins.
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                lp.setMargins(0, 0, 0, 0);
                view.findViewById(R.id.collection).setLayoutParams(lp);
                // Makes long presses on playlists open the context menu handled in
                // onCreateContextMenu.
                registerForContextMenu(playlistCollectionView);
            }
        }
    }

    /**
     * Implemented by the hosting activity, which is cast to it in onCreateView; each call passes a
     * playlist or track change on to playback.
     */
    public interface OnFragmentInteractionListener {
        void deleteLastPlaylistFragmentInteraction(int id);

        void renameLastPlaylistFragmentInteraction(int id, String title);

        void setPlaylistItemCollectionFragmentInteraction(PlaylistItemDomainDb[] playlistItemCollection);

        void playAudioFragmentInteraction();

        void setItemPositionInPlaylistFragmentInteraction(int position);
    }
}
