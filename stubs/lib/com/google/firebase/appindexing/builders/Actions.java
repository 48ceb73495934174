package com.google.firebase.appindexing.builders;

import com.google.firebase.appindexing.Action;

/**
 * Stand-in for firebase-appindexing's Actions builders (no registry serves that library).
 */
public final class Actions {
    private Actions() {
    }

    public static Action newView(String name, String url) {
        return new Action("ViewAction", name, url);
    }
}
