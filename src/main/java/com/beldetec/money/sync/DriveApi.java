/*
 * Wraps a Drive REST client for single file operations. init builds driveService from an OAuth2
 * account credential and stores the callback, and every other method uses driveService, so init
 * must run first. createFolder, createFile, updateFileName and deleteFile pass exceptions to
 * DriveValues.ignore and report failure as a null id or false. readFileContent and listFiles throw
 * IOException to the caller instead. checkConnection probes the root folder on an AsyncTask and
 * reports through the stored Callback after the task finishes.
 */
package com.beldetec.money.sync;

import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAuthIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.ByteArrayContent;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.zip.ZipInputStream;

final class DriveApi {

    /**
     * Null until init succeeds, and every request method dereferences it.
     */
    private Drive driveService;
    /**
     * Set by init. checkConnection calls onSuccess or onFailure on it from onPostExecute, which
     * runs on the main thread.
     */
    private Callback cb;
    /**
     * Cleared at the start of each checkConnection and set to true by the background probe, either
     * on success or on a 404 response.
     */
    private boolean connected;

    /**
     * Expects a zip and reads only its first entry. The whole content is decoded with the platform
     * default charset.
     */
    public String readFileContent(String fileId) throws IOException {
        ZipInputStream zis = new ZipInputStream(
                driveService.files().get(fileId).executeMediaAsInputStream());
        // The return value is not checked. For a zip with no entries, read then returns -1 at once
        // and the method returns an empty string.
        zis.getNextEntry();
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len;
        // read returns -1 at the end of the current entry, so only the first entry's bytes are
        // copied.
        while((len = zis.read(buffer, 0, buffer.length)) >= 0) {
            outputStream.write(buffer, 0, len);
        }
        zis.closeEntry();
        zis.close();

        return outputStream.toString();
    }

    /**
     * Returns the new folder's id, or null when the request throws or the response has no id. A
     * null parentId leaves parents unset, so the folder is created at the top of My Drive.
     */
    public String createFolder(String parentId, String name) {
        String id = null;
        try {
            File fileMetadata = new File();
            if (parentId != null) {
                fileMetadata.setParents(Collections.singletonList(parentId));
            }
            fileMetadata.setName(name);
            // This MIME type is what makes Drive create a folder rather than a plain file.
            fileMetadata.setMimeType("application/vnd.google-apps.folder");

            File file = null;
            try {
                file = driveService.files().create(fileMetadata).execute();
            } catch (Exception e) {
                DriveValues.ignore(e);
            }

            if (file != null && file.getId() != null) {
                id = file.getId();
            }
        } catch (Exception e) {
            DriveValues.ignore(e);
        }

        return id;
    }

    /**
     * Sends the metadata and the body in one request, with the same MIME type for both. Returns
     * the new id, or null on any exception or a null response.
     */
    public String createFile(String parentId, String name, String mimeType, byte[] data) {
        String id = null;

        try {
            File fileMetadata = new File();
            if (parentId != null) {
                fileMetadata.setParents(Collections.singletonList(parentId));
            }
            fileMetadata.setName(name);
            fileMetadata.setMimeType(mimeType);

            File uploadFile = driveService.files()
                    .create(fileMetadata, new ByteArrayContent(mimeType, data))
                    .execute();

            if (uploadFile != null) {
                id = uploadFile.getId();
            }
        } catch (Exception e) {
            DriveValues.ignore(e);
        }

        return id;
    }

    // Escapes backslashes and single quotes for use inside a quoted Drive query value.
    private static String escapeQueryValue(String value) {
        // Backslashes are doubled first so the backslashes added before quotes are not doubled
        // again; for example it's becomes it\'s and a\b becomes a\\b.
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * Collects name, id and MIME type values for every non-trashed match across all result pages.
     * Each null argument leaves its condition out of the query.
     */
    public ArrayList<ContentValues> listFiles(final String folderId, final String fileName, String mimeType) throws IOException {
        ArrayList<ContentValues> result = new ArrayList<>();

        // Limits results to files the account owns, can read or write, or that were shared with
        // it, and leaves out trashed files.
        String condition = "('me' in owners or 'me' in readers or 'me' in writers or sharedWithMe) and trashed=false ";
        if (folderId != null) {
            if (condition.length() > 0) {
                condition += " and ";
            }
            // For example, folderId abc appends " and 'abc' in parents " to the base condition.
            condition += "'" + escapeQueryValue(folderId) + "' in parents ";
        }
        if (fileName != null) {
            if (condition.length() > 0) {
                condition += " and ";
            }
            condition += "name = '" + escapeQueryValue(fileName) + "' ";
        }
        if (mimeType != null) {
            if (condition.length() > 0) {
                condition += " and ";
            }
            condition += "mimeType = '" + escapeQueryValue(mimeType) + "' ";
        }

        Drive.Files.List request = driveService.files().list()
                .setQ(condition)
                .setFields("files(id,mimeType,trashed,name),nextPageToken");

        if (request != null) {
            String nextPageToken = null;
            do {
                FileList files = request.execute();
                if (files != null) {
                    for (File file: files.getFiles()) {
                        if (file.getTrashed()) continue;

                        result.add(DriveValues.buildFileValues(file.getName(), file.getId(), file.getMimeType()));
                    }
                    nextPageToken = files.getNextPageToken();
                    // Setting the token on the same request makes the next execute fetch the
                    // following page. A null or empty token ends the loop.
                    request.setPageToken(nextPageToken);
                }
            } while (nextPageToken != null && nextPageToken.length() > 0);
        }

        return result;
    }

    public void checkConnection() {
        connected = false;

        new AsyncTask() {

            @Override
            protected Object doInBackground(Object[] args) {
                return checkRoot((Void[]) args);
            }

            protected Exception checkRoot(Void... params) {
                try {
                    // Only the root's name field is requested. Any successful response shows that
                    // the credential and the network both work.
                    driveService.files().get("root").setFields("name").execute();
                    connected = true;
                } catch (UserRecoverableAuthIOException e) {
                    // Auth failures return without setting connected, so the callback gets them
                    // through onFailure. A UserRecoverableAuthIOException also carries an intent
                    // the user can act on.
                    return e;
                } catch (GoogleAuthIOException e) {
                    return e;
                } catch (IOException e) {
                    if (e instanceof GoogleJsonResponseException) {
                        // A 404 still means the service answered, so it counts as connected. The
                        // exception is returned anyway, but the success branch ignores it.
                        if (404 == ((GoogleJsonResponseException) e).getStatusCode()) {
                            connected = true;
                        }
                    }
                    return e;
                } catch (Exception e) {
                    DriveValues.ignore(e);
                    return e;
                }
                return null;
            }


            @Override
            protected void onPostExecute(Object result) {
                deliverResult((Exception) result);
            }

            protected void deliverResult(Exception exception) {
                super.onPostExecute(exception);

                // When connected is false, the probe always returned the exception that stopped
                // it, so onFailure never receives null.
                if (connected) {
                    cb.onSuccess();
                } else {
                    cb.onFailure(exception);
                }
            }

        }.execute(new Void[0]);
    }

    /**
     * Requests the full drive scope for the named account. The drive.rest system property can
     * override the root URL; otherwise the library default is used. Exceptions are passed to
     * DriveValues.ignore and rethrown, so false is never returned.
     */
    public boolean init(Context activity, Callback cb, String account) {
        try {
            this.cb = cb;

            GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(
                    activity, Collections.singletonList("https://www.googleapis.com/auth/drive"));
            credential.setSelectedAccountName(account);

            driveService = new Drive.Builder(AndroidHttp.newCompatibleTransport(),
                    new GsonFactory(), credential)
                    .setRootUrl(System.getProperty("drive.rest", Drive.DEFAULT_ROOT_URL))
                    .build();

            return true;
        } catch (Exception e) {
            DriveValues.ignore(e);
            throw e;
        }
    }

    /**
     * The metadata carries only the name, so the update changes nothing else. Returns the id from
     * the response, or null on failure.
     */
    public String updateFileName(String id, String name) {

        File file = null;
        try {
            File newFileMetaData = new File();
            newFileMetaData.setName(name);
            file = driveService.files().update(id, newFileMetaData).execute();
        } catch (Exception e) {
            DriveValues.ignore(e);
        }

        return file != null ? file.getId() : null;
    }

    /**
     * Returns true only when execute finishes without throwing; obj serves only as a success
     * marker.
     */
    public boolean deleteFile(String fileId) {
        Object obj = null;

        try {
            driveService.files().delete(fileId).execute();
            obj = Boolean.TRUE;

        } catch (Exception e) {
            DriveValues.ignore(e);
        }

        return obj != null;
    }

    /**
     * Receives the result of checkConnection on the main thread.
     */
    interface Callback {
        void onSuccess();
        void onFailure(Exception exception);
    }
}
