/*
 * Reads a deep-link URI's path segments into fields. The first segment becomes aid, and the
 * second, with .htm removed, becomes type. The third, with .htm removed and plus signs turned into
 * spaces, becomes title.
 */
package com.telriza.bollywoodactressalbum.tools;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.TaskStackBuilder;

import java.util.List;

public class DeepLinkIndex extends Activity {

    Uri uri = null;
    TaskStackBuilder stackBuilder;
    String title, aid, type,section;
    Intent i;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {

            uri = getIntent().getData();


            // A launch without data leaves uri null, and the exception thrown here is caught
            // below, so every field stays null. Example: /12/photo.htm/some+name.htm yields aid
            // 12, type photo and title "some name".
            List segments = uri.getPathSegments();

            if (segments.size() >= 2) {
                aid = segments.get(0).toString();
                type = segments.get(1).toString().replace(".htm", "");
            }
            if (segments.size() >= 3) {
                title = segments.get(2).toString().replace(".htm", "").replace("+", " ");
            }
        } catch (Exception e) {
            new StringBuilder().append("error ").append(e.getLocalizedMessage());
        }

        new StringBuilder().append("output ").append(title);

    }
}
