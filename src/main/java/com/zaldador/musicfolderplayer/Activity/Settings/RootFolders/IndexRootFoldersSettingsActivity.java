/*
 * Lists the stored root folders and lets the user rename or remove one through a long-press
 * context menu, or open SelectRootFoldersSettingsActivity to add one. The list is filled by
 * LoadRootFolderFromDatabaseTask, which reads RootFolderHelperDb off the main thread and then
 * rebuilds the adapter. The task runs once in onCreate and again on every
 * BROADCAST_UPDATE_ROOT_FOLDER_COLLECTION intent, which the select screen sends after an insert.
 * Each rename or delete writes through RootFolderHelperDb, reloads the list and broadcasts
 * BROADCAST_UPDATE_ROOT_FOLDER_COLLECTION_IN_FILELIST so the file list can refresh too.
 */
package com.zaldador.musicfolderplayer.Activity.Settings.RootFolders;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.zaldador.musicfolderplayer.Activity.AbstractActivity;
import com.zaldador.musicfolderplayer.Adapter.RootFolderAdapter;
import com.zaldador.musicfolderplayer.Db.Domain.RootFolderDomainDb;
import com.zaldador.musicfolderplayer.Db.Helper.RootFolderHelperDb;
import com.zaldador.musicfolderplayer.R;

public class IndexRootFoldersSettingsActivity extends AbstractActivity {

    private ListView listView;
    /**
     * Row under the last long-press, stored by onCreateContextMenu and read later by
     * onContextItemSelected and by the rename dialog's OK callback.
     */
    private RootFolderDomainDb selectedRootFolder;
    private RootFolderHelperDb rootFolderHelperDb;

    // Listener for events dispatched by other views
    BroadcastReceiver updateRootFolderCollectionReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Rebuilds the list from the database each time another screen reports a change, such
            // as a folder added in the select screen.
            new LoadRootFolderFromDatabaseTask().execute();
        }
    };

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before any use of the inherited context and settings fields below.
        this.constructor();
        this.setContentView(R.layout.activity_settings_root_folders);
        this.setSupportActionBar((Toolbar) this.findViewById(R.id.toolbar));
        this.displayBackButton();
        // Created before the receiver is registered and the first load starts, since both of those
        // read this helper.
        this.rootFolderHelperDb = new RootFolderHelperDb(this.context);
        this.registerReceiver(this.updateRootFolderCollectionReceiver, new IntentFilter("BROADCAST_UPDATE_ROOT_FOLDER_COLLECTION"));
        // Initial load; the list stays empty until onPostExecute attaches an adapter.
        new LoadRootFolderFromDatabaseTask().execute();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo)menuInfo;
        this.getMenuInflater().inflate(R.menu.action_menu_root_folder, menu);
        // The menu is only registered on the root folder ListView, so v is that list and
        // acmi.position picks the long-pressed row.
        this.selectedRootFolder = (RootFolderDomainDb) ((ListView) v).getItemAtPosition(acmi.position);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case R.id.action_menu_rename_root_folder:

                AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
                builder.setTitle(R.string.root_folder_name);
                final EditText input = new EditText(this.context);
                // Prefills the field with the current title so the user edits it rather than
                // retyping it.
                input.setText(this.selectedRootFolder.getTitle());
                input.setInputType(InputType.TYPE_CLASS_TEXT);
                builder.setView(input);

                builder.setPositiveButton(this.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String title = input.getText().toString();
                        // Renames by id, then reloads and notifies in the same order as the
                        // removal case below.
                        rootFolderHelperDb.rename(selectedRootFolder.getId(), title);
                        new LoadRootFolderFromDatabaseTask().execute();
                        sendBroadcast(new Intent("BROADCAST_UPDATE_ROOT_FOLDER_COLLECTION_IN_FILELIST"));
                        toast(String.format(getResources().getString(R.string.toast_renamed), selectedRootFolder.getTitle(), title));
                    }
                });
                builder.setNegativeButton(this.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                builder.show();
                return super.onContextItemSelected(item);

            case R.id.action_menu_remove_root_folder:
                // Deletes by id; selectedRootFolder still refers to the removed object, so the
                // toast can still show its title after the row is gone.
                this.rootFolderHelperDb.delete(this.selectedRootFolder.getId());
                new LoadRootFolderFromDatabaseTask().execute();
                this.sendBroadcast(new Intent("BROADCAST_UPDATE_ROOT_FOLDER_COLLECTION_IN_FILELIST"));
                this.toast(String.format(this.getResources().getString(R.string.toast_removed), this.selectedRootFolder.getTitle()));
                return true;

            default:
                return super.onContextItemSelected(item);
        }

    }

    /**
     * Display back button in the action bar
     */
    protected void displayBackButton() {
        ActionBar actionBar = this.getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The home arrow enabled by displayBackButton arrives here as android.R.id.home and simply
        // closes the screen.
        if (item.getItemId() == android.R.id.home) {
            this.finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // Releases the receiver registered in onCreate, however the screen is left.
        this.unregisterReceiver(this.updateRootFolderCollectionReceiver);
        super.onDestroy();
    }

    public void onAddRootFolderButtonClick(View v) {
        this.startActivity(new Intent(this, SelectRootFoldersSettingsActivity.class));
    }

    public class LoadRootFolderFromDatabaseTask extends AsyncTask<Void, Void, Boolean> {
        private RootFolderDomainDb[] collection;

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // Runs off the main thread; the array reaches onPostExecute on the UI thread
                // through this field.
                this.collection = rootFolderHelperDb.getCollection();
                return true;
            } catch (Exception e) {
                // Any failure is rethrown unchecked rather than returned, so the task never yields
                // false.
                throw new RuntimeException(e);
            }
        }

        @Override
        protected void onPostExecute(final Boolean success) {

            if (success) {
                // The adapter is replaced on every load rather than updated, and the empty-list
                // message shows only when the query returned no rows.
                listView = (ListView) findViewById(R.id.root_folder_collection);
                listView.setAdapter(new RootFolderAdapter(context, android.R.layout.simple_list_item_1, this.collection, settings));
                findViewById(R.id.empty_root_folder_list).setVisibility(this.collection.length == 0 ? View.VISIBLE : View.GONE);
                // Registered after each load so that long-presses on the list open the menu built
                // in onCreateContextMenu.
                registerForContextMenu(listView);
            }
        }
    }

    private void toast(CharSequence text) {
        Toast.makeText(this.context, text, Toast.LENGTH_SHORT).show();
    }
}
