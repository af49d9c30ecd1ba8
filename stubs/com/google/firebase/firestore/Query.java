// Stand-in for Cloud Firestore's Query: reads the collection's JSON files and keeps those whose
// field equals the value; the listener is called later on the main thread, unless it is removed
// first.
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Delivers one snapshot only, once, on the main thread, unlike Cloud Firestore, whose snapshot
 * listener keeps sending a new one on each change.
 */
public class Query {

    private final String collection;
    private final String field;
    private final Object value;

    Query(String collection, String field, Object value) {
        this.collection = collection;
        this.field = field;
        this.value = value;
    }

    public Query whereEqualTo(String field, Object value) {
        // Drops any earlier filter, unlike Firestore, where chained whereEqualTo calls all apply.
        return new Query(collection, field, value);
    }

    public ListenerRegistration addSnapshotListener(final EventListener<QuerySnapshot> listener) {
        final Handler handler = new Handler(Looper.getMainLooper());
        final Runnable delivery = new Runnable() {
            @Override
            public void run() {
                try {
                    listener.onEvent(new QuerySnapshot(read()), null);
                } catch (IOException | JSONException e) {
                    listener.onEvent(null, new FirebaseFirestoreException(e.getMessage()));
                }
            }
        };
        handler.post(delivery);
        return new ListenerRegistration() {
            @Override
            public void remove() {
                handler.removeCallbacks(delivery);
            }
        };
    }

    private List<DocumentSnapshot> read() throws IOException, JSONException {
        String dir = System.getProperty(FirebaseFirestore.DIR_PROPERTY);
        File[] files = dir == null ? null : new File(dir, collection).listFiles();
        if (files == null) {
            throw new IOException("Collection " + collection + " is not reachable");
        }
        Arrays.sort(files);
        List<DocumentSnapshot> documents = new ArrayList<>();
        for (File file : files) {
            JSONObject data = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            if (field == null || value.equals(data.opt(field))) {
                documents.add(new DocumentSnapshot(data));
            }
        }
        return documents;
    }
}
