/*
 * Saves favorite albums and favorite photos in a local SQLite database with two tables. The album
 * table stores one row per unique aid with its name. The photos table stores a unique (pid, aid)
 * pair and a Gson JSON snapshot of the photo. Callers pass in an open, writable SQLiteDatabase,
 * and the add and remove methods neither open nor close it. Any schema version change drops both
 * tables and recreates them, so all stored favorites are lost.
 */
package com.telriza.bollywoodactressalbum.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.gson.Gson;
import com.telriza.bollywoodactressalbum.models.GalleryList;

public class DBHelper extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "BollywoodActressAlbum";
    public static final String PHOTOS_TABLE_NAME = "photos";
    public static final String ALBUM_TABLE_NAME = "album";
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_PID = "pid";
    public static final String COLUMN_AID = "aid";
    public static final String COLUMN_JSON = "json";
    public static final String ALBUM_NAME = "name";
    public DBHelper(Context context) {
        // Version 5 is the schema version, and raising it runs onUpgrade, which wipes both tables.
        super(context, DATABASE_NAME, null , 5);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // Because UNIQUE covers the pair, one pid can be stored under several albums, while a
        // repeat of the same pair is rejected.
        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS " + PHOTOS_TABLE_NAME+" ("+
                COLUMN_ID+" INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,"+
                COLUMN_PID+" INTEGER not null,"+
                COLUMN_AID+" INTEGER not null,"+
                COLUMN_JSON+" long text not null,"+
                "UNIQUE ("+COLUMN_PID+", "+COLUMN_AID+")"+
        ")");
        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS " + ALBUM_TABLE_NAME+" ("+
                COLUMN_ID+" INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,"+
                COLUMN_AID+" INTEGER not null,"+
                ALBUM_NAME+" VARCHAR(100) not null,"+
                "UNIQUE("+COLUMN_AID+")"+
                ")");

    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // The drop ignores oldVersion and newVersion, so every upgrade discards existing favorites
        // before onCreate rebuilds empty tables.
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + ALBUM_TABLE_NAME);
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + PHOTOS_TABLE_NAME);
        onCreate(sqLiteDatabase);
    }
    public void addFavoriteAlbum(SQLiteDatabase sqLiteDatabase,GalleryList listItem){
        ContentValues contentValues = new ContentValues();
        contentValues.put(COLUMN_AID, listItem.getAid());
        contentValues.put(ALBUM_NAME, listItem.getTitle());
        // With CONFLICT_IGNORE, an aid that already exists keeps its old name row, and the -1
        // result from insertWithOnConflict is not checked.
        sqLiteDatabase.insertWithOnConflict(ALBUM_TABLE_NAME, null, contentValues, SQLiteDatabase.CONFLICT_IGNORE);
    }
    public void addFavorite(SQLiteDatabase sqLiteDatabase,GalleryList listItem, GalleryList parent){
        ContentValues contentValues = new ContentValues();
        contentValues.put(COLUMN_AID, parent.getAid());
        contentValues.put(COLUMN_PID, listItem.getPid());
        // The copy holds only aid (taken from parent), pid, aspect, title and image, so the JSON
        // carries those plus the field defaults (label "default", type "photo", favorite and
        // animation false); Gson leaves out null fields by default.
        GalleryList copy = new GalleryList();
        copy.setAid(parent.getAid());
        copy.setPid(listItem.getPid());
        copy.setAspect(listItem.getAspect());
        copy.setTitle(listItem.getTitle());
        copy.setImage(listItem.getImage());
        contentValues.put(COLUMN_JSON, new Gson().toJson(copy));
        sqLiteDatabase.insertWithOnConflict(PHOTOS_TABLE_NAME, null, contentValues, SQLiteDatabase.CONFLICT_IGNORE);
    }
    public void removeFavorite(SQLiteDatabase sqLiteDatabase,GalleryList listItem){
         // The delete matches pid alone, so the photo is removed under every album it was saved
         // in, and the album row stays.
         sqLiteDatabase.delete(PHOTOS_TABLE_NAME, "pid=?", new String[]{listItem.getPid()});
    }
}
