// Stand-in for the legacy Drive API's DriveResourceClient, working on a folder on this machine.
// Every Drive item is two files there, named by its id: "<id>.json" holds its metadata (title,
// mimeType, parent id, trashed, modified millis) and "<id>" its content (files only). The root
// folder is the id "root". Work is done at once; the tasks' listeners run on the main thread.
package com.google.android.gms.drive;

import com.google.android.gms.drive.query.Query;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class DriveResourceClient {

    private static final String ROOT = "root";
    private static final String FOLDER = "application/vnd.google-apps.folder";

    private final File dir;

    DriveResourceClient(File dir) {
        this.dir = dir;
    }

    public Task<DriveFolder> getRootFolder() {
        return Tasks.forResult(new DriveFolder(new DriveId(ROOT)));
    }

    public Task<DriveFolder> createFolder(DriveFolder parent, MetadataChangeSet changeSet) {
        try {
            return Tasks.forResult(new DriveFolder(write(parent, changeSet.title, FOLDER, null)));
        } catch (IOException e) {
            return Tasks.forException(e);
        }
    }

    public Task<DriveContents> createContents() {
        return Tasks.forResult(new DriveContents());
    }

    public Task<DriveFile> createFile(DriveFolder parent, MetadataChangeSet changeSet, DriveContents contents,
            ExecutionOptions options) {
        try {
            return Tasks.forResult(new DriveFile(write(parent, changeSet.title, changeSet.mimeType, contents.bytes())));
        } catch (IOException e) {
            return Tasks.forException(e);
        }
    }

    public Task<MetadataBuffer> query(Query query) {
        return find(null, query);
    }

    public Task<MetadataBuffer> queryChildren(DriveFolder folder, Query query) {
        return find(folder.getDriveId().id, query);
    }

    // Deletes for good (not to the trash), with a folder's children.
    public Task<Void> delete(DriveResource resource) {
        try {
            remove(resource.getDriveId().id);
            return Tasks.forResult(null);
        } catch (IOException e) {
            return Tasks.forException(e);
        }
    }

    private void remove(String id) throws IOException {
        File meta = new File(dir, id + ".json");
        if (!meta.isFile()) {
            throw new FileNotFoundException("No Drive item " + id);
        }
        for (Metadata child : all()) {
            if (id.equals(child.parent)) {
                remove(child.getDriveId().id);
            }
        }
        new File(dir, id).delete();
        if (!meta.delete()) {
            throw new IOException("Could not delete Drive item " + id);
        }
    }

    private DriveId write(DriveFolder parent, String title, String mimeType, byte[] content) throws IOException {
        String parentId = parent.getDriveId().id;
        if (!ROOT.equals(parentId)) {
            Metadata folder = read(parentId);
            if (folder == null || !FOLDER.equals(folder.getMimeType())) {
                throw new FileNotFoundException("No Drive folder " + parentId);
            }
        }
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Could not create " + dir);
        }
        String id = UUID.randomUUID().toString().replace("-", "");
        if (content != null) {
            store(new File(dir, id), content);
        }
        try {
            JSONObject meta = new JSONObject()
                    .put("title", title)
                    .put("mimeType", mimeType)
                    .put("parent", parentId)
                    .put("trashed", false)
                    .put("modified", System.currentTimeMillis());
            store(new File(dir, id + ".json"), meta.toString().getBytes("UTF-8"));
        } catch (JSONException e) {
            throw new IOException(e);
        }
        return new DriveId(id);
    }

    private static void store(File file, byte[] data) throws IOException {
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(data);
        } finally {
            out.close();
        }
    }

    private Task<MetadataBuffer> find(String parentId, Query query) {
        try {
            List<Metadata> hits = new ArrayList<>();
            for (Metadata metadata : all()) {
                if ((parentId == null || parentId.equals(metadata.parent))
                        && (query.getFilter() == null || query.getFilter().matches(metadata))) {
                    hits.add(metadata);
                }
            }
            if (query.getSortOrder() != null) {
                Collections.sort(hits, query.getSortOrder());
            }
            return Tasks.forResult(new MetadataBuffer(hits));
        } catch (IOException e) {
            return Tasks.forException(e);
        }
    }

    private List<Metadata> all() throws IOException {
        List<Metadata> result = new ArrayList<>();
        String[] names = dir.list();
        if (names != null) {
            for (String name : names) {
                if (name.endsWith(".json")) {
                    result.add(read(name.substring(0, name.length() - 5)));
                }
            }
        }
        return result;
    }

    private Metadata read(String id) throws IOException {
        File file = new File(dir, id + ".json");
        if (!file.isFile()) {
            return null;
        }
        RandomAccessFile in = new RandomAccessFile(file, "r");
        byte[] data = new byte[(int) in.length()];
        try {
            in.readFully(data);
        } finally {
            in.close();
        }
        try {
            JSONObject meta = new JSONObject(new String(data, "UTF-8"));
            return new Metadata(new DriveId(id), meta.optString("title", null), meta.optString("mimeType", null),
                    meta.getString("parent"), meta.getBoolean("trashed"), new Date(meta.getLong("modified")));
        } catch (JSONException e) {
            throw new IOException("Bad metadata of Drive item " + id, e);
        }
    }
}
