/*
 * Creates and versions the MusicPlayer SQLite database. On first creation it builds the three
 * tables and seeds two root folders. On any version change, up or down, it drops every table and
 * rebuilds them, so stored folders and playlists are lost. Foreign keys are switched on for each
 * connection so the playlist item cascade takes effect.
 */
package com.zaldador.musicfolderplayer.Db.Helper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import com.zaldador.musicfolderplayer.Db.ContractDb;

import java.io.File;

public class MusicPlayerHelperDb extends SQLiteOpenHelper {

    public static final int DATABASE_VERSION = 25;
    private Context context;

    public MusicPlayerHelperDb(Context context, String databaseName) {
        super(context, databaseName, null, MusicPlayerHelperDb.DATABASE_VERSION);
        this.context = context;
    }

    public void onCreate(SQLiteDatabase db) {
        createDatabase(db);
    }

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        deleteDatabase(db);
        createDatabase(db);
    }

    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onUpgrade(db, oldVersion, newVersion);
    }

    public void onConfigure(SQLiteDatabase db){
        db.execSQL("PRAGMA foreign_keys = ON;");
    }

    private void deleteDatabase(SQLiteDatabase db) {
        db.execSQL(ContractDb.SQL_DELETE_ROOT_FOLDER);
        db.execSQL(ContractDb.SQL_DELETE_PLAY_LIST);
        db.execSQL(ContractDb.SQL_DELETE_PLAY_LIST_ITEM);
    }

    private void createDatabase(SQLiteDatabase db) {
        db.execSQL(ContractDb.SQL_CREATE_ROOT_FOLDER);
        db.execSQL(ContractDb.SQL_CREATE_PLAY_LIST);
        db.execSQL(ContractDb.SQL_CREATE_PLAY_LIST_ITEM);

        // Uses the constructor that takes this db directly, so the seed rows are written through
        // the connection being created.
        RootFolderHelperDb rootFolderHelperDb = new RootFolderHelperDb(context, db);
        rootFolderHelperDb.insert("Root", Environment.getExternalStorageDirectory().getAbsolutePath());
        rootFolderHelperDb = new RootFolderHelperDb(context, db);
        rootFolderHelperDb.insert("Music", Environment.getExternalStorageDirectory() + File.separator + Environment.DIRECTORY_MUSIC);
    }

}
