/*
 * Reads and writes rows of the playlist table. A playlist can be created as normal or temporary.
 * insertTempItem returns the new row id, removeTempTagItem turns a temporary playlist into a
 * normal one, and removeTempItem deletes every playlist still flagged as temporary. Deleting a
 * playlist also removes its items through the schema's cascade.
 */
package com.zaldador.musicfolderplayer.Db.Helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.zaldador.musicfolderplayer.Db.ContractDb;
import com.zaldador.musicfolderplayer.Db.Domain.PlaylistDomainDb;

public class PlaylistHelperDb extends AbstractHelperDb {

    public PlaylistHelperDb(Context context) {
        super.AbstractDbHelper(context);
    }

    public PlaylistDomainDb[] getCollection() {
        PlaylistDomainDb[] collection;
        Cursor cursor = db.query(ContractDb.Playlist.TABLE, null, null, null, null, null, null);

        // The array is sized from the row count first, then filled in cursor order; an empty table
        // gives an empty array, not null.
        collection = new PlaylistDomainDb[cursor.getCount()];
        int i = 0;
        while (cursor.moveToNext()) {
            collection[i] = new PlaylistDomainDb()
                    .setId(cursor.getInt(cursor.getColumnIndex(ContractDb.Playlist._ID)))
                    .setTitle(cursor.getString(cursor.getColumnIndex(ContractDb.Playlist.COLUMN_TITLE)))
                    .setIsTemp(cursor.getInt(cursor.getColumnIndex(ContractDb.Playlist.COLUMN_IS_TEMP)) != 0)
            ;
            i++;
        }
        cursor.close();

        return collection;
    }

    public PlaylistDomainDb getById (int id) {
        PlaylistDomainDb playlist;
        Cursor cursor = db.query(
            ContractDb.Playlist.TABLE,
            null,
            ContractDb.Playlist._ID + " = ?",
            new String[] {String.valueOf(id)},
            null,
            null,
            null
        );

        // Only the first matching row is read; since the id is the primary key, at most one row
        // can match.
        cursor.moveToNext();
        playlist = new PlaylistDomainDb()
                .setId(cursor.getInt(cursor.getColumnIndex(ContractDb.Playlist._ID)))
                .setIsTemp(cursor.getInt(cursor.getColumnIndex(ContractDb.Playlist.COLUMN_IS_TEMP)) != 0)
                .setTitle(cursor.getString(cursor.getColumnIndex(ContractDb.Playlist.COLUMN_TITLE)));
        cursor.close();

        return playlist;
    }

    public void renameItem(int id, String title) {
        ContentValues cv = new ContentValues();
        cv.put(ContractDb.Playlist.COLUMN_TITLE, title);
        db.update(
            ContractDb.Playlist.TABLE,
            cv,
            ContractDb.Playlist._ID + " = ?",
            new String[]{String.valueOf(id)}
        );
    }

    public void deleteItem(int id) {
        db.delete(
            ContractDb.Playlist.TABLE,
            ContractDb.Playlist._ID + " = ?",
            new String[]{String.valueOf(id)}
        );
    }

    public void insertItem(String title) {
        insert(title, false);
    }

    public int insertTempItem(String title) {
        return insert(title, true);
    }

    public void removeTempTagItem(int id) {
        ContentValues cv = new ContentValues();
        // The boolean is stored as 0, which matches the is_temp = 1 test used by removeTempItem.
        cv.put(ContractDb.Playlist.COLUMN_IS_TEMP, false);
        db.update(
            ContractDb.Playlist.TABLE,
            cv,
            ContractDb.Playlist._ID + " = ?",
            new String[]{String.valueOf(id)}
        );
    }

    /**
     * Deletes every temporary playlist at once, and their playlist_item rows go with them through
     * the cascade.
     */
    public void removeTempItem() {
        db.delete(
            ContractDb.Playlist.TABLE,
            ContractDb.Playlist.COLUMN_IS_TEMP + " = 1",
            null
        );
    }

    private int insert(String title, boolean isTemp) {
        long newRowId;
        try {
            ContentValues values = new ContentValues();
            values.put(ContractDb.Playlist.COLUMN_TITLE, title);
            // Stored as 1 for temporary and 0 otherwise.
            values.put(ContractDb.Playlist.COLUMN_IS_TEMP, isTemp);
            newRowId = db.insert(ContractDb.Playlist.TABLE, null, values);
        } catch (Exception e) {
            // Any failure while building or inserting the row is rethrown unchecked.
            throw new RuntimeException(e);
        }

        // Returns the SQLite row id, or -1 if the insert failed, narrowed from long to int.
        return (int)newRowId;
    }

}
