/*
 * Holds the SQLite schema: table and column names grouped per table, plus the CREATE and DROP
 * statements built from them. Each nested class takes its _id key column from BaseColumns. The
 * playlist_item table points at playlist through playlist_id with ON DELETE CASCADE, so removing a
 * playlist also removes its items when foreign keys are enabled.
 */
package com.zaldador.musicfolderplayer.Db;

import android.provider.BaseColumns;

public class ContractDb {

    public static abstract class RootFolder implements BaseColumns {
        public static final String TABLE = "root_folder";
        public static final String COLUMN_TITLE = "title";
        public static final String COLUMN_PATH = "path";
    }

    public static abstract class Playlist implements BaseColumns {
        public static final String TABLE = "playlist";
        public static final String COLUMN_TITLE = "title";
        /**
         * Stored as the integer 0 or 1; rows holding 1 are the ones removed by the
         * temporary-playlist cleanup.
         */
        public static final String COLUMN_IS_TEMP = "is_temp";
    }

    public static abstract class PlaylistItem implements BaseColumns {
        public static final String TABLE = "playlist_item";
        public static final String COLUMN_PLAY_LIST_ID = "playlist_id";
        /**
         * Order of an item within its playlist; the item helper numbers these from 1 and shifts
         * them when an item is deleted or moved.
         */
        public static final String COLUMN_POSITION = "position";
        public static final String COLUMN_TITLE = "title";
        /**
         * Holds text already formatted as minutes and seconds, such as 3:05, not a number of
         * milliseconds.
         */
        public static final String COLUMN_DURATION = "duration";
        public static final String COLUMN_PATH = "path";
    }

    //CREATE TABLE
    public static final String SQL_CREATE_ROOT_FOLDER =
        "CREATE TABLE " + RootFolder.TABLE + "(" +
            RootFolder._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
            RootFolder.COLUMN_TITLE + " VARCHAR(500) NOT NULL," +
            RootFolder.COLUMN_PATH + " VARCHAR(2000) NOT NULL" +
        ")";

    public static final String SQL_CREATE_PLAY_LIST =
        "CREATE TABLE " + Playlist.TABLE + "(" +
            Playlist._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
            Playlist.COLUMN_TITLE + " VARCHAR(200) NOT NULL," +
            Playlist.COLUMN_IS_TEMP + " INTEGER(1) NOT NULL" +
        ")";

    public static final String SQL_CREATE_PLAY_LIST_ITEM =
        "CREATE TABLE " + PlaylistItem.TABLE + "(" +
            PlaylistItem._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
            PlaylistItem.COLUMN_PLAY_LIST_ID + " INTEGER(11)," +
            PlaylistItem.COLUMN_POSITION + " INTEGER(3) NOT NULL," +
            PlaylistItem.COLUMN_TITLE + " VARCHAR(500) NOT NULL," +
            PlaylistItem.COLUMN_DURATION + " VARCHAR(10) NOT NULL," +
            PlaylistItem.COLUMN_PATH + " VARCHAR(2000) NOT NULL," +
            "FOREIGN KEY (" + PlaylistItem.COLUMN_PLAY_LIST_ID + ") REFERENCES " + Playlist.TABLE + "(" + Playlist._ID + ") ON DELETE CASCADE" +
        ")";

    //DELETE TABLE
    public static final String SQL_DELETE_ROOT_FOLDER = "DROP TABLE IF EXISTS " + RootFolder.TABLE;
    /**
     * The DROP statements use IF EXISTS, so the rebuild on a version change succeeds even when a
     * table is absent.
     */
    public static final String SQL_DELETE_PLAY_LIST = "DROP TABLE IF EXISTS " + Playlist.TABLE;
    public static final String SQL_DELETE_PLAY_LIST_ITEM = "DROP TABLE IF EXISTS " + PlaylistItem.TABLE;
}
