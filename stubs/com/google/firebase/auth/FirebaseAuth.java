// Stand-in for Firebase Auth with e-mail and password. There is no server: the accounts and the
// signed-in one live in <app files dir>/firebase-auth.json as
// {"users": {uid: {"email", "salt", "hash" (SHA-256 of salt + password), "created", "resetRequested"}},
//  "current": uid}. Results come as finished Tasks; their listeners run on the main thread.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseException;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Iterator;
import java.util.UUID;

public class FirebaseAuth {

    private static FirebaseAuth instance;

    private final FirebaseApp app;
    private final File file;

    private FirebaseAuth(FirebaseApp app) {
        this.app = app;
        this.file = new File(app.getApplicationContext().getFilesDir(), "firebase-auth.json");
    }

    public static synchronized FirebaseAuth getInstance() {
        FirebaseApp app = FirebaseApp.getInstance();
        if (instance == null || instance.app != app) {
            instance = new FirebaseAuth(app);
        }
        return instance;
    }

    public synchronized Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        try {
            JSONObject store = load();
            if (findUid(store, email) != null) {
                // The real API fails with typed FirebaseAuth exceptions, such as a user-collision
                // or weak-password one, and also rejects a badly formed e-mail; this stub throws
                // plain FirebaseException and does no format check.
                throw new FirebaseException("An account with the e-mail " + email + " already exists");
            }
            if (password.length() < 6) {
                throw new FirebaseException("The password must have at least 6 characters");
            }
            byte[] saltBytes = new byte[16];
            new SecureRandom().nextBytes(saltBytes);
            String salt = hex(saltBytes);
            String uid = UUID.randomUUID().toString().replace("-", "");
            store.getJSONObject("users").put(uid, new JSONObject()
                    .put("email", email)
                    .put("salt", salt)
                    .put("hash", hash(salt, password))
                    .put("created", System.currentTimeMillis()));
            store.put("current", uid);
            save(store);
            return Tasks.<AuthResult>forResult(new AuthResult() {
            });
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }

    /**
     * The real method throws IllegalArgumentException at once for an empty or null e-mail or
     * password; this stub makes no such check.
     */
    public synchronized Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        try {
            JSONObject store = load();
            String uid = existingUid(store, email);
            JSONObject user = store.getJSONObject("users").getJSONObject(uid);
            if (!user.getString("hash").equals(hash(user.getString("salt"), password))) {
                throw new FirebaseException("The password is wrong");
            }
            store.put("current", uid);
            save(store);
            return Tasks.<AuthResult>forResult(new AuthResult() {
            });
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }

    // No mail leaves this machine: the request is recorded with the account.
    public synchronized Task<Void> sendPasswordResetEmail(String email) {
        try {
            JSONObject store = load();
            String uid = existingUid(store, email);
            store.getJSONObject("users").getJSONObject(uid).put("resetRequested", System.currentTimeMillis());
            save(store);
            return Tasks.forResult(null);
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }

    public synchronized FirebaseUser getCurrentUser() {
        try {
            JSONObject store = load();
            String uid = store.optString("current", null);
            return uid == null || !store.getJSONObject("users").has(uid) ? null : new FirebaseUser(this, uid);
        } catch (IOException | JSONException e) {
            return null;
        }
    }

    public synchronized void signOut() {
        try {
            JSONObject store = load();
            store.remove("current");
            save(store);
        } catch (IOException | JSONException ignored) {
            // Nothing was stored, so nobody is signed in.
        }
    }

    synchronized Task<Void> delete(String uid) {
        try {
            JSONObject store = load();
            if (store.getJSONObject("users").remove(uid) == null) {
                throw new FirebaseException("The account no longer exists");
            }
            if (uid.equals(store.optString("current", null))) {
                store.remove("current");
            }
            save(store);
            return Tasks.forResult(null);
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }

    private static String existingUid(JSONObject store, String email) throws JSONException, FirebaseException {
        String uid = findUid(store, email);
        if (uid == null) {
            throw new FirebaseException("There is no account with the e-mail " + email);
        }
        return uid;
    }

    private static String findUid(JSONObject store, String email) throws JSONException {
        JSONObject users = store.getJSONObject("users");
        for (Iterator<String> uids = users.keys(); uids.hasNext(); ) {
            String uid = uids.next();
            if (users.getJSONObject(uid).getString("email").equalsIgnoreCase(email)) {
                return uid;
            }
        }
        return null;
    }

    private static String hash(String salt, String password) throws NoSuchAlgorithmException, IOException {
        return hex(MessageDigest.getInstance("SHA-256").digest((salt + password).getBytes("UTF-8")));
    }

    private static String hex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            builder.append(String.format("%02x", b));
        }
        return builder.toString();
    }

    private JSONObject load() throws IOException, JSONException {
        if (!file.isFile()) {
            return new JSONObject().put("users", new JSONObject());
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

    private void save(JSONObject store) throws IOException {
        File temp = new File(file.getPath() + ".tmp");
        OutputStream out = new FileOutputStream(temp);
        try {
            out.write(store.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
        if (!temp.renameTo(file)) {
            throw new IOException("Could not write " + file);
        }
    }
}
