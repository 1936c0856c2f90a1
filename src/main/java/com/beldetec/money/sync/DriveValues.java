/*
 * Builds ContentValues rows for Drive file entries, adding each of the title, drive_id and mime
 * keys only when its argument is non-null, so a null leaves that key absent.
 */
package com.beldetec.money.sync;

import android.content.ContentValues;

final class DriveValues {

    static ContentValues buildFileValues(String title, String driveId, String mime) {
        ContentValues values = new ContentValues();
        if (title != null) {
            values.put("title", title);
        }
        if (driveId != null) {
            values.put("drive_id", driveId);
        }
        if (mime != null) {
            values.put("mime", mime);
        }
        return values;
    }

    // Intentionally does nothing.
    static void ignore(Throwable e) {
    }
}
