/*
 * Drives the two Firebase services directly under Robolectric and checks what they leave behind.
 * The message test passes a JSON payload under the "result" data key to
 * MyFirebaseMessagingService. It reads the notification posted under id 101 from the shadow
 * NotificationManager and inflates its expanded view. It then starts MainActivity with the intent
 * saved in the notification and waits for the gallery list to load from PhotoApiServer. The token
 * test plants a token in FirebaseInstanceId's private store by reflection, calls onTokenRefresh,
 * and checks both the stored preference and PhotoApiServer's record of the upload.
 */
package com.telriza.bollywoodactressalbum.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.telriza.bollywoodactressalbum.R;
import com.telriza.bollywoodactressalbum.Waits;
import com.telriza.bollywoodactressalbum.tools.MySharedPreferences;
import com.telriza.bollywoodactressalbum.ui.DetailFragment;
import com.telriza.bollywoodactressalbum.ui.GalleryViewFragment;
import com.telriza.bollywoodactressalbum.ui.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import stubserver.PhotoApiServer;

import static com.telriza.bollywoodactressalbum.ui.DeepLinkTest.shown;

/** Push notifications and the push token upload. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * The Robolectric application for the current test, used for the notification service, string
     * resources and preferences.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void freshPreferences() {
        // Clears the static instance MySharedPreferences keeps between tests, so the regid read
        // back below cannot come from an earlier test.
        MySharedPreferences.ourInstance = null;
    }

    @Test
    public void messagePostsNotificationWhoseTapOpensTheGallery() throws Exception {
        // The service reads its data as a JSON string under the "result" key. The image URL is
        // built from the PhotoApiServer.PROPERTY system property, so the bitmap checked below can
        // be fetched during the test.
        String result = "{\"name\":\"Priya Sen\",\"aid\":\"13\",\"titleid\":\"502\",\"title\":\"Music Launch\",\"type\":\"list\","
                + "\"image\":\"" + System.getProperty(PhotoApiServer.PROPERTY) + "/img?id=l502\"}";
        // Building and creating the service through Robolectric gives it a context;
        // onMessageReceived is then called directly, as the Firebase library would call it.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com").addData("result", result).build());

        // If the service posted under any id other than 101 this lookup is null, and the next line
        // throws.
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(101);
        assertEquals("Music Launch", notification.extras.getString(Notification.EXTRA_TITLE));
        // Inflating the expanded RemoteViews checks the custom layout: its title text and that its
        // image view ended up holding a loaded bitmap.
        View big = notification.bigContentView.apply(app, null);
        assertEquals("Music Launch", ((TextView) big.findViewById(R.id.title)).getText().toString());
        assertNotNull(((BitmapDrawable) ((ImageView) big.findViewById(R.id.image)).getDrawable()).getBitmap());

        // getSavedIntent returns the Intent wrapped in the notification's PendingIntent, so
        // launching MainActivity with it reproduces a tap.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, shadowOf(notification.contentIntent).getSavedIntent()).setup().get();
        // The list arrives asynchronously, so the wait covers both the fragment appearing and its
        // two items loading.
        Waits.until(() -> shown(activity, GalleryViewFragment.class) != null
                && shown(activity, GalleryViewFragment.class).getList().size() == 2);
        // The DetailFragment opened beneath the gallery must carry galleryView=true in its
        // arguments.
        assertTrue(shown(activity, DetailFragment.class).getArguments().getBoolean("galleryView"));
        assertEquals("Music launch stage", shown(activity, GalleryViewFragment.class).getList().get(0).getTitle());
    }

    @Test
    public void tokenRefreshStoresAndUploadsTheToken() throws Exception {
        // the token as the Firebase library keeps it once issued (no Play services here to issue one)
        FirebaseInstanceId.getInstance();
        // The token store sits in a private static field named "store", hence get(null).
        // getInstance is called first so the library is initialised before the field is read.
        Field field = FirebaseInstanceId.class.getDeclaredField("store");
        field.setAccessible(true);
        Object store = field.get(null);
        // The method is looked up by its five String parameters; in the call below the token
        // itself is the fourth argument and the sender id comes from resources.
        Method save = store.getClass().getDeclaredMethod("saveToken", String.class, String.class, String.class, String.class, String.class);
        save.setAccessible(true);
        save.invoke(store, "", app.getString(R.string.gcm_defaultSenderId), "*", "push-token-8", "1");

        // onTokenRefresh must pick up the planted token, save it under the regid preference key
        // and send it to the server.
        Robolectric.buildService(MyFirebaseInstanceIDService.class).create().get().onTokenRefresh();

        assertEquals("push-token-8", MySharedPreferences.getInstance(app).getString(app.getString(R.string.regid)));
        // The upload is asynchronous, so the test polls PhotoApiServer until it reports receiving
        // this exact token.
        Waits.until(() -> PhotoApiServer.receivedRegid("push-token-8"));
    }
}
