// Stand-in for Firebase Realtime Database's DatabaseReference: a path in the local tree (see FirebaseDatabase).
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DatabaseReference {

    private final FirebaseDatabase database;
    private final List<String> path;

    DatabaseReference(FirebaseDatabase database, List<String> path) {
        this.database = database;
        this.path = path;
    }

    public DatabaseReference child(String pathString) {
        return new DatabaseReference(database, join(pathString));
    }

    public Task<Void> setValue(Object value) {
        return database.write(Collections.singletonMap(path, value));
    }

    // Each key is a path below this node; the others of its children stay as they are.
    public Task<Void> updateChildren(Map<String, Object> update) {
        // Overlapping keys such as a and a/b are applied one after the other here, whereas
        // Firebase rejects such an update with an exception.
        Map<List<String>, Object> changes = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : update.entrySet()) {
            changes.put(join(entry.getKey()), entry.getValue());
        }
        return database.write(changes);
    }

    private List<String> join(String pathString) {
        List<String> result = new ArrayList<>(path);
        for (String part : pathString.split("/")) {
            if (part.length() > 0) {
                result.add(part);
            }
        }
        return result;
    }
}
