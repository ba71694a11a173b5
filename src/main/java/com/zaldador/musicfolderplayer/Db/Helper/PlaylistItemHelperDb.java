/*
 * Manages the entries of a playlist in the playlist_item table, keeping each entry's position in
 * step with the others. New files are appended after the current last position. Each one gets a
 * duration read from the audio file by one MediaMetadataRetriever shared by every instance.
 * Deleting an entry closes the gap behind it, and moving one shifts the entries in between by one.
 * Lists come back sorted by position, so the stored numbers decide play order.
 */
package com.zaldador.musicfolderplayer.Db.Helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import com.zaldador.musicfolderplayer.Db.ContractDb;
import com.zaldador.musicfolderplayer.Db.Domain.PlaylistItemDomainDb;
import com.zaldador.musicfolderplayer.Exception.ItemNotFoundException;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class PlaylistItemHelperDb extends AbstractHelperDb {

    /**
     * The retriever is static, so all instances and calls reuse it; each duration lookup replaces
     * its data source.
     */
    private static MediaMetadataRetriever mmr = new MediaMetadataRetriever();

    public PlaylistItemHelperDb(Context context) {
        super.AbstractDbHelper(context);
    }

    public PlaylistItemDomainDb[] getCollection(int playlistId) {
        PlaylistItemDomainDb[] collection;
        // Selects only this playlist's entries, sorted by position ascending, so the array index
        // follows play order.
        Cursor cursor = db.query(
            ContractDb.PlaylistItem.TABLE,
            null,
            ContractDb.PlaylistItem.COLUMN_PLAY_LIST_ID + "= ?",
            new String[]{Long.toString(playlistId)},
            null,
            null,
            ContractDb.PlaylistItem.COLUMN_POSITION
        );

        collection = new PlaylistItemDomainDb[cursor.getCount()];
        int i = 0;
        while (cursor.moveToNext()) {
            collection[i] = new PlaylistItemDomainDb()
                    .setId(cursor.getInt(cursor.getColumnIndex(ContractDb.PlaylistItem._ID)))
                    .setPlaylistId(cursor.getInt(cursor.getColumnIndex(ContractDb.PlaylistItem.COLUMN_PLAY_LIST_ID)))
                    .setPosition(cursor.getInt(cursor.getColumnIndex(ContractDb.PlaylistItem.COLUMN_POSITION)))
                    .setTitle(cursor.getString(cursor.getColumnIndex(ContractDb.PlaylistItem.COLUMN_TITLE)))
                    .setDuration(cursor.getString(cursor.getColumnIndex(ContractDb.PlaylistItem.COLUMN_DURATION)))
                    .setPath(cursor.getString(cursor.getColumnIndex(ContractDb.PlaylistItem.COLUMN_PATH)))
            ;
            i++;
        }
        cursor.close();

        return collection;
    }

    public void deleteItem(PlaylistItemDomainDb item) {
        db.delete(
            ContractDb.PlaylistItem.TABLE,
            ContractDb.PlaylistItem._ID + " = ?",
            new String[]{String.valueOf(item.getId())}
        );
        // Closes the gap left by the removed entry: every later entry of the same playlist moves
        // up one. For example, removing position 3 of 5 turns 4 and 5 into 3 and 4.
        String sql = "UPDATE " + ContractDb.PlaylistItem.TABLE + " SET " + ContractDb.PlaylistItem.COLUMN_POSITION + " = " + ContractDb.PlaylistItem.COLUMN_POSITION + " -1 WHERE " + ContractDb.PlaylistItem.COLUMN_PLAY_LIST_ID + " = " + item.getPlaylistId() + " AND " + ContractDb.PlaylistItem.COLUMN_POSITION + " > " + item.getPosition();
        db.execSQL(sql);
    }

    public void renameItem(int id, String title) {
        ContentValues cv = new ContentValues();
        cv.put(ContractDb.PlaylistItem.COLUMN_TITLE, title);
        db.update(
            ContractDb.PlaylistItem.TABLE,
            cv,
            ContractDb.PlaylistItem._ID + " = ?",
            new String[]{String.valueOf(id)}
        );
    }

    public void updateItemPosition(PlaylistItemDomainDb item, int newPosition) {
        // Moving toward the front: entries from newPosition up to just before the old position
        // each gain one. For example, moving 5 to 2 turns 2, 3, 4 into 3, 4, 5, which frees slot
        // 2.
        if (newPosition < item.getPosition()) {
            String sqlUp = "UPDATE " + ContractDb.PlaylistItem.TABLE + " SET " + ContractDb.PlaylistItem.COLUMN_POSITION + " = " + ContractDb.PlaylistItem.COLUMN_POSITION + " +1 WHERE " + ContractDb.PlaylistItem.COLUMN_PLAY_LIST_ID + " = " + item.getPlaylistId() + " AND " + ContractDb.PlaylistItem.COLUMN_POSITION + " >= " + newPosition + " AND " + ContractDb.PlaylistItem.COLUMN_POSITION + " < " + item.getPosition();
            db.execSQL(sqlUp);
        } else if (newPosition > item.getPosition()) {
            // Moving toward the end: entries after the old position up to newPosition each lose
            // one. For example, moving 2 to 5 turns 3, 4, 5 into 2, 3, 4, which frees slot 5.
            String sqlDown = "UPDATE " + ContractDb.PlaylistItem.TABLE + " SET " + ContractDb.PlaylistItem.COLUMN_POSITION + " = " + ContractDb.PlaylistItem.COLUMN_POSITION + " -1 WHERE " + ContractDb.PlaylistItem.COLUMN_PLAY_LIST_ID + " = " + item.getPlaylistId() + " AND " + ContractDb.PlaylistItem.COLUMN_POSITION + " > " + item.getPosition() + " AND " + ContractDb.PlaylistItem.COLUMN_POSITION + " <= " + newPosition;
            db.execSQL(sqlDown);
        }

        // Runs in every case after the shift, so the moved entry takes the freed slot; when the
        // position is unchanged, only this write happens.
        ContentValues cv = new ContentValues();
        cv.put(ContractDb.PlaylistItem.COLUMN_POSITION, newPosition);
        db.update(
            ContractDb.PlaylistItem.TABLE,
            cv,
            ContractDb.PlaylistItem._ID + " = ?",
            new String[]{String.valueOf(item.getId())}
        );
    }

    public void insertItem(int playlistId, File file) throws ItemNotFoundException {
        // The new entry goes one past the current entry count, so an empty playlist puts it at
        // position 1. The duration is read first, so an unreadable file adds no row.
        insert(playlistId, getLastItemPosition(playlistId) + 1, file.getName(), getItemDuration(file), file.getAbsolutePath());
    }

    public void insertItemCollection(int playlistId, ArrayList<File> collection) throws ItemNotFoundException {
        // The start position is counted once and then incremented per file; for example, a
        // playlist of 4 gives 5, 6, 7. A file whose duration cannot be read stops the loop, and
        // the files already inserted stay.
        int lastPosition = getLastItemPosition(playlistId) + 1;
        for (File file : collection) {
            insert(playlistId, lastPosition++, file.getName(), getItemDuration(file), file.getAbsolutePath());
        }
    }

    private int insert(int playlistId, int position, String title, String duration, String path) {
        long newRowId;
        try {
            ContentValues values = new ContentValues();
            values.put(ContractDb.PlaylistItem.COLUMN_PLAY_LIST_ID, playlistId);
            values.put(ContractDb.PlaylistItem.COLUMN_POSITION, position);
            values.put(ContractDb.PlaylistItem.COLUMN_TITLE, title);
            values.put(ContractDb.PlaylistItem.COLUMN_DURATION, duration);
            values.put(ContractDb.PlaylistItem.COLUMN_PATH, path);
            newRowId = db.insert(ContractDb.PlaylistItem.TABLE, null, values);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        return (int)newRowId;
    }

    private String getItemDuration(File file) throws ItemNotFoundException {
        String duration;

        try {
            mmr.setDataSource(context, Uri.fromFile(new File(file.getAbsolutePath())));
            String durationStr = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // A missing file, unreadable data or absent duration metadata all end in the catch
            // below, because parseInt rejects null.
            int millSecond = Integer.parseInt(durationStr);

            // Formats the duration as minutes:seconds with the seconds zero-padded. For example,
            // 185000 ms gives 3 minutes and 185 - 180 = 5 seconds, so "3:05".
            duration = String.format("%d:%02d",
                TimeUnit.MILLISECONDS.toMinutes(millSecond),
                TimeUnit.MILLISECONDS.toSeconds(millSecond) -
                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millSecond))
            );

        } catch (Exception e) {
            // Every failure is reported as the item not being found, carrying only the file name.
            throw new ItemNotFoundException(file.getName());
        }

        return duration;
    }

    private int getLastItemPosition(int playlistId) {
        Cursor cursor = db.query(
            ContractDb.PlaylistItem.TABLE,
            null,
            ContractDb.PlaylistItem.COLUMN_PLAY_LIST_ID + "= ?",
            new String[]{Long.toString(playlistId)},
            null,
            null,
            ContractDb.PlaylistItem.COLUMN_POSITION
        );

        // The row count stands in for the last position; it equals the highest position while
        // positions run from 1 to n without gaps.
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

}
