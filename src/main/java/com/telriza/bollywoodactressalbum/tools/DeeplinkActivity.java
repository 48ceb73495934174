/*
 * Routes an incoming deep link to MainActivity and then closes itself at once. The first path
 * segment picks the route. A detail link with at least three segments passes a GalleryList built
 * from those segments; any other link opens MainActivity with no extras.
 */
package com.telriza.bollywoodactressalbum.tools;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.TaskStackBuilder;

import com.telriza.bollywoodactressalbum.models.GalleryList;
import com.telriza.bollywoodactressalbum.ui.MainActivity;

public class DeeplinkActivity extends Activity {

    Uri uri = null;
    TaskStackBuilder stackBuilder;
    Intent i;
    String section="default";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        try {

            uri = getIntent().getData();


            // A null URI or an empty path throws here, and the catch leaves section at default,
            // which leads to the plain launch.
            section = uri.getPathSegments().get(0);

        } catch (Exception e) {

        }


        switch (section) {
            case "detail":
                if (uri != null && uri.getPathSegments().size() > 2) {

                    // For /detail/42/Actors, categoryId is 42 and category is Actors; these become
                    // the item's aid and name under the extra key item.
                    String category = uri.getPathSegments().get(2);

                    String categoryId = uri.getPathSegments().get(1);

                    i = new Intent(this, MainActivity.class);
                    GalleryList item = new GalleryList();
                    item.setAid(categoryId);
                    item.setName(category);

                    i.putExtra("item", item);

                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i);
                } else {
                    mainActivity();
                }
                break;
            default:
                mainActivity();
                break;
        }


        // Turning off the transition animation keeps this routing screen from flashing on screen
        // before it finishes.
        overridePendingTransition(0, 0);
        finish();


    }



    public void mainActivity() {
        i = new Intent(this, MainActivity.class);
        startActivity(i);
    }
}
