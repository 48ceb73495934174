/*
 * Robolectric tests of the home screen. start() builds MainActivity and waits for its tabs.
 * loaded() selects a tab and waits for that grid's first page. rows() turns a grid into a list of
 * strings: album names, and the type of every other row. The tests cover where the tabs come from,
 * paging of the A-Z list, the row pattern, refresh, the banner row, opening and closing an album,
 * the toolbar actions and back-to-exit.
 */
package com.telriza.bollywoodactressalbum.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.ViewGroup;

import com.telriza.bollywoodactressalbum.R;
import com.telriza.bollywoodactressalbum.Waits;
import com.telriza.bollywoodactressalbum.adapter.main.MainPagerAdapter;
import com.telriza.bollywoodactressalbum.models.GalleryList;
import com.telriza.bollywoodactressalbum.tools.MySharedPreferences;
import com.telriza.bollywoodactressalbum.tools.NativeAds;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The home screen (MainActivity, MainFragment, its pager and tab grids) against the photo API and ad server stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    private MainActivity activity;
    private MainFragment home;

    @Before
    public void freshPreferences() {
        // Both static fields are cleared so each test starts without the "main_tabs_v2" value an
        // earlier test cached; shortTabShowsItsAlbumsAndOneAdRow relies on this to seed its own
        // value.
        MySharedPreferences.ourInstance = null;
        MySharedPreferences.sharedPreferences = null;
    }

    private void start() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        home = activity.getMainFragment$app_release();
        // Tabs are filled asynchronously, so start waits for at least one before tests read
        // tabLayout.
        Waits.until(() -> home.tabLayout.getTabCount() > 0);
    }

    private List<String> tabs() {
        List<String> names = new ArrayList<>();
        // String.valueOf turns a tab with null text into "null" instead of throwing.
        for (int i = 0; i < home.tabLayout.getTabCount(); i++) names.add(String.valueOf(home.tabLayout.getTabAt(i).getText()));
        return names;
    }

    // the tab's grid once its first page is in: each row's type, the album rows by name
    private PageFragment loaded(int tab) throws Exception {
        home.pager.setCurrentItem(tab);
        // Asks the adapter for the fragment at this position, then waits until its list is
        // non-empty and not loading, which is when page one is in.
        PageFragment page = (PageFragment) home.mainPagerAdapter.currentFragment(tab);
        Waits.until(() -> !page.getGalleryList$bollywoodactressalbum().isEmpty() && !page.isLoading$bollywoodactressalbum());
        return page;
    }

    private static List<String> rows(PageFragment page) {
        List<String> rows = new ArrayList<>();
        // A non-album row shows up as its type string, for example "3", so a whole grid compares
        // as one list.
        for (GalleryList item : page.getGalleryList$bollywoodactressalbum()) rows.add("album".equals(item.getType()) ? item.getName() : item.getType());
        return rows;
    }

    @Test
    public void homeTabsComeFromTheServerThenFromTheCache() throws Exception {
        start();
        assertEquals(Arrays.asList("Latest", "Popular", "A-Z List", "Favorites"), tabs());
        String cached = MySharedPreferences.getInstance(activity).getString("main_tabs_v2");
        // After a server start, the four tab names are cached as JSON under "main_tabs_v2".
        assertTrue(cached, cached.contains("A-Z List"));
        // the next start reads the cache as it stands, in onCreateView, with no server call
        MySharedPreferences.getInstance(activity).add("main_tabs_v2", cached.replace(",{\"name\":\"Favorites\"}", ""), "string");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        home = activity.getMainFragment$app_release();
        assertEquals(Arrays.asList("Latest", "Popular", "A-Z List"), tabs());
    }

    @Test
    public void azListPagesOnScrollUntilTheLastAndShowsNamesOnly() throws Exception {
        start();
        PageFragment page = loaded(2);
        RecyclerView grid = page.getRecyclerView$bollywoodactressalbum();
        // Each poll scrolls to the last row so the grid asks for the next page; the page counter
        // becomes -1 once the last page has been loaded.
        Waits.until(() -> {
            grid.scrollToPosition(grid.getAdapter().getItemCount() - 1);
            return page.getPage$bollywoodactressalbum() == -1;
        });
        // One more scroll and idle after -1 checks that no further page is fetched. Otherwise the
        // rows below would grow.
        grid.scrollToPosition(grid.getAdapter().getItemCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        // Ten names, a "3" row, two names, and another "3" row at the end: 14 rows.
        assertEquals(Arrays.asList("Anjali Rao", "Bhavna Iyer", "Diya Malhotra", "Ishita Das", "Kavya Nair", "Meera Kapoor",
                "Neha Joshi", "Priya Sen", "Riya Bhatt", "Sana Qureshi", "3", "Tara Menon", "Zoya Khan", "3"), rows(page));
        // The first row has no image view: the A-Z tab shows names only.
        assertNull(grid.getChildAt(0).findViewById(R.id.image));
    }

    @Test
    public void shortTabShowsItsAlbumsAndOneAdRow() throws Exception {
        // Seeding the cache before start makes the only tab "Classics". Its first page holds one
        // album and one "3" row, hence two child views.
        MySharedPreferences.getInstance(RuntimeEnvironment.getApplication()).add("main_tabs_v2", "[{\"name\":\"Classics\"}]", "string");
        start();
        PageFragment page = loaded(0);
        Waits.until(() -> page.getRecyclerView$bollywoodactressalbum().getChildCount() == 2);
        assertEquals(Arrays.asList("Hema Pillai", "3"), rows(page));
    }

    @Test
    public void aTabPageThePagerRecreatesIsFoundAtItsTab() throws Exception {
        start();
        PageFragment first = loaded(0);
        MainPagerAdapter pages = home.mainPagerAdapter;
        // Replays the pager's own update cycle to destroy page 0 and build it again.
        // currentFragment must then return the new object, not the destroyed one.
        pages.startUpdate(home.pager);
        pages.destroyItem(home.pager, 0, first);
        Object again = pages.instantiateItem(home.pager, 0);
        pages.finishUpdate(home.pager);
        assertSame(again, pages.currentFragment(0));
    }

    @Test
    public void pullToRefreshReloadsPageOne() throws Exception {
        start();
        PageFragment page = loaded(0);
        List<String> first = rows(page);
        // In tab 0 the "3" row sits at index 6, after six albums.
        assertEquals("3", first.get(6));
        SwipeRefreshLayout swipe = page.getSwipeRefreshLayout$bollywoodactressalbum();
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        // After the refresh ends the rows are unchanged, there is one ad and the adapter count
        // equals the row count. So a refresh replaces page one rather than appending it a second
        // time.
        Waits.until(() -> !swipe.isRefreshing());
        assertEquals(first, rows(page));
        assertEquals(1, page.getAdCount());
        assertEquals(first.size(), page.getRecyclerView$bollywoodactressalbum().getAdapter().getItemCount());
    }

    @Test
    public void bannerOnAdReadyPutsItsViewIntoTheAdRows() throws Exception {
        start();
        PageFragment page = loaded(0);
        // both of the app's ad views get onAdReady from the ad server stand-in
        Waits.until(() -> NativeAds.Companion.getInstance(activity).getCachedAd() == activity.getBannerAdView() && !activity.getInterstitalAdNoFill());
        RecyclerView grid = page.getRecyclerView$bollywoodactressalbum();
        // Position 6 is the "3" row seen in tab 0. Scrolling there makes it bound, and its first
        // child must be the activity's banner view itself.
        grid.scrollToPosition(6);
        Waits.until(() -> grid.findViewHolderForAdapterPosition(6) != null);
        assertSame(activity.getBannerAdView(), ((ViewGroup) grid.findViewHolderForAdapterPosition(6).itemView).getChildAt(0));
    }

    @Test
    public void tappingAnAlbumAddsDetailFragmentAndBackRemovesIt() throws Exception {
        start();
        PageFragment page = loaded(0);
        // The click goes to the name view in the first row.
        page.getRecyclerView$bollywoodactressalbum().getChildAt(0).findViewById(R.id.name).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.frame_holder) instanceof DetailFragment);
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // Back pops DetailFragment and puts home back in frame_holder without finishing the
        // activity.
        assertSame(home, activity.getFragmentManager().findFragmentById(R.id.frame_holder));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void feedbackSendsMailAndRateOpensTheStoreOrTheWeb() throws Exception {
        start();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // Feedback starts a chooser that wraps an ACTION_SEND mail to the feedback address.
        toolbar.getMenu().performIdentifierAction(R.id.feedback, 0);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("feedback@support.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        String web = "http://play.google.com/store/apps/details?id=" + activity.getPackageName();
        // With checkActivities on, an intent with no registered resolver can't be started. So only
        // the web URL is resolvable at first and rate opens it. Once the market URI is registered
        // too, rate opens the store instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), new ResolveInfo());
        toolbar.getMenu().performIdentifierAction(R.id.rate, 0);
        assertEquals(web, shadowOf(activity).getNextStartedActivity().getDataString());
        Uri store = Uri.parse("market://details?id=" + activity.getPackageName());
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, store), new ResolveInfo());
        toolbar.getMenu().performIdentifierAction(R.id.rate, 0);
        assertEquals(store, shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void backTwiceWithinFiveSecondsExits() throws Exception {
        start();
        activity.onBackPressed();
        assertEquals("Press Back Again To Exit!", ShadowToast.getTextOfLatestToast());
        // Idling six seconds lets the five-second window lapse. The next press only shows the
        // prompt again, and the third, within the window, finishes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
