/*
 * Renders each changelog entry as a name, a date and one inflated row per change, taking the
 * changes from a JSON-like string array stored under the "changes" key.
 */
package com.zaldador.musicfolderplayer.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.zaldador.musicfolderplayer.R;

import java.util.List;
import java.util.Map;

public class ChangelogAdapter extends SimpleAdapter {

    private int resource;
    private Context context;
    private List<Map<String, String>> data;

    public ChangelogAdapter(Context context, List<Map<String, String>> data, int resource, String from[], int to[]) {
        super(context, data, resource, from, to);
        this.context = context;
        this.resource = resource;
        this.data = data;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        Map<String, String> item = this.data.get(position);
        LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Reuses the row when the list passes one in, otherwise inflates the layout given to the
        // constructor.
        View v = (convertView == null) ? vi.inflate(resource, parent, false) : convertView;

        ((TextView) v.findViewById(R.id.name_item)).setText(item.get("name"));
        ((TextView) v.findViewById(R.id.date_item)).setText(item.get("date"));

        LinearLayout changesWrapper = (LinearLayout) v.findViewById(R.id.changes_item_collection);
        // Recycled views still hold the previous entry's change rows, so they are cleared before
        // new ones are added.
        changesWrapper.removeAllViews();

        // Strips the outer bracket-quote pairs, removes every backslash, then splits on the
        // quote-comma-quote separator; for example, ["Fix a","Add b"] becomes Fix a and Add b.
        String[] changes = item.get("changes").replaceAll("\\[\"", "").replaceAll("\\\"]", "").replace("\\", "").split("\",\"");
        for (int i = 0, len = changes.length; i < len; i++) {
            LinearLayout wrapperView = (LinearLayout) vi.inflate(R.layout.dialog_changelog_item, parent, false).findViewById(R.id.item_wrapper);
            ((TextView) wrapperView.findViewById(R.id.item)).setText(changes[i]);
            changesWrapper.addView(wrapperView, i);
        }

        return v;
    }
}
