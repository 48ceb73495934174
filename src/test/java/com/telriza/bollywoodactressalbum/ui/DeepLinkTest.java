/*
 * Checks that browser links reach the right activity and that the activity then opens the expected
 * screen. link builds a VIEW intent in the BROWSABLE category and asserts the package manager
 * resolves it to the expected activity. Each test therefore verifies manifest routing first and
 * then launches with that same intent. For links MainActivity handles, the tests wait for
 * DetailFragment or GalleryViewFragment, found with shown, to appear and load. The
 * DeeplinkActivity test captures the intent that activity starts and launches MainActivity with
 * it. shown is public static so PushTest can reuse it.
 */
package com.telriza.bollywoodactressalbum.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.TextView;

import com.telriza.bollywoodactressalbum.R;
import com.telriza.bollywoodactressalbum.Waits;
import com.telriza.bollywoodactressalbum.models.GalleryList;
import com.telriza.bollywoodactressalbum.tools.DeeplinkActivity;
import com.telriza.bollywoodactressalbum.tools.MySharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Links into the app: the manifest routes them, MainActivity.deeplink and DeeplinkActivity open albums and lists. */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest {

    @Before
    public void freshPreferences() {
        // Clears the static preferences instance kept from an earlier test.
        MySharedPreferences.ourInstance = null;
    }

    // the activity the manifest picks for a browser link
    static Intent link(String url, Class<? extends Activity> expected) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE);
        // MATCH_DEFAULT_ONLY limits matches to filters that include the DEFAULT category. If
        // nothing matches, resolveActivity gives null and this line throws.
        assertEquals(expected.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.name);
        return intent;
    }

    /**
     * Returns the first fragment of the type, with or without a view, or null. Callers that need
     * the view wait for it themselves.
     */
    public static <T extends Fragment> T shown(Activity activity, Class<T> type) {
        for (Fragment fragment : activity.getFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) return type.cast(fragment);
        }
        return null;
    }

    @Test
    public void albumLinkOpensTheAlbumNamedByTheServer() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                link("https://photo-gallery.example/celebs/12/photos.htm", MainActivity.class)).setup().get();
        // MainActivity handles the link asynchronously, so the test waits for the album fragment.
        Waits.until(() -> shown(activity, DetailFragment.class) != null);
        DetailFragment album = shown(activity, DetailFragment.class);
        assertEquals("12", ((GalleryList) album.getArguments().getSerializable("item")).getAid());
        // galleryView false means the album screen itself, not a sub-list over it.
        assertEquals(false, album.getArguments().getBoolean("galleryView"));
        // The toolbar title comes from the server's data for aid 12; the link carries no name.
        assertEquals("Anjali Rao", ((TextView) album.getView().findViewById(R.id.toolbar_title)).getText().toString());
    }

    @Test
    public void actressLinkOpensNothing() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                link("https://site.example/celebs/bollywood/actress.htm", MainActivity.class)).setup().get();
        // Running all queued main-looper work gives any pending navigation its chance before
        // asserting that nothing opened.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(shown(activity, DetailFragment.class));
    }

    @Test
    public void titledLinkOpensTheList() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                link("https://photo-gallery.example/celebs/11/photos.htm/Film+Premiere.htm", MainActivity.class)).setup().get();
        // A title segment after the album path makes MainActivity open the list over the album, so
        // galleryView is true and three items load.
        Waits.until(() -> shown(activity, GalleryViewFragment.class) != null
                && shown(activity, GalleryViewFragment.class).getList().size() == 3);
        DetailFragment album = shown(activity, DetailFragment.class);
        assertEquals(true, album.getArguments().getBoolean("galleryView"));
        assertEquals("Meera Kapoor", ((TextView) album.getView().findViewById(R.id.toolbar_title)).getText().toString());
        assertEquals("Premiere arrival", shown(activity, GalleryViewFragment.class).getList().get(0).getTitle());
    }

    @Test
    public void detailLinkOpensMainActivityOnTheAlbum() throws Exception {
        DeeplinkActivity router = Robolectric.buildActivity(DeeplinkActivity.class,
                link("https://photo-gallery.example/detail/14/Kavya%20Nair", DeeplinkActivity.class)).setup().get();
        // DeeplinkActivity only forwards. Robolectric does not start the next activity, so the
        // captured intent is used to launch MainActivity by hand.
        Intent started = shadowOf(router).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, started).setup().get();
        // The view must exist too, because the toolbar title is read from it next.
        Waits.until(() -> shown(activity, DetailFragment.class) != null && shown(activity, DetailFragment.class).getView() != null);
        DetailFragment album = shown(activity, DetailFragment.class);
        assertEquals("14", ((GalleryList) album.getArguments().getSerializable("item")).getAid());
        assertEquals("Kavya Nair", ((TextView) album.getView().findViewById(R.id.toolbar_title)).getText().toString());
        // A detail link also ends with a non-empty gallery list shown over the album.
        Waits.until(() -> shown(activity, GalleryViewFragment.class) != null
                && !shown(activity, GalleryViewFragment.class).getList().isEmpty());
    }
}
