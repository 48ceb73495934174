/*
 * Fragment with one toggle that switches picture preview quality between the stored values "m"
 * (checked) and "n" (unchecked). onCreate reads the saved quality and notification flag from
 * MySharedPreferences, and onCreateView sets the toggle from that quality. Each tap saves the new
 * value, pushes it to MainActivity.Companion and reports it to the Listener given to
 * Companion.newInstance.
 */
package com.telriza.bollywoodactressalbum.ui;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ToggleButton;

import kotlin.jvm.internal.DefaultConstructorMarker;

import com.telriza.bollywoodactressalbum.R;
import com.telriza.bollywoodactressalbum.tools.MySharedPreferences;

public final class SettingsFragment extends Fragment implements View.OnClickListener {

    public static final Companion Companion = new Companion(null);

    private MySharedPreferences mySharedPreferences;
    
    private ToggleButton preview;
    
    private boolean allowNotifications;
    
    private String quality;

    private Listener defaultListener;

    @Nullable
    public Listener getDefaultListener() {
        return defaultListener;
    }

    public void setDefaultListener(@Nullable Listener defaultListener) {
        this.defaultListener = defaultListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mySharedPreferences = MySharedPreferences.getInstance(getActivity());

        // Read once in onCreate, so the toggle reflects the stored value at creation time only.
        quality = mySharedPreferences.getString(getString(R.string.preview_quality));
        
        // Defaults to true when the preference has never been saved.
        allowNotifications = mySharedPreferences.getBoolean(getString(R.string.push_notifications), true);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.settings_fragment, container, false);

        preview = (ToggleButton) view.findViewById(R.id.togglePreview);
        // A null quality leaves the toggle unchecked and "m" checks it; any other value keeps
        // whatever state the layout defines.
        if (quality == null) {
            preview.setChecked(false);
        } else if (quality.equals("m")) {
            preview.setChecked(true);
        }

        preview.setOnClickListener(this);

        return view;
    }
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
                
                case R.id.togglePreview:
                    // A ToggleButton flips its state before its click listener runs, so isChecked
                    // here is the new state.
                    if (preview.isChecked()) {
                        
                        // Order per branch: persist the value, update MainActivity's copy, then
                        // notify the Listener; the two branches differ only in "m" versus "n".
                        mySharedPreferences.add(getString(R.string.preview_quality), "m", "string");
                        MainActivity.Companion.setPreview_quality("m");

                        if (defaultListener != null) {
                            defaultListener.onFinish("m");
                        }

                    } else {
                        mySharedPreferences.add(getString(R.string.preview_quality), "n", "string");
                        MainActivity.Companion.setPreview_quality("n");

                        if (defaultListener != null) {
                            defaultListener.onFinish("n");
                        }
                    }
                    
                    break;
        }
    }
    
    private void updatePreference(String key, String value) {
        if (mySharedPreferences != null) {
            mySharedPreferences.add(key, value, "boolean");
        }
    }

    public void setListener(@NonNull Listener li) {
        defaultListener = li;
    }

    public interface Listener {

        void onFinish(String value);

    }

    public static final class Companion {

        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * The Listener is set before the fragment is returned, so every toggle change is reported.
         */
        public SettingsFragment newInstance(@NonNull Listener li) {
            SettingsFragment fragment = new SettingsFragment();
            fragment.setListener(li);
            return fragment;
        }
    }
}
