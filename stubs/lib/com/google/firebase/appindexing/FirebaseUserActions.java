package com.google.firebase.appindexing;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for firebase-appindexing's FirebaseUserActions (no registry serves that library): it keeps
 * the actions that are running (started and not yet ended) and completes each call at once.
 */
public class FirebaseUserActions {
    private static final FirebaseUserActions instance = new FirebaseUserActions();
    private final List<Action> running = new ArrayList<>();

    public static FirebaseUserActions getInstance() {
        return instance;
    }

    public Task<Void> start(Action action) {
        running.add(action);
        return Tasks.forResult(null);
    }

    public Task<Void> end(Action action) {
        running.remove(action);
        return Tasks.forResult(null);
    }

    public List<Action> getRunning() {
        return running;
    }
}
