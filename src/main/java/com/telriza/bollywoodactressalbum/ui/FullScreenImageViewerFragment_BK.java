/*
 * Fragment whose touch listener returns false, so it never consumes touch events.
 */
package com.telriza.bollywoodactressalbum.ui;

import android.app.Fragment;
import android.view.MotionEvent;
import android.view.View;

public class FullScreenImageViewerFragment_BK extends Fragment implements View.OnTouchListener {

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return false;
    }
}
