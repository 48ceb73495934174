/*
 * Robolectric tests that start MainActivity, wait for the home pager's four pages and open Search
 * or Settings from the toolbar menu through openMenu. search() also submits a query to the
 * SearchView. The tests check the result rows, the empty result, a newer query replacing a pending
 * one, retry after a server error, and a preview-quality toggle that has to reach preferences,
 * MainActivity and the open grid's adapter together.
 */
package com.telriza.bollywoodactressalbum.ui;

import static com.telriza.bollywoodactressalbum.ui.FavoritesLoginTest.find;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.telriza.bollywoodactressalbum.R;
import com.telriza.bollywoodactressalbum.Waits;
import com.telriza.bollywoodactressalbum.adapter.main.TabFragmentAdapter;
import com.telriza.bollywoodactressalbum.network.CreateService;
import com.telriza.bollywoodactressalbum.tools.MySharedPreferences;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/** Search and Settings, opened from the home toolbar's menu. */
@RunWith(RobolectricTestRunner.class)
public class SearchSettingsTest {
    private MainActivity activity;
    private MainFragment main;

    @Before
    public void startHome() throws Exception {
        MySharedPreferences.ourInstance = null;
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        main = find(activity.getFragmentManager(), MainFragment.class);
        // The menu is only used once the pager has its four pages, as in FavoritesLoginTest.
        Waits.until(() -> main.getPager().getAdapter().getCount() == 4);
    }

    /**
     * Clicks the toolbar item and waits until a fragment of the given type is in the activity's
     * manager, since it is added asynchronously.
     */
    private <T> T openMenu(int id, Class<T> type) throws Exception {
        ((Toolbar) main.getView().findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        Waits.until(() -> find(activity.getFragmentManager(), type) != null);
        return find(activity.getFragmentManager(), type);
    }

    /**
     * setQuery's true submits the query as if the user pressed search.
     */
    private SearchFragment search(String query) throws Exception {
        SearchFragment search = openMenu(R.id.search, SearchFragment.class);
        ((SearchView) search.getView().findViewById(R.id.search_view)).setQuery(query, true);
        return search;
    }

    @Test
    public void searchShowsMatchesWithAnAdRowBeforeEverySixthOrNoResult() throws Exception {
        SearchFragment search = search("a");
        RecyclerView list = search.getView().findViewById(R.id.listview);
        // For "a", 15 rows come back. Rows 6 and 13 have view type 1 and the rest 0, so there are
        // six matches, a type-1 row, six more, another, then one: 13 matches in all.
        Waits.until(() -> list.getAdapter().getItemCount() == 15);
        for (int i = 0; i < 15; i++) {
            assertEquals(i == 6 || i == 13 ? 1 : 0, list.getAdapter().getItemViewType(i));
        }
        assertEquals("Meera Kapoor", search.getList$app_release().get(0).getName());

        ((SearchView) search.getView().findViewById(R.id.search_view)).setQuery("no such name", true);
        // A query with no match shows no_result and leaves the adapter empty.
        Waits.until(() -> search.getView().findViewById(R.id.no_result).getVisibility() == View.VISIBLE);
        assertEquals(0, list.getAdapter().getItemCount());
    }

    @Test
    public void aNewQueryDropsTheAnswerStillPendingForTheLast() throws Exception {
        // "Meera" is submitted at once, while the "a" answer may still be pending.
        SearchFragment search = search("a");
        ((SearchView) search.getView().findViewById(R.id.search_view)).setQuery("Meera", true);
        Waits.until(() -> search.getList$app_release().size() == 1);
        // The sleep gives the earlier answer time to arrive and the idle runs whatever it posted.
        // A single result afterwards shows that the "a" answer was dropped, not shown.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, search.getList$app_release().size());
        assertEquals("Meera Kapoor", search.getList$app_release().get(0).getName());
    }

    @Test
    public void searchServerErrorOffersRetry() throws Exception {
        // Binds a free local port and answers every path with 500 and no body (length -1).
        HttpServer failing = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        failing.createContext("/", exchange -> {
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        failing.start();
        SearchFragment search = openMenu(R.id.search, SearchFragment.class);
        CreateService working = search.getCreateService$app_release();
        // Only the base URL differs from the working service: the same RxJava call adapter and
        // Gson converter, so the failure comes from the 500 alone.
        search.setCreateService$app_release(new Retrofit.Builder().baseUrl("http://127.0.0.1:" + failing.getAddress().getPort())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create()).addConverterFactory(GsonConverterFactory.create())
                .build().create(CreateService.class));
        ((SearchView) search.getView().findViewById(R.id.search_view)).setQuery("Meera", true);
        Waits.until(() -> search.getRetrySnack() != null && search.getRetrySnack().isShown());
        // The server is stopped once the snackbar shows, with no delay; the retry goes to the
        // restored service instead.
        failing.stop(0);

        TextView retry = search.getRetrySnack().getView().findViewById(android.support.design.R.id.snackbar_action);
        assertEquals("RETRY", retry.getText().toString());
        // The working service must be back before the click, or the retry would fail again.
        search.setCreateService$app_release(working);
        retry.performClick();
        Waits.until(() -> search.getList$app_release().size() == 1);
    }

    @Test
    public void settingsToggleStoresQualityAndUpdatesTheOpenGrids() throws Exception {
        // The first tab's grid is taken before Settings opens, so the test checks a grid that was
        // already showing.
        RecyclerView grid = main.getChildFragmentManager().getFragments().get(0).getView().findViewById(R.id.recyclerView);
        SettingsFragment settings = openMenu(R.id.settings, SettingsFragment.class);
        View toggle = settings.getView().findViewById(R.id.togglePreview);
        String key = activity.getString(R.string.preview_quality);
        MySharedPreferences preferences = MySharedPreferences.getInstance(activity);

        // Each click flips the stored quality: the first gives "m", the second "n". Preferences,
        // MainActivity's companion value and the open grid's adapter must all agree after each
        // click.
        toggle.performClick();
        assertEquals("m", preferences.getString(key));
        assertEquals("m", MainActivity.Companion.getPreview_quality());
        assertEquals("m", ((TabFragmentAdapter) grid.getAdapter()).getPreview_quality());

        toggle.performClick();
        assertEquals("n", preferences.getString(key));
        assertEquals("n", MainActivity.Companion.getPreview_quality());
        assertEquals("n", ((TabFragmentAdapter) grid.getAdapter()).getPreview_quality());
    }
}
