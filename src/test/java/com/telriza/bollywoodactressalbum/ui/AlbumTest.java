/*
 * Opens MainActivity under Robolectric, has its MainFragment load an album by aid and starting
 * tab, and then drives the DetailFragment, its DetailPageFragment tabs and the image viewers as a
 * user would. It checks lists, the local favourites database, DownloadManager requests and share
 * intents. Helpers locate fragments that have views, wait for a tab's list to fill, and wait for a
 * RecyclerView cell to be bound before clicking inside it. login makes a real login call and
 * writes the session into preferences, which the favourite tests depend on. Failure paths swap a
 * CreateService for a dynamic proxy that answers every call with one Observable. Checks that
 * depend on loading wait with Waits.until instead of asserting at once.
 */
package com.telriza.bollywoodactressalbum.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupMenu;

import com.telriza.bollywoodactressalbum.R;
import com.telriza.bollywoodactressalbum.Waits;
import com.telriza.bollywoodactressalbum.adapter.main.DetailPagerAdapter;
import com.telriza.bollywoodactressalbum.adapter.main.FullscreenPagerAdapter;
import com.telriza.bollywoodactressalbum.db.DBHelper;
import com.telriza.bollywoodactressalbum.models.GalleryList;
import com.telriza.bollywoodactressalbum.models.PageTab;
import com.telriza.bollywoodactressalbum.network.CreateService;
import com.telriza.bollywoodactressalbum.network.DefaultObject;
import com.telriza.bollywoodactressalbum.network.ServiceGenerator;
import com.telriza.bollywoodactressalbum.tools.MySharedPreferences;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

import rx.Observable;

/** The album screen as MainFragment.LoadAlbum opens it, against the photo API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AlbumTest {
    /**
     * Set by openAlbum or by tests that build MainActivity themselves; find and the
     * started-activity checks read it.
     */
    private MainActivity activity;
    /**
     * An API client used by the tests themselves, outside the app, to log in and to read back
     * synced favourites from the server.
     */
    private final CreateService service = ServiceGenerator.getClient().create(CreateService.class);

    @Before
    public void freshPreferences() {
        // MySharedPreferences keeps the previous sandbox's preferences in static fields
        MySharedPreferences.ourInstance = null;
        // Both static fields are cleared, not only the instance, so nothing cached from the
        // earlier sandbox survives.
        MySharedPreferences.sharedPreferences = null;
    }

    /**
     * Builds a fresh MainActivity on every call, replacing the activity field, and loads a minimal
     * album holding only aid and name. index picks the tab the pager opens on, as the index-one
     * test shows. Returns only once a DetailFragment with a view exists.
     */
    private DetailFragment openAlbum(String aid, int index) throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        GalleryList album = new GalleryList();
        album.setAid(aid);
        album.setName("Album " + aid);
        // The name set above is what later ends up in the album table when a photo from this album
        // is favourited.
        activity.getMainFragment$app_release().LoadAlbum(album, index, null);
        Waits.until(() -> find(activity.getFragmentManager(), DetailFragment.class) != null);
        return find(activity.getFragmentManager(), DetailFragment.class);
    }

    /**
     * Because the loop keeps overwriting found, this returns the last fragment of the type that
     * currently has a view. Detached fragments and fragments not yet created are skipped, and the
     * result is null when none qualifies.
     */
    private static <T> T find(FragmentManager manager, Class<T> type) {
        T found = null;
        for (Fragment fragment : manager.getFragments()) {
            if (type.isInstance(fragment) && fragment.getView() != null) found = type.cast(fragment);
        }
        return found;
    }

    /**
     * The album's tab pages live in the DetailFragment's child fragment manager, not the
     * activity's. A page matches on its "page" argument and must have a view, so a page built but
     * not yet shown returns null.
     */
    private static DetailPageFragment tab(DetailFragment detail, int position) {
        for (Fragment fragment : detail.getChildFragmentManager().getFragments()) {
            if (fragment instanceof DetailPageFragment && fragment.getArguments().getInt("page") == position
                    && fragment.getView() != null) return (DetailPageFragment) fragment;
        }
        return null;
    }

    /**
     * After the wait the page is looked up again, so the caller gets whichever instance satisfies
     * the condition at that moment.
     */
    private static DetailPageFragment loadedTab(DetailFragment detail, int position) throws Exception {
        Waits.until(() -> tab(detail, position) != null && !tab(detail, position).getList().isEmpty());
        return tab(detail, position);
    }

    /**
     * A holder exists only once a layout pass has bound that position, so the method waits for it
     * before returning the holder's item view for clicks.
     */
    private static View cell(View root, int position) throws Exception {
        RecyclerView grid = root.findViewById(R.id.recyclerView);
        Waits.until(() -> grid.findViewHolderForAdapterPosition(position) != null);
        return grid.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Logs in through the API and stores account_id, token and isLogged=true in preferences; the
     * third argument to add names the stored type. The returned token lets a test query the server
     * under the same session.
     */
    private String login(String account) {
        DefaultObject request = new DefaultObject(RuntimeEnvironment.getApplication());
        request.setAction("login");
        request.setEmail(account + "@example.com");
        request.setAccount_id(account);
        // toBlocking().first() blocks until the first response arrives, so the token exists before
        // preferences are written.
        String token = service.login(request).toBlocking().first().getResult().getToken();
        MySharedPreferences preferences = MySharedPreferences.getInstance(RuntimeEnvironment.getApplication());
        preferences.add("account_id", account, "string");
        preferences.add("token", token, "string");
        preferences.add("isLogged", "true", "boolean");
        return token;
    }

    /** The photo API as the app sees it when every request gets this answer (never(), error(...)). */
    private static CreateService answering(Observable<?> answer) {
        // Every CreateService method returns the same answer object whatever its arguments, so the
        // next call the app makes sees that Observable.
        return (CreateService) Proxy.newProxyInstance(CreateService.class.getClassLoader(), new Class<?>[]{CreateService.class}, (p, m, a) -> answer);
    }

    /**
     * Counts rows whose type equals the given string; the tests pass "ad" for ad rows and "2" for
     * the row the load-more test counts as the loading row.
     */
    private static int rows(String type, List<GalleryList> list) {
        int n = 0;
        for (GalleryList row : list) if (type.equals(row.getType())) n++;
        return n;
    }

    /**
     * A new DBHelper opens the app's own database file, so queries here read exactly what the app
     * wrote. Callers close their cursors.
     */
    private static SQLiteDatabase database() {
        return new DBHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
    }

    @Test
    public void albumTabsAndFirstTabPhotosComeFromTheServer() throws Exception {
        DetailFragment detail = openAlbum("12", 0);
        DetailPageFragment photos = loadedTab(detail, 0);
        TabLayout tabs = detail.getView().findViewById(R.id.tab_layout);
        // Tab titles and the photo list are read only after tab 0 has loaded.
        assertEquals(2, tabs.getTabCount());
        assertEquals("Photos", tabs.getTabAt(0).getText().toString());
        assertEquals("Favorites", tabs.getTabAt(1).getText().toString());
        assertEquals("1201", photos.getList().get(0).getPid());
        assertEquals(3 + 1, photos.getList().size()); // 3 photos and the ad row
    }

    @Test
    public void albumOpenedAtIndexOneShowsItsFavoritesTab() throws Exception {
        DetailFragment detail = openAlbum("14", 1);
        // Index 1 must select the second page directly; waiting for tab 1's view confirms that
        // page was created.
        Waits.until(() -> tab(detail, 1) != null);
        ViewPager pager = detail.getView().findViewById(R.id.view_pager);
        assertEquals(1, pager.getCurrentItem());
        // nothing is stored for this album, so the loaded Favorites page says so
        Waits.until(() -> tab(detail, 1).getView().findViewById(R.id.no_result).getVisibility() == View.VISIBLE);
    }

    @Test
    public void favoriteWhileLoggedInWritesLocalAndServerRows() throws Exception {
        // A logged-in session is needed so the favourite is also sent to the server, not only
        // stored locally.
        String token = login("album-test-fan");
        DetailFragment detail = openAlbum("15", 0);
        DetailPageFragment photos = loadedTab(detail, 0);
        // The same object is kept so the wait below can watch its favourite flag after the click
        // on row 1.
        GalleryList photo = photos.getList().get(1);
        cell(photos.getView(), 1).findViewById(R.id.favorite).performClick();
        // The save runs asynchronously, so the database and server checks run only once the
        // model's flag has flipped.
        Waits.until(photo::getFavorite);

        // The photos row records the album the photo came from, and the album row keeps the name
        // openAlbum gave it.
        Cursor rows = database().rawQuery("select aid from photos where pid=?", new String[]{"1502"});
        assertTrue(rows.moveToNext());
        assertEquals("15", rows.getString(0));
        rows.close();
        rows = database().rawQuery("select name from album where aid=?", new String[]{"15"});
        assertTrue(rows.moveToNext());
        assertEquals("Album 15", rows.getString(0));
        rows.close();
        // Reading the favourites back from the server with the same account and token proves the
        // upload separately from the local rows.
        DefaultObject sync = new DefaultObject(RuntimeEnvironment.getApplication());
        sync.setAction("sync_favorites");
        sync.setAccount_id("album-test-fan");
        sync.setToken(token);
        List<GalleryList> saved = service.sync_favorites(sync).toBlocking().first().getResult().getList().get(0).getPhotos();
        assertEquals("1502", saved.get(0).getPid());
    }

    @Test
    public void favoriteWithAnExpiredSessionOpensTheLogin() throws Exception {
        login("album-test-expired");
        // The stored token is overwritten with one the server does not know, while isLogged stays
        // true from the login.
        MySharedPreferences.getInstance(RuntimeEnvironment.getApplication()).add("token", "expired", "string");
        DetailFragment detail = openAlbum("16", 0);
        DetailPageFragment photos = loadedTab(detail, 0);
        cell(photos.getView(), 0).findViewById(R.id.favorite).performClick();
        Waits.until(() -> find(activity.getFragmentManager(), LoginFragment.class) != null);
        // The default passed is true, so a missing key fails this too; the app must have written
        // false.
        assertFalse(MySharedPreferences.getInstance(activity).getBoolean("isLogged", true));
        // The photo stays unmarked because the save was refused.
        assertFalse(photos.getList().get(0).getFavorite());
    }

    @Test
    public void favoritesTabListsTheLocalFavorites() throws Exception {
        // The favourite is written straight through DBHelper before the album opens, so the
        // Favorites tab has something to list without any login.
        GalleryList album = new GalleryList();
        album.setAid("17");
        album.setTitle("Album 17");
        GalleryList photo = new GalleryList();
        photo.setPid("1701");
        photo.setImage("http://127.0.0.1/img?id=p1701");
        photo.setAspect(0.75f);
        DBHelper dbHelper = new DBHelper(RuntimeEnvironment.getApplication());
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        dbHelper.addFavoriteAlbum(db, album);
        dbHelper.addFavorite(db, photo, album);

        DetailFragment detail = openAlbum("17", 0);
        loadedTab(detail, 0);
        ((ViewPager) detail.getView().findViewById(R.id.view_pager)).setCurrentItem(1);
        DetailPageFragment favorites = loadedTab(detail, 1);
        assertEquals("1701", favorites.getList().get(0).getPid());
        // Rows loaded from the favourites table come back already flagged as favourites.
        assertTrue(favorites.getList().get(0).getFavorite());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void shareWritesThePhotoFileAndStartsTheChooser() throws Exception {
        DetailFragment detail = openAlbum("12", 0);
        DetailPageFragment photos = loadedTab(detail, 0);
        // Row 2 is the third photo, pid 1203, which is why the expected file is named 1203.jpg.
        cell(photos.getView(), 2).findViewById(R.id.share).performClick();
        // The chooser starts only after the image file is written, so the test polls for the
        // started activity.
        Waits.until(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        File file = new File(activity.getExternalCacheDir(), "1203.jpg");
        // The EXTRA_STREAM uri's path must point at that file in the external cache directory.
        assertEquals(file, new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()));
        assertTrue(file.length() > 0);
    }

    @Test
    public void downloadEnqueuesADownloadManagerRequest() throws Exception {
        // Granted before the click because the request count is checked straight after it, with no
        // wait.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        DetailFragment detail = openAlbum("12", 0);
        DetailPageFragment photos = loadedTab(detail, 0);
        cell(photos.getView(), 1).findViewById(R.id.download).performClick();
        ShadowDownloadManager downloads = shadowOf((DownloadManager) activity.getSystemService(android.content.Context.DOWNLOAD_SERVICE));
        assertEquals(1, downloads.getRequestCount());
        DownloadManager.Request request = downloads.getRequest(0);
        // The download URL is the row's image URL with "&t=d" appended. The destination is the
        // BollywoodActressAlbum folder in external storage, under a name ending in the pid and
        // ".jpg".
        assertEquals(photos.getList().get(1).getImage() + "&t=d", shadowOf(request).getUri().toString());
        File saved = new File(new File(android.os.Environment.getExternalStorageDirectory(), "BollywoodActressAlbum"), "Anjali Rao portrait 1202.jpg");
        assertEquals(Uri.fromFile(saved), shadowOf(request).getDestination());
    }

    @Test
    public void listItemOpensTheSubGalleryWithItsPhotos() throws Exception {
        DetailFragment detail = openAlbum("13", 0);
        DetailPageFragment photos = loadedTab(detail, 0);
        // Row 2 of album 13 has type "list", so clicking it opens GalleryViewFragment rather than
        // the full-screen viewer.
        assertEquals("list", photos.getList().get(2).getType());
        cell(photos.getView(), 2).performClick();
        // The sub-gallery fetches its items separately, so the wait covers both the fragment
        // appearing and its two-item list.
        Waits.until(() -> find(activity.getFragmentManager(), GalleryViewFragment.class) != null
                && find(activity.getFragmentManager(), GalleryViewFragment.class).getList().size() == 2);
        GalleryViewFragment gallery = find(activity.getFragmentManager(), GalleryViewFragment.class);
        assertEquals("5021", gallery.getList().get(0).getPid());
        assertEquals("5022", gallery.getList().get(1).getPid());
    }

    @Test
    public void photoOpensFullScreenAtItAndPagingToTheEndLoadsTheNextSet() throws Exception {
        DetailFragment detail = openAlbum("11", 0);
        DetailPageFragment photos = loadedTab(detail, 0);
        int firstSet = photos.getList().size();
        cell(photos.getView(), 2).performClick();
        Waits.until(() -> find(activity.getFragmentManager(), FullscreenPager.class) != null);
        FullscreenPager fullscreen = find(activity.getFragmentManager(), FullscreenPager.class);
        ViewPager pager = (ViewPager) fullscreen.getView();
        // The full-screen pager opens at the clicked adapter position, 2.
        assertEquals(2, pager.getCurrentItem());
        Fragment shown = null;
        // Several pager pages exist at once; the one shown is the page whose user-visible hint is
        // set, here the third photo, pid 1103.
        for (Fragment page : fullscreen.getChildFragmentManager().getFragments()) {
            if (page.getUserVisibleHint()) shown = page;
        }
        assertNotNull(shown);
        assertEquals("1103", ((GalleryList) shown.getArguments().getSerializable("item")).getPid());

        // Paging to the last item of the first set makes more photos load into the same list the
        // grid uses.
        pager.setCurrentItem(firstSet - 1);
        Waits.until(() -> photos.getList().size() > firstSet + 1);
        assertEquals("1111", photos.getList().get(photos.getList().size() - 2).getPid()); // then an ad row
        // The full-screen adapter counts that shared list, so it grows along with the grid.
        assertEquals(photos.getList().size(), pager.getAdapter().getCount());
    }

    @Test
    public void albumViewBuiltAgainShowsEachTabOnceAndStillStoresFavorites() throws Exception {
        login("album-test-back");
        DetailFragment detail = openAlbum("18", 0);
        loadedTab(detail, 0);
        // commitNow runs each transaction immediately, so the album's view is destroyed and
        // rebuilt before the tab checks. The tabs must not appear twice afterwards.
        activity.getFragmentManager().beginTransaction().detach(detail).commitNow();
        activity.getFragmentManager().beginTransaction().attach(detail).commitNow();
        TabLayout tabs = detail.getView().findViewById(R.id.tab_layout);
        Waits.until(() -> tabs.getTabCount() > 0);
        assertEquals(2, tabs.getTabCount());
        // The page is taken from the adapter, not the fragment manager, so the test clicks in the
        // instance the rebuilt pager actually uses.
        DetailPageFragment photos = (DetailPageFragment) detail.getDetailPagerAdapter$bollywoodactressalbum().getFragment(0);
        Waits.until(() -> !photos.getList().isEmpty());
        GalleryList photo = photos.getList().get(0);
        cell(photos.getView(), 0).findViewById(R.id.favorite).performClick();
        Waits.until(photo::getFavorite);
        Cursor row = database().rawQuery("select aid from photos where pid=?", new String[]{photo.getPid()});
        assertTrue(row.moveToNext());
        row.close();
    }

    @Test
    public void failedFavoriteSaveTakesTheLocalRowBack() throws Exception {
        login("album-test-offline");
        DetailFragment detail = openAlbum("19", 0);
        DetailPageFragment photos = loadedTab(detail, 0);
        // Only the album fragment's service is replaced, after its list has loaded, so the
        // favourite save is the call that fails.
        detail.setCreateService$bollywoodactressalbum(answering(Observable.error(new IOException("offline"))));
        GalleryList photo = photos.getList().get(0);
        cell(photos.getView(), 0).findViewById(R.id.favorite).performClick();
        // The animation flag clears once the save attempt ends, so the flag and the database are
        // read only after the failure is handled.
        Waits.until(() -> !photo.getAnimation());
        assertFalse(photo.getFavorite());
        // No row remains for the photo: the local row is taken back when the server save fails.
        Cursor row = database().rawQuery("select id from photos where pid=?", new String[]{photo.getPid()});
        assertEquals(0, row.getCount());
        row.close();
    }

    @Test
    public void favoritesTabPagesPastTwentyPhotos() throws Exception {
        GalleryList album = new GalleryList();
        album.setAid("20");
        album.setTitle("Album 20");
        DBHelper dbHelper = new DBHelper(RuntimeEnvironment.getApplication());
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        dbHelper.addFavoriteAlbum(db, album);
        // 25 favourites with pids 20101 to 20125 (i=1 gives "20"+"101"), more than a page of
        // twenty.
        for (int i = 1; i <= 25; i++) {
            GalleryList photo = new GalleryList();
            photo.setPid("20" + (100 + i));
            photo.setImage("http://127.0.0.1/img?id=p2001");
            photo.setAspect(0.75f);
            dbHelper.addFavorite(db, photo, album);
        }
        DetailFragment detail = openAlbum("20", 1);
        DetailPageFragment favorites = loadedTab(detail, 1);
        RecyclerView grid = favorites.getView().findViewById(R.id.recyclerView);
        // Scrolling to the last row asks for the next chunk; the wait ends once the list holds all
        // 25 photos after ad rows are subtracted.
        grid.scrollToPosition(favorites.getList().size() - 1);
        Waits.until(() -> favorites.getList().size() - rows("ad", favorites.getList()) == 25);
    }

    @Test
    public void loadMoreAfterAFailureShowsOneLoadingRowAndThenTheNextPhotos() throws Exception {
        DetailFragment detail = openAlbum("11", 0);
        DetailPageFragment photos = loadedTab(detail, 0);
        // The real service is kept so it can be restored after the forced failure.
        CreateService server = photos.getCreateService$bollywoodactressalbum();
        photos.setCreateService$bollywoodactressalbum(answering(Observable.error(new IOException("offline"))));
        photos.loadNextSet();
        // isLoading clearing shows the failed request has finished before the real service goes
        // back.
        Waits.until(() -> !photos.isLoading$bollywoodactressalbum());
        photos.setCreateService$bollywoodactressalbum(server);
        photos.loadNextSet();
        // Straight after the second loadNextSet exactly one type "2" row is present, so the failed
        // attempt left none of its own behind.
        assertEquals(1, rows("2", photos.getList()));
        Waits.until(() -> "1111".equals(photos.getList().get(photos.getList().size() - 2).getPid()));
        // Once the next set arrives, no type "2" row remains.
        assertEquals(0, rows("2", photos.getList()));
    }

    @Test
    public void tabWhoseFirstLoadWasCutOffByItsViewLoadsWhenShownAgain() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        PageTab tab = new PageTab();
        tab.setName("Photos");
        GalleryList album = new GalleryList();
        album.setAid("12");
        // A single Photos page is built straight from the adapter and added to the activity, with
        // no DetailFragment around it.
        DetailPageFragment page = (DetailPageFragment) new DetailPagerAdapter(null, Collections.singletonList(tab), album, 1, null).getItem(0);
        activity.getFragmentManager().beginTransaction().add(R.id.frame_holder, page).commitNow();
        CreateService server = page.getCreateService$bollywoodactressalbum();
        // never() keeps the first load pending forever, so the page is still mid-load when its
        // view is destroyed below.
        page.setCreateService$bollywoodactressalbum(answering(Observable.never()));
        page.loadFragment();
        activity.getFragmentManager().beginTransaction().detach(page).commitNow();
        activity.getFragmentManager().beginTransaction().attach(page).commitNow();
        page.setCreateService$bollywoodactressalbum(server);
        page.loadFragment(); // as DetailFragment does when the tab is selected
        // The second load, with the real service, must still fill the list even though the first
        // load's view is gone.
        Waits.until(() -> !page.getList().isEmpty());
    }

    @Test
    public void pagersFindPagesBuiltAtAHighTabAndImagePagesTakeTouchesWithoutAListener() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        List<PageTab> tabs = new ArrayList<>();
        for (String name : new String[]{"Photos", "Videos", "Latest", "Favorites"}) {
            PageTab tab = new PageTab();
            tab.setName(name);
            tabs.add(tab);
        }
        GalleryList photo = new GalleryList();
        photo.setType("1");
        photo.setImage("http://127.0.0.1/img?id=p1201");
        DetailPagerAdapter details = new DetailPagerAdapter(null, tabs, photo, 3, null);
        Fragment last = details.getItem(3);
        // getFragment(3) must return the page getItem(3) built, even with no pager instantiating
        // it.
        assertEquals(last, details.getFragment(3));

        Fragment page = new FullscreenPagerAdapter(null, Collections.singletonList(photo), photo, null).getItem(0);
        activity.getFragmentManager().beginTransaction().add(R.id.frame_holder, page).commitNow();
        // The test passes as long as this ACTION_UP at the origin, sent to an image page with no
        // listener set, does not throw.
        page.getView().findViewById(R.id.image).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    @Test
    public void viewerSaveItemDownloadsIntoTheAlbumFolder() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        GalleryList photo = new GalleryList();
        photo.setPid("1201");
        photo.setTitle("Beach");
        photo.setImage("http://127.0.0.1/img?id=p1201");
        // The viewer is built through its companion factory and added to the activity so its menu
        // button has a view to click.
        FullScreenImageViewerFragment_BK2 viewer = FullScreenImageViewerFragment_BK2.Companion.createInstance(photo, photo, null);
        activity.getFragmentManager().beginTransaction().add(R.id.frame_holder, viewer).commitNow();
        viewer.getView().findViewById(R.id.dot_menu).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The menu's listener is called directly with the save item, which is what a tap on that
        // item would invoke.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.save_picture));
        DownloadManager.Request request = shadowOf((DownloadManager) activity.getSystemService(android.content.Context.DOWNLOAD_SERVICE)).getRequest(0);
        // Title "Beach" and pid 1201 give the file name "Beach 1201.jpg" in the album folder.
        File saved = new File(new File(android.os.Environment.getExternalStorageDirectory(), "BollywoodActressAlbum"), "Beach 1201.jpg");
        assertEquals(Uri.fromFile(saved), shadowOf(request).getDestination());
    }

    @Test
    public void imageProgressBarSpinsOnlyWhileShown() {
        // A one-element array so the anonymous callback can increment the count.
        int[] invalidations = {0};
        Drawable.Callback view = new Drawable.Callback() {
            public void invalidateDrawable(Drawable who) { invalidations[0]++; }
            public void scheduleDrawable(Drawable who, Runnable what, long when) { }
            public void unscheduleDrawable(Drawable who, Runnable what) { }
        };
        // While animating, the drawable invalidates itself through this callback; the main looper
        // is advanced a second at a time to count those frames.
        ImageLoadProgressBar bar = new ImageLoadProgressBar();
        bar.setCallback(view);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // More than five invalidations in one second shows the animation runs while visible.
        assertTrue(invalidations[0] > 5);
        // Hidden, the drawable must stop invalidating, so the count stays at zero over the next
        // second.
        bar.setVisible(false, false);
        invalidations[0] = 0;
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(0, invalidations[0]);
        // Showing it again must restart the animation.
        bar.setVisible(true, false);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(invalidations[0] > 5);
    }
}
