/*
 * Builds rows for the file browser list in two modes. If rootFolderCollection is non-null and does
 * not hold exactly one entry, each row shows a root folder title with the folder icon. Otherwise
 * rows come from the File array, showing a folder or audio icon and bolding the file whose path
 * equals highlightedPath. Text size and icon size both come from the font_size setting, converted
 * once in the constructor.
 */
package com.zaldador.musicfolderplayer.Adapter;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zaldador.musicfolderplayer.Db.Domain.RootFolderDomainDb;
import com.zaldador.musicfolderplayer.R;

import java.io.File;
import java.util.HashMap;

public class FilelistAdapter extends ArrayAdapter<File> {

    /**
     * Public and compared against each file's getPath() on every getView; null matches no file.
     */
    public String highlightedPath = null;
    private RootFolderDomainDb[] rootFolderCollection;
    private Context context;
    private File[] collection;
    private int fontSize;
    private int dimensionInDp;

    public FilelistAdapter(
            Context context,
            int textViewResourceId,
            File[] collection,
            HashMap<String, String> settings,
            RootFolderDomainDb[] rootFolderCollection,
            String highlightedPath)
    {
        super(context, textViewResourceId, collection);
        this.context = context;
        this.collection = collection;
        this.rootFolderCollection = rootFolderCollection;
        this.highlightedPath = highlightedPath;
        this.fontSize = Integer.parseInt(settings.get("font_size"));
        // Icon edge length in pixels is font_size in dp times screen density; for example, 18 at
        // density 1.5 gives 27.
        this.dimensionInDp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, fontSize, this.context.getResources().getDisplayMetrics());
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {

        // Set view
        if(view == null) {
            LayoutInflater LInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = LInflater.inflate(R.layout.adapter_filelist, null);
        }

        View audioIcon = view.findViewById(R.id.audio_icon);
        View folderIcon = view.findViewById(R.id.folder_icon);

        // Root-folder mode indexes rootFolderCollection by position while the row count comes from
        // the File array passed to the superclass, so both arrays have to be the same length. A
        // single root folder falls through to file mode.
        if (this.rootFolderCollection != null && this.rootFolderCollection.length != 1) {

            // Put root folder items
            RootFolderDomainDb item = this.rootFolderCollection[position];

            if (item != null) {
                TextView element =(TextView) view.findViewById(R.id.list_item);
                element.setText(item.getTitle());
                element.setTextSize(this.fontSize);
            }

            // Set items appearance
            audioIcon.setVisibility(View.GONE);
            folderIcon.setVisibility(View.VISIBLE);
            folderIcon.getLayoutParams().height = this.dimensionInDp;
            folderIcon.getLayoutParams().width = this.dimensionInDp;

        } else {

            // Put folder and file items
            File item = this.collection[position];

            if (item != null) {
                TextView element =(TextView) view.findViewById(R.id.list_item);
                // The filesystem root has an empty name, so it is shown as "/".
                element.setText(item.getName().equals("") ? "/" : item.getName());
                element.setTextSize(this.fontSize);
                // Rows are recycled, so in file mode the typeface and background are reset on
                // every path before any highlight is applied.
                element.setTypeface(null, Typeface.NORMAL);

                if (item.isDirectory()) {
                    // Set items appearance of a folder, with no background left over from a
                    // highlighted file row
                    view.setBackground(null);
                    audioIcon.setVisibility(View.GONE);
                    folderIcon.setVisibility(View.VISIBLE);
                    folderIcon.getLayoutParams().height = this.dimensionInDp;
                    folderIcon.getLayoutParams().width = this.dimensionInDp;
                } else {
                    // Set items appearance of a file
                    audioIcon.setVisibility(View.VISIBLE);
                    folderIcon.setVisibility(View.GONE);
                    audioIcon.getLayoutParams().height = this.dimensionInDp;
                    audioIcon.getLayoutParams().width = this.dimensionInDp;

                    // Only files can be highlighted; directories never reach this comparison.
                    if (item.getPath().equals(this.highlightedPath)) {
                        // Set selected item appearance
                        view.setBackgroundResource(R.drawable.selected_item);
                        element.setTypeface(null, Typeface.BOLD);
                    } else {
                        // Set normal item appearance
                        TypedArray ta = this.context.obtainStyledAttributes(new int[]{android.R.attr.selectableItemBackground});
                        Drawable drawableFromTheme = ta.getDrawable(0);
                        ta.recycle();
                        view.setBackground(drawableFromTheme);
                    }
                }
            }
        }

        return view;
    }
}
