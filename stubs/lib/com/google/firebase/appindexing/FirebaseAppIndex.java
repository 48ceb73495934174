package com.google.firebase.appindexing;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for firebase-appindexing's FirebaseAppIndex (no registry serves that library): it keeps
 * what the app indexes, in order, and completes each update at once.
 */
public class FirebaseAppIndex {
    private static final FirebaseAppIndex instance = new FirebaseAppIndex();
    private final List<Indexable> indexed = new ArrayList<>();

    public static FirebaseAppIndex getInstance() {
        return instance;
    }

    public Task<Void> update(Indexable... indexables) {
        indexed.addAll(Arrays.asList(indexables));
        return Tasks.forResult(null);
    }

    public List<Indexable> getIndexed() {
        return indexed;
    }
}
