// Stand-in for Firebase App Indexing's FirebaseAppIndex (not served): an in-memory index keyed by URL.
package com.google.firebase.appindexing;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FirebaseAppIndex {

    private static FirebaseAppIndex instance;

    /**
     * The index is held only in this object's memory, whereas the real index is kept on the device
     * by Google Play services.
     */
    private final Map<String, Indexable> index = new LinkedHashMap<>();

    public static synchronized FirebaseAppIndex getInstance() {
        if (instance == null) {
            instance = new FirebaseAppIndex();
        }
        return instance;
    }

    /**
     * Adds or replaces each Indexable under its URL. One without a URL fails the whole call and
     * nothing is stored.
     */
    public synchronized Task<Void> update(Indexable... indexables) {
        for (Indexable indexable : indexables) {
            if (indexable.getUrl() == null) {
                return Tasks.forException(new FirebaseAppIndexingInvalidArgumentException("Indexable without a URL: " + indexable));
            }
        }
        for (Indexable indexable : indexables) {
            index.put(indexable.getUrl(), indexable);
        }
        return Tasks.forResult(null);
    }

    public synchronized Task<Void> removeAll() {
        index.clear();
        return Tasks.forResult(null);
    }

    /**
     * A copy of what the index holds, in the order first added.
     */
    public synchronized List<Indexable> getIndexables() {
        return new ArrayList<>(index.values());
    }
}
