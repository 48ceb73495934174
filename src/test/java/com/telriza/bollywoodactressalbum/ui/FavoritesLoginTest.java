/*
 * Robolectric tests that start MainActivity, move the home pager to its fourth page and press the
 * Google sign-in button during setup, so each test begins with a sign-in activity waiting for its
 * result. answerSignIn feeds that waiting request a result. account() builds the signed-in account
 * with SafeParcelWriter. request() builds the API requests a test uses to save favorites before
 * signing in. The tests then check preferences, the local photos table, the favorites list and the
 * album that opens from it. The static find helper is also used by SearchSettingsTest.
 */
package com.telriza.bollywoodactressalbum.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Parcel;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;
import com.telriza.bollywoodactressalbum.R;
import com.telriza.bollywoodactressalbum.Waits;
import com.telriza.bollywoodactressalbum.db.DBHelper;
import com.telriza.bollywoodactressalbum.network.CreateService;
import com.telriza.bollywoodactressalbum.network.DefaultObject;
import com.telriza.bollywoodactressalbum.network.ServiceGenerator;
import com.telriza.bollywoodactressalbum.tools.MySharedPreferences;

import java.lang.reflect.Field;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** The home Favorites tab, Google Sign-In (answered as Google Play services would), login and sync. */
@RunWith(RobolectricTestRunner.class)
public class FavoritesLoginTest {
    /**
     * Kept as the controller, not just the activity, so answerSignIn can pause and resume the
     * activity around the result.
     */
    private ActivityController<MainActivity> controller;
    private FavoritesPageFragment favorites;

    @Before
    public void openFavoritesTab() throws Exception {
        // Clears the static instance so this test's getInstance calls don't reuse an instance left
        // by an earlier test.
        MySharedPreferences.ourInstance = null;
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainFragment main = find(controller.get().getFragmentManager(), MainFragment.class);
        // The pager's pages arrive asynchronously, so setCurrentItem(3) could select nothing until
        // all four exist.
        Waits.until(() -> main.getPager().getAdapter().getCount() == 4);
        main.getPager().setCurrentItem(3);
        favorites = find(main.getChildFragmentManager(), FavoritesPageFragment.class);
        ViewGroup signIn = favorites.getView().findViewById(R.id.sign_in_button);
        assertEquals(View.VISIBLE, signIn.getVisibility());
        // The click goes to the button's first child view, not to the ViewGroup itself.
        signIn.getChildAt(0).performClick();
        // Runs the work posted by the click, so the sign-in activity has been started for result
        // before any test calls answerSignIn.
        shadowOf(controller.get().getMainLooper()).idle();
    }

    /**
     * Returns the first fragment of the given type among the manager's current fragments, or null
     * if there is none; tests assert null to show that a fragment is gone.
     */
    static <T> T find(FragmentManager manager, Class<T> type) {
        for (Fragment fragment : manager.getFragments()) {
            if (type.isInstance(fragment)) return type.cast(fragment);
        }
        return null;
    }

    /** The sign-in activity covers the app; its result comes back before the app resumes. */
    private void answerSignIn(int resultCode, Intent data) {
        // Takes the pending start-for-result from the shadow and checks that it targets the Play
        // services sign-in activity, so a wrong intent fails here rather than later.
        ShadowActivity.IntentForResult signIn = shadowOf(controller.get()).getNextStartedActivityForResult();
        assertEquals("com.google.android.gms.auth.api.signin.internal.SignInHubActivity", signIn.intent.getComponent().getClassName());
        // Android delivers onActivityResult before onResume, so the result is received while the
        // activity is paused, as on a device.
        controller.pause();
        shadowOf(controller.get()).receiveResult(signIn.intent, resultCode, data);
        controller.resume();
    }

    /** The account as Google Play services parcels it into the result's "googleSignInAccount". */
    private static GoogleSignInAccount account(String id, String email) {
        Parcel parcel = Parcel.obtain();
        // Each write tags a value with a field id that the CREATOR reads back; the id string is
        // written under both 2 and 9, and field 10 carries an empty scope list rather than being
        // left out.
        int header = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeInt(parcel, 1, 3);
        SafeParcelWriter.writeString(parcel, 2, id, false);
        SafeParcelWriter.writeString(parcel, 4, email, false);
        SafeParcelWriter.writeString(parcel, 9, id, false);
        SafeParcelWriter.writeTypedList(parcel, 10, new ArrayList<Scope>(), false);
        SafeParcelWriter.finishObjectHeader(parcel, header);
        // Rewinds the parcel so createFromParcel starts reading at the object header written
        // above.
        parcel.setDataPosition(0);
        GoogleSignInAccount account = GoogleSignInAccount.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return account;
    }

    /**
     * Fills the action, account id and token fields; login passes a null token because it is the
     * call that returns one.
     */
    private static DefaultObject request(String action, String account, String token) {
        DefaultObject request = new DefaultObject(org.robolectric.RuntimeEnvironment.getApplication());
        request.setAction(action);
        request.setAccount_id(account);
        request.setToken(token);
        return request;
    }

    @Test
    public void signInLogsInSyncsFavoritesAndOpensAnAlbumAtItsFavorites() throws Exception {
        // Calls the API directly to save three favorites for the account before the app signs in,
        // so the app's sync after login has something to fetch; toBlocking().first() waits for
        // each answer.
        CreateService service = ServiceGenerator.getClient().create(CreateService.class);
        DefaultObject login = request("login", "favs-sync", null);
        login.setEmail("sync@example.com");
        String serverToken = service.login(login).toBlocking().first().getResult().getToken();
        // The album id is the first two digits: "1101" and "1102" go to album "11", and "1201" to
        // "12". That makes one album with two photos, which is the "Found 2 Photos" card checked
        // below.
        for (String pid : new String[]{"1101", "1102", "1201"}) {
            DefaultObject save = request("save_favorite", "favs-sync", serverToken);
            save.setAid(pid.substring(0, 2));
            save.setPid(pid);
            service.saveFavorite(save).toBlocking().first();
        }

        // The result's extra "googleSignInAccount" carries the account; the id matches the one the
        // favorites were saved under.
        answerSignIn(Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount", account("favs-sync", "sync@example.com")));
        RecyclerView list = favorites.getView().findViewById(R.id.recyclerView);
        // Login and sync run asynchronously, so the test waits until the list has three items and
        // position 1 is bound before reading its card.
        Waits.until(() -> list.getAdapter().getItemCount() == 3 && list.findViewHolderForAdapterPosition(1) != null);

        MySharedPreferences preferences = MySharedPreferences.getInstance(controller.get());
        assertTrue(preferences.getBoolean("isLogged", false));
        assertNotNull(preferences.getString("token"));
        assertEquals("favs-sync", preferences.getString("account_id"));
        // One row per saved favorite: three saves give three photos.
        assertEquals(3, DatabaseUtils.queryNumEntries(new DBHelper(controller.get()).getReadableDatabase(), "photos"));
        assertNull(find(controller.get().getFragmentManager(), LoginFragment.class));
        assertEquals(View.GONE, favorites.getView().findViewById(R.id.sign_in_button).getVisibility());
        View card = list.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("Meera Kapoor", ((TextView) card.findViewById(R.id.name)).getText().toString());
        assertEquals("Found 2 Photos", ((TextView) card.findViewById(R.id.info)).getText().toString());
        // Position 2 has view type 1, not the album card layout.
        assertEquals(1, list.getAdapter().getItemViewType(2));

        // Clicking the card opens DetailFragment. Its tab pager fills later, so the test waits for
        // the view and then for two tabs. It then checks that the current tab is Favorites.
        card.performClick();
        Waits.until(() -> find(controller.get().getFragmentManager(), DetailFragment.class) != null
                && find(controller.get().getFragmentManager(), DetailFragment.class).getView() != null);
        ViewPager albumTabs = find(controller.get().getFragmentManager(), DetailFragment.class).getView().findViewById(R.id.view_pager);
        Waits.until(() -> albumTabs.getAdapter().getCount() == 2);
        assertEquals("Favorites", albumTabs.getAdapter().getPageTitle(albumTabs.getCurrentItem()));
    }

    @Test
    public void failedSignInSaysUnableToLoginAndCloses() {
        // A cancelled sign-in comes back as RESULT_CANCELED with its Status under
        // "googleSignInStatus".
        answerSignIn(Activity.RESULT_CANCELED, new Intent().putExtra("googleSignInStatus", new Status(GoogleSignInStatusCodes.SIGN_IN_CANCELLED)));
        // Runs the work the failed result posted, so the toast and the removal of LoginFragment
        // have happened before the asserts.
        shadowOf(controller.get().getMainLooper()).idle();

        assertEquals("Unable to login!", ShadowToast.getTextOfLatestToast());
        assertNull(find(controller.get().getFragmentManager(), LoginFragment.class));
        assertTrue(!MySharedPreferences.getInstance(controller.get()).getBoolean("isLogged", false));
    }

    @Test
    public void pullToRefreshWhileLoggedOutStopsTheSpinner() throws Exception {
        SwipeRefreshLayout swipe = favorites.getView().findViewById(R.id.swipe_refresh_layout);
        // mListener is private; reflection gets the listener so onRefresh can be called as a pull
        // would call it, with no touch events.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        swipe.setRefreshing(true); // as the pull does before it tells the listener
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        // While logged out, onRefresh itself must turn the spinner off; otherwise it would stay
        // on.
        assertFalse(swipe.isRefreshing());
    }
}
