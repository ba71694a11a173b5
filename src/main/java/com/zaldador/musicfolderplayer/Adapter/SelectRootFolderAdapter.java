/*
 * Renders a list of files and folders for picking a root folder, highlighting one chosen row. The
 * caller sets the highlighted index with setSelectedItemPosition, and getView reads it on each
 * call. The font size setting, parsed in the constructor, sizes both the text and the folder icon.
 * Each call restyles the row, so a recycled row drops the highlight, icon and text color of the
 * entry it showed before.
 */
package com.zaldador.musicfolderplayer.Adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zaldador.musicfolderplayer.R;

import java.io.File;
import java.util.HashMap;

public class SelectRootFolderAdapter extends ArrayAdapter<File> {
    /**
     * Stays null until setSelectedItemPosition is called; while it is null, no row is highlighted.
     */
    private Integer selectedItemPosition;
    private File[] collection;
    private int fontSize;
    private int dimensionInDp;
    private Context context;

    public SelectRootFolderAdapter(Context context, int textViewResourceId, File[] values, HashMap<String, String> settings) {
        super(context, textViewResourceId, values);
        this.context = context;
        collection = values;
        fontSize = Integer.parseInt(settings.get("font_size"));
        // Icon side in pixels equals the font size taken as dp, with no extra scaling. For
        // example, 16 at density 2.0 gives 32.
        dimensionInDp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, fontSize, context.getResources().getDisplayMetrics());
    }

    public void setSelectedItemPosition(int selectedItemPosition) {
        this.selectedItemPosition = selectedItemPosition;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.adapter_root_folder_select, null);
        }

        File item = collection[position];
        if (item != null) {
            TextView element = view.findViewById(R.id.list_item);
            if (element != null) {
                element.setText(item.getName());
                element.setTextSize(fontSize);
            }
        }

        // The background is set on every row, not only the chosen one, so a recycled view that was
        // gray becomes transparent again.
        view.setBackgroundColor(selectedItemPosition != null && position == selectedItemPosition ? Color.GRAY : Color.TRANSPARENT);

        if (item.isDirectory()) {
            View vFolderIcon = view.findViewById(R.id.folder_icon);
            vFolderIcon.setVisibility(View.VISIBLE);
            vFolderIcon.getLayoutParams().height = dimensionInDp;
            vFolderIcon.getLayoutParams().width = dimensionInDp;
            ((TextView)view.findViewById(R.id.list_item)).setTextColor(ContextCompat.getColor(context, R.color.defaultTextColor));
        } else {
            // Files hide the icon and get a different text color. Both are reset here because the
            // view may have shown a folder before.
            view.findViewById(R.id.folder_icon).setVisibility(View.GONE);
            ((TextView)view.findViewById(R.id.list_item)).setTextColor(Color.argb(android.R.attr.alpha, 0, 0, 0));
        }

        return view;
    }
}
