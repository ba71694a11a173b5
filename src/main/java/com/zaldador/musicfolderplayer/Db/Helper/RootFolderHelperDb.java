/*
 * Reads and writes rows of the root_folder table: it lists all folders, renames or deletes one by
 * id, and adds one. The one-argument constructor opens the database through the base class. The
 * two-argument one takes an already open database, which the schema helper uses to seed folders
 * during creation.
 */
package com.zaldador.musicfolderplayer.Db.Helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zaldador.musicfolderplayer.Db.ContractDb;
import com.zaldador.musicfolderplayer.Db.Domain.RootFolderDomainDb;

public class RootFolderHelperDb extends AbstractHelperDb {

    public RootFolderHelperDb(Context context) {
        super.AbstractDbHelper(context);
    }

    public RootFolderHelperDb(Context context, SQLiteDatabase db) {
        // The given connection is used as is, without opening the MusicPlayer database again.
        this.db = db;
    }

    public RootFolderDomainDb[] getCollection() {
        RootFolderDomainDb[] collection;
        Cursor cursor = db.query(ContractDb.RootFolder.TABLE, null, null, null, null, null, null);

        // The array is sized from the row count before filling, so an empty table returns an empty
        // array.
        collection = new RootFolderDomainDb[cursor.getCount()];
        int i = 0;
        while (cursor.moveToNext()) {
            collection[i] = new RootFolderDomainDb()
                .setId(cursor.getInt(cursor.getColumnIndex(ContractDb.RootFolder._ID)))
                .setTitle(cursor.getString(cursor.getColumnIndex(ContractDb.RootFolder.COLUMN_TITLE)))
                .setPath(cursor.getString(cursor.getColumnIndex(ContractDb.RootFolder.COLUMN_PATH)))
            ;
            i++;
        }
        cursor.close();

        return collection;
    }

    /**
     * Removes only the folder row; no other table in the schema refers to root_folder.
     */
    public void delete(int id) {
        db.delete(
            ContractDb.RootFolder.TABLE,
            ContractDb.RootFolder._ID + " = ?",
            new String[] {String.valueOf(id)}
        );
    }

    public void rename(int id, String title) {
        ContentValues cv = new ContentValues();
        cv.put(ContractDb.RootFolder.COLUMN_TITLE, title);
        db.update(
            ContractDb.RootFolder.TABLE,
            cv,
            ContractDb.RootFolder._ID + " = ?",
            new String[]{String.valueOf(id)}
        );
    }

    public void insert(String title, String path) {
        try {
            // Create a new map of values, where column names are the keys
            ContentValues values = new ContentValues();
            values.put(ContractDb.RootFolder.COLUMN_TITLE, title);
            values.put(ContractDb.RootFolder.COLUMN_PATH, path);
            db.insert(ContractDb.RootFolder.TABLE, null, values);
        } catch (Exception e) {
            // Any failure while building or inserting the row is rethrown unchecked to the caller.
            throw new RuntimeException(e);
        }
    }

}
