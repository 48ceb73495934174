/*
 * Calls the photo API server through the app's own client. service builds a CreateService from
 * ServiceGenerator's client, and request and favorite build DefaultObject bodies with an action
 * and fields. Each call's toBlocking().first() waits for the single response. The tests cover home
 * tabs, paging through a tab, an empty search, login followed by saving and syncing a favorite,
 * and rejection of an unknown token.
 */
package com.telriza.bollywoodactressalbum.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.telriza.bollywoodactressalbum.models.FavoriteResponse;
import com.telriza.bollywoodactressalbum.models.GalleryListResponse;
import com.telriza.bollywoodactressalbum.models.PageTab;
import com.telriza.bollywoodactressalbum.models.SyncResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.PhotoApiServer;

/** The app's own client (ServiceGenerator + CreateService, DefaultObject bodies) against the photo API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CreateServiceTest {

    /**
     * Account id shared by the login, save and sync requests in these tests.
     */
    private static final String ACCOUNT = "create-service-test";

    @BeforeClass
    public static void startServer() throws Exception {
        PhotoApiServer.start();
    }

    private static CreateService service() {
        return ServiceGenerator.getClient().create(CreateService.class);
    }

    private static DefaultObject request(String action) {
        DefaultObject defaultObject = new DefaultObject(RuntimeEnvironment.getApplication());
        defaultObject.setAction(action);
        return defaultObject;
    }

    /**
     * Favorite body for album 11 and photo 1102, the ids the sync test later expects back.
     */
    private static DefaultObject favorite(String action, String token) {
        DefaultObject defaultObject = request(action);
        defaultObject.setAid("11");
        defaultObject.setPid("1102");
        defaultObject.setAccount_id(ACCOUNT);
        defaultObject.setToken(token);
        return defaultObject;
    }

    @Test
    public void homeTabsComeFromTheServer() {
        List<String> names = new ArrayList<>();
        for (PageTab tab : service().getTabItems(request("main_tab_sections")).toBlocking().first().getResult().getTabs()) {
            names.add(tab.getName());
        }
        assertEquals(Arrays.asList("Latest", "Popular", "A-Z List", "Favorites"), names);
    }

    @Test
    public void tabIsPagedToItsLastPage() {
        DefaultObject page = request("main_page");
        page.setType("A-Z List");
        page.setPage(1);
        GalleryListResponse first = service().getList(page).toBlocking().first().getResult();
        assertEquals(10, first.getList().size());
        assertEquals("Anjali Rao", first.getList().get(0).getName());
        // Each response's page is sent back as the next request's page. Page 1 holds 10 items, the
        // last page holds 2, and that last page answers -1.
        page.setPage(first.getPage());
        GalleryListResponse last = service().getList(page).toBlocking().first().getResult();
        assertEquals(2, last.getList().size());
        assertEquals("Zoya Khan", last.getList().get(1).getName());
        assertEquals(-1, last.getPage());
    }

    @Test
    public void searchWithNoMatchGivesAnEmptyList() {
        DefaultObject search = request("search");
        search.setType("celebs");
        search.setQ("no such name");
        // No match yields an empty list, not a null one.
        assertTrue(service().getSearch(search).toBlocking().first().getResult().getList().isEmpty());
    }

    @Test
    public void savedFavoriteIsSyncedAfterLogin() {
        DefaultObject login = request("login");
        login.setEmail("fan@example.com");
        login.setAccount_id(ACCOUNT);
        // The token from login authorises the save and sync calls below.
        String token = service().login(login).toBlocking().first().getResult().getToken();

        FavoriteResponse saved = service().saveFavorite(favorite("save_favorite", token)).toBlocking().first().getResult();
        // getStatus returns a boxed value; the int cast selects assertEquals(long, long) and
        // avoids ambiguity with assertEquals(Object, Object).
        assertEquals(200, (int) saved.getStatus());

        DefaultObject sync = request("sync_favorites");
        sync.setAccount_id(ACCOUNT);
        sync.setToken(token);
        List<SyncResponse.ListItems> albums = service().sync_favorites(sync).toBlocking().first().getResult().getList();
        // One album, 11, whose first photo is 1102, the favorite just saved.
        assertEquals(1, albums.size());
        assertEquals("11", albums.get(0).getAid());
        assertEquals("1102", albums.get(0).getPhotos().get(0).getPid());
    }

    @Test
    public void saveFavoriteWithUnknownTokenAnswers404() {
        // A token that login never issued gets status 404 in the response body, not a transport
        // error.
        FavoriteResponse answer = service().saveFavorite(favorite("save_favorite", "unknown")).toBlocking().first().getResult();
        assertEquals(404, (int) answer.getStatus());
    }
}
