/*
 * Renders each stored root folder as a list row showing its title and path, with both texts and
 * the folder icon scaled from the font size setting. The constructor parses the setting once and
 * derives the icon size. getView then reads the row's entry from the same array given to the
 * superclass and fills either a newly inflated row or a recycled one.
 */
package com.zaldador.musicfolderplayer.Adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zaldador.musicfolderplayer.Db.Domain.RootFolderDomainDb;
import com.zaldador.musicfolderplayer.R;

import java.util.HashMap;

public class RootFolderAdapter extends ArrayAdapter<RootFolderDomainDb> {
    private RootFolderDomainDb[] collection;
    private RootFolderDomainDb item;
    private int fontSize;
    private int dimensionInDp;

    public RootFolderAdapter(Context context, int textViewResourceId, RootFolderDomainDb[] values, HashMap<String, String> settings) {
        super(context, textViewResourceId, values);
        collection = values;
        fontSize = Integer.parseInt(settings.get("font_size"));
        // Icon side in pixels: the font size is taken as dp, converted with the display density
        // and truncated, then doubled and increased by 17. For example, size 16 at density 2.0
        // gives 32, so 32*2+17 = 81.
        dimensionInDp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, fontSize, context.getResources().getDisplayMetrics())*2+17;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.adapter_root_folder_index, null);
        }

        item = collection[position];
        if (item != null) {
            // Tags the row with the folder's database id, which can be read back later through
            // getTag.
            view.setTag(item.getId());

            TextView tvName = view.findViewById(R.id.rootfolder_item_name);
            tvName.setText(item.getTitle());

            TextView tvPath = view.findViewById(R.id.rootfolder_item_path);
            tvPath.setText(item.getPath());

            ((TextView)view.findViewById(R.id.rootfolder_item_name)).setTextSize(fontSize);
            ((TextView)view.findViewById(R.id.rootfolder_item_path)).setTextSize(fontSize);

            View vFolderIcon = view.findViewById(R.id.folder_icon);
            vFolderIcon.getLayoutParams().height = dimensionInDp;
            vFolderIcon.getLayoutParams().width = dimensionInDp;
        }

        return view;
    }
}
