/*
 * Writes an album and a photo favorite through DBHelper, then runs the favorites query directly on
 * the same database to check that the stored JSON and the album name read back.
 */
package com.telriza.bollywoodactressalbum.db;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.Gson;
import com.telriza.bollywoodactressalbum.models.GalleryList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DBHelperTest {
    @Test
    public void syncedFavoritesAreReadBackByTheFavoritesQuery() {
        DBHelper dbHelper = new DBHelper(RuntimeEnvironment.getApplication());
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        GalleryList album = new GalleryList();
        album.setAid("7");
        album.setTitle("Album Seven");
        dbHelper.addFavoriteAlbum(db, album);
        GalleryList photo = new Gson().fromJson("{\"pid\":\"70\",\"aspect\":1.5,\"title\":\"P\",\"image\":\"http://h/i?id=70\"}", GalleryList.class);
        dbHelper.addFavorite(db, photo, album);
        // The same photo is saved twice; the query groups by album and takes the highest row id,
        // so exactly one row is expected.
        dbHelper.addFavorite(db, photo, album);

        // FavoritesPageFragment.loadFavorites' query
        Cursor cursor = db.rawQuery("select json, a.aid, b.name, max(a.id) as id from photos a, album b where b.aid=a.aid group by a.aid order by id desc", null);
        assertEquals(1, cursor.getCount());
        cursor.moveToNext();
        GalleryList read = new Gson().fromJson(cursor.getString(0), GalleryList.class);
        assertEquals("70", read.getPid());
        // The photo JSON had no aid, yet the stored JSON reads back with 7, so addFavorite records
        // the album's aid in it.
        assertEquals("7", read.getAid());
        assertEquals(1.5f, read.getAspect(), 0f);
        // Column 2 is the album table's name, filled from the album's title.
        assertEquals("Album Seven", cursor.getString(2));
        cursor.close();
    }
}
