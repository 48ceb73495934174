/*
 * Pager page that only inflates a fixed loader layout and holds no state or callbacks.
 */
package com.telriza.bollywoodactressalbum.ui;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telriza.bollywoodactressalbum.R;

public final class SwipePageLoader extends Fragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // attachToRoot is false because the pager adds the returned view to its container itself.
        View view = inflater.inflate(R.layout.swipe_pager_loader_layout,
                container, false);

        return view;

    }

}
