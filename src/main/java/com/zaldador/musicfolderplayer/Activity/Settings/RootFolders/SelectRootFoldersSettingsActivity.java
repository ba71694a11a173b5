/*
 * Lets the user browse directories, starting at external storage, and save the folder being viewed
 * as a new root folder. loadFileList is the single navigation step: it records the path in
 * currentFolderPath, updates the header and back row, lists the folder through FileSystemHelper
 * and rewires item clicks so that tapping a directory recurses into it. currentFolderPath survives
 * recreation via onSaveInstanceState. onOkButtonClick inserts the path with its folder name and
 * broadcasts to both the root folder list and the file list.
 */
package com.zaldador.musicfolderplayer.Activity.Settings.RootFolders;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zaldador.musicfolderplayer.Activity.AbstractActivity;
import com.zaldador.musicfolderplayer.Adapter.SelectRootFolderAdapter;
import com.zaldador.musicfolderplayer.Db.Helper.RootFolderHelperDb;
import com.zaldador.musicfolderplayer.Helper.FileSystemHelper;
import com.zaldador.musicfolderplayer.R;

import java.io.File;

public class SelectRootFoldersSettingsActivity extends AbstractActivity {

    private String currentFolderPath;
    private SelectRootFolderAdapter adapter;
    private ListView listView;
    private FileSystemHelper fileSystemHelper = new FileSystemHelper();
    private RootFolderHelperDb rootFolderHelperDb;

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        constructor();
        this.rootFolderHelperDb = new RootFolderHelperDb(this.context);
        this.setContentView(R.layout.activity_settings_root_folders_select);
        this.listView = (ListView) this.findViewById(R.id.root_folder_select_collection);
        this.setSupportActionBar((Toolbar) this.findViewById(R.id.toolbar));

        // A fresh start opens external storage; a recreated screen reopens the folder saved in
        // onSaveInstanceState.
        if (savedInstanceState == null) {
            this.loadFileList(Environment.getExternalStorageDirectory().getAbsolutePath());
        } else {
            this.loadFileList(savedInstanceState.getString("currentFolderPath"));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("currentFolderPath", this.currentFolderPath);
    }

    @Override
    public void onBackPressed() {

        // The back row is visible everywhere except the filesystem root, so system Back climbs one
        // folder at a time until "/" and only then leaves the screen.
        if (this.findViewById(R.id.back_button_wrapper).getVisibility() == View.VISIBLE) {
            this.onBackButtonClick(null);
        } else {
            super.onBackPressed();
        }
    }

    public void onOkButtonClick(View view) {
        String folderName = this.fileSystemHelper.getFolderName(this.currentFolderPath);
        // Saves whatever folder is currently shown; the listed rows are only for navigation.
        this.rootFolderHelperDb.insert(folderName, this.currentFolderPath);
        // Picked up by IndexRootFoldersSettingsActivity's receiver to reload its list; the second
        // intent targets the file list.
        this.sendBroadcast(new Intent("BROADCAST_UPDATE_ROOT_FOLDER_COLLECTION"));
        this.sendBroadcast(new Intent("BROADCAST_UPDATE_ROOT_FOLDER_COLLECTION_IN_FILELIST"));
        this.toast(String.format(this.getResources().getString(R.string.toast_root_folder_added), folderName));
        this.finish();
    }

    public void onCancelButtonClick(View view) {
        this.finish();
    }

    public void onBackButtonClick(View view) {
        loadFileList(this.fileSystemHelper.getPreviousFolderPath(this.currentFolderPath));
    }

    private void loadFileList(String path) {
        // Stored before setBackButton runs, because that method reads currentFolderPath rather
        // than its argument to label the parent folder.
        this.currentFolderPath = path;
        this.setBackButton(path);
        ((TextView) this.findViewById(R.id.root_folder_name)).setText(path);
        File[] collection = this.fileSystemHelper.getCollection(path);
        this.adapter = new SelectRootFolderAdapter(this.context, android.R.layout.simple_list_item_1, collection, settings);
        this.listView.setAdapter(this.adapter);
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View viewFile, int position, long id) {

                // Only directories navigate; taps on files do nothing.
                if (adapter.getItem(position).isDirectory()) {
                    loadFileList(adapter.getItem(position).getAbsolutePath());
                }
            }
        });
    }

    private void setBackButton(String path) {

        // At "/" there is no parent folder, so the back row is hidden.
        if (path.equals(File.separator)) {
            findViewById(R.id.back_button_wrapper).setVisibility(View.GONE);
        } else {
            findViewById(R.id.back_button_wrapper).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.back_button)).setText(this.fileSystemHelper.getPreviousFolderPath(this.currentFolderPath));

            int fontSize = Integer.parseInt(this.settings.get("font_size"));
            // Converts the font size from dp to pixels for the icon. For example, font_size 16 on
            // a 2.0-density screen gives 32 px, and the int cast drops any fraction.
            int dimensionInDp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, fontSize, this.context.getResources().getDisplayMetrics());

            TextView backText = (TextView) findViewById(R.id.back_button);
            backText.setTextSize(fontSize);

            View backIcon = findViewById(R.id.back_button_icon);
            backIcon.getLayoutParams().height = dimensionInDp;
            backIcon.getLayoutParams().width = dimensionInDp;
        }
    }
    private void toast(CharSequence text) {
        Toast.makeText(this.context, text, Toast.LENGTH_SHORT).show();
    }
}
