/*
 * Launches MainActivity under Robolectric with native graphics and waits until the home fragment
 * shows tabs and at least one album in the first tab. It then prints the toolbar title, tab names
 * and album names, and saves a PNG of the window. albums reads names from the RecyclerView's
 * current children, so it also serves as the readiness check passed to Waits.until.
 */
package com.telriza.bollywoodactressalbum;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.telriza.bollywoodactressalbum.ui.MainActivity;
import com.telriza.bollywoodactressalbum.ui.MainFragment;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start, not a test of the suite: MainActivity with both stand-in servers (TestApp),
 * until the home tabs and the first tab's albums show; prints them and writes target/home.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainFragment home = activity.getMainFragment$app_release();
        Waits.until(() -> home.tabLayout.getTabCount() > 0 && albums(home).size() > 0);
        long end = System.currentTimeMillis() + 5000; // the thumbnails arrive and decode on Fresco's threads
        // Waiting through Waits.until rather than a plain sleep keeps the main looper running for
        // the whole 5 seconds.
        Waits.until(() -> System.currentTimeMillis() > end);
        System.out.println("Title: " + ((android.support.v7.widget.Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        List<String> tabs = new ArrayList<>();
        for (int i = 0; i < home.tabLayout.getTabCount(); i++) tabs.add(String.valueOf(home.tabLayout.getTabAt(i).getText()));
        System.out.println("Tabs: " + tabs);
        System.out.println("Albums: " + albums(home));
        View window = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap)); // the first draw starts the thumbnails' fade-in
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Drawn again after 1 s of looper time, so the saved image shows the thumbnails after
        // their fade-in has progressed.
        window.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and try-with-resources closes the stream
        // even if compress fails.
        try (FileOutputStream out = new FileOutputStream("target/home.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: target/home.png");
    }

    // the album names on screen in the first tab's grid
    private static List<String> albums(MainFragment home) {
        List<String> names = new ArrayList<>();
        android.app.Fragment first = home.mainPagerAdapter.currentFragment(0);
        // Returns an empty list while the first tab's fragment or its view is not yet created, so
        // the readiness check keeps waiting instead of throwing.
        if (first == null || first.getView() == null) return names;
        RecyclerView grid = first.getView().findViewById(R.id.recyclerView);
        for (int i = 0; i < grid.getChildCount(); i++) {
            // Children without a name view are skipped.
            TextView name = grid.getChildAt(i).findViewById(R.id.name);
            if (name != null) names.add(String.valueOf(name.getText()));
        }
        return names;
    }
}
