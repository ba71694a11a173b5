/*
 * Shows an info screen whose toolbar up arrow closes it, plus a button handler that opens a
 * changelog dialog. The changelog entries come from a raw JSON resource, which JSONHelper turns
 * into an array and ChangelogAdapter binds to a list inside a modal dialog.
 */
package com.zaldador.musicfolderplayer.Activity.Info;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.zaldador.musicfolderplayer.Activity.AbstractActivity;
import com.zaldador.musicfolderplayer.Adapter.ChangelogAdapter;
import com.zaldador.musicfolderplayer.Helper.JSONHelper;
import com.zaldador.musicfolderplayer.R;

public class IndexInfoActivity extends AbstractActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        constructor();
        setContentView(R.layout.activity_info_index);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        displayBackButton();
    }

    /**
     * Called after setSupportActionBar in onCreate so these flags act on the toolbar installed
     * there.
     */
    protected void displayBackButton() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow arrives as android.R.id.home and simply finishes the activity rather than
        // navigating to a declared parent.
        switch(item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public void onDisplayChangelogClickButton(View v) {
        // Inflated with a null parent because the AlertDialog hosts it; the raw changelog JSON is
        // read again on every click.
        View changelogCollectionView = getLayoutInflater().inflate(R.layout.dialog_changelog, null, false);
        ((ListView)changelogCollectionView.findViewById(R.id.changelog_collection)).setAdapter(new ChangelogAdapter(getBaseContext(), new JSONHelper(this).getArrayObjectContent(R.raw.changelog), R.layout.adapter_changelog, null, null));
        (new AlertDialog.Builder(this))
                .setTitle(getResources().getString(R.string.info_changelog))
                .setCancelable(false)
                .setView(changelogCollectionView)
                .setPositiveButton(getResources().getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            // The dialog is not cancelable, so this OK button is the only way to
                            // close it.
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        })
                .show();
    }
}
