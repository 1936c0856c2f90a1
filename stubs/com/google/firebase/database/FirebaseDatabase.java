// Stand-in for Firebase Realtime Database. There is no server: the tree lives in the JSON file
// <app files dir>/firebase-database.json, read at first use and written after every change.
// Maps become JSON objects; strings, numbers and booleans stay as they are; null removes a node.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class FirebaseDatabase {

    private static FirebaseDatabase instance;

    private final FirebaseApp app;
    private final File file;
    private JSONObject tree;

    private FirebaseDatabase(FirebaseApp app) {
        this.app = app;
        this.file = new File(app.getApplicationContext().getFilesDir(), "firebase-database.json");
    }

    public static synchronized FirebaseDatabase getInstance() {
        FirebaseApp app = FirebaseApp.getInstance();
        if (instance == null || instance.app != app) {
            instance = new FirebaseDatabase(app);
        }
        return instance;
    }

    // The offline cache of a device: here the tree is always on disk, so this changes nothing.
    public void setPersistenceEnabled(boolean enabled) {
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, Collections.<String>emptyList());
    }

    /** Sets each path (from the root) to its value, then writes the file once. */
    synchronized Task<Void> write(Map<List<String>, Object> changes) {
        try {
            if (tree == null) {
                tree = load();
            }
            for (Map.Entry<List<String>, Object> change : changes.entrySet()) {
                set(tree, change.getKey(), toJson(change.getValue()));
            }
            byte[] data = tree.toString().getBytes("UTF-8");
            File temp = new File(file.getPath() + ".tmp");
            OutputStream out = new FileOutputStream(temp);
            try {
                out.write(data);
            } finally {
                out.close();
            }
            if (!temp.renameTo(file)) {
                throw new IOException("Could not write " + file);
            }
            // The task is already complete when it is returned, while the tasks from Firebase's
            // setValue and updateChildren complete only once the server has taken the write.
            return Tasks.forResult(null);
        } catch (IOException | JSONException | IllegalArgumentException e) {
            tree = null;
            return Tasks.forException(e);
        }
    }

    private JSONObject load() throws IOException, JSONException {
        if (!file.isFile()) {
            return new JSONObject();
        }
        RandomAccessFile in = new RandomAccessFile(file, "r");
        byte[] data = new byte[(int) in.length()];
        try {
            in.readFully(data);
        } finally {
            in.close();
        }
        return new JSONObject(new String(data, "UTF-8"));
    }

    // Puts value at path below node, making the nodes on the way; a null value removes the node and
    // the parents it leaves empty.
    private static void set(JSONObject node, List<String> path, Object value) throws JSONException {
        // Firebase lets the root reference be set, but here that gives a failed task.
        if (path.isEmpty()) {
            throw new IllegalArgumentException("The root itself cannot be set");
        }
        String key = path.get(0);
        if (path.size() == 1) {
            if (value == null) {
                node.remove(key);
            } else {
                node.put(key, value);
            }
            return;
        }
        JSONObject child = node.optJSONObject(key);
        if (child == null) {
            if (value == null) {
                return;
            }
            child = new JSONObject();
            node.put(key, child);
        }
        set(child, path.subList(1, path.size()), value);
        if (child.length() == 0) {
            node.remove(key);
        }
    }

    private static Object toJson(Object value) throws JSONException {
        if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Map) {
            JSONObject object = new JSONObject();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                Object child = toJson(entry.getValue());
                if (child != null) {
                    object.put(String.valueOf(entry.getKey()), child);
                }
            }
            return object.length() == 0 ? null : object;
        }
        // Lists and other objects that Firebase converts give a failed task here, while Firebase
        // itself throws a DatabaseException at the call for a value it cannot store.
        throw new IllegalArgumentException("Cannot store a " + value.getClass().getName());
    }
}
