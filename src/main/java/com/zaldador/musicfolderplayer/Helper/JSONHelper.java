package com.zaldador.musicfolderplayer.Helper;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Reads JSON files stored as raw resources.
 */
public class JSONHelper {
    private Context context;

    public JSONHelper(Context context) {
        this.context = context;
    }

    /**
     * Reads a raw resource holding a JSON array of objects. Each object becomes one map whose
     * values are the text of the JSON values, so an array value comes back as ["a","b"].
     */
    public List<Map<String, String>> getArrayObjectContent(int resourceId) {
        List<Map<String, String>> collection = new ArrayList<Map<String, String>>();

        try {
            JSONArray array = new JSONArray(this.read(resourceId));

            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                Map<String, String> item = new HashMap<String, String>();
                Iterator<String> keys = object.keys();

                while (keys.hasNext()) {
                    String key = keys.next();
                    item.put(key, object.get(key).toString());
                }
                collection.add(item);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        return collection;
    }

    private String read(int resourceId) throws Exception {
        InputStream input = this.context.getResources().openRawResource(resourceId);
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int length;

        while ((length = input.read(buffer)) != -1) {
            output.write(buffer, 0, length);
        }
        input.close();

        return output.toString("UTF-8");
    }
}
