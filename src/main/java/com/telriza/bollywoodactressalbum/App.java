/*
 * Starts the app and initializes Fresco once, before any of its image views load.
 */
package com.telriza.bollywoodactressalbum;

import android.app.Application;

import com.facebook.drawee.backends.pipeline.Fresco;

public class App extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        Fresco.initialize(this);
    }
}
