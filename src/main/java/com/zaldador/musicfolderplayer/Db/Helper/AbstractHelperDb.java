/*
 * Base for the table helpers. Subclasses call the plain method AbstractDbHelper from their
 * constructors; it stores the context and opens the MusicPlayer database for writing into the
 * shared db field.
 */
package com.zaldador.musicfolderplayer.Db.Helper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public abstract class AbstractHelperDb {

    protected SQLiteDatabase db;
    protected Context context;

    public void AbstractDbHelper(Context context) {
        this.context = context;
        MusicPlayerHelperDb dbHelper = new MusicPlayerHelperDb(context, "MusicPlayer");
        db = dbHelper.getWritableDatabase();
    }

    public SQLiteDatabase getDb() {
        return db;
    }

}
