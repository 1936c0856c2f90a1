// Stand-in for the legacy Drive API's Metadata of one item in the local Drive folder.
package com.google.android.gms.drive;

import java.util.Date;

public class Metadata {

    private final DriveId driveId;
    private final String title;
    private final String mimeType;
    final String parent;
    private final boolean trashed;
    private final Date modifiedDate;

    Metadata(DriveId driveId, String title, String mimeType, String parent, boolean trashed, Date modifiedDate) {
        this.driveId = driveId;
        this.title = title;
        this.mimeType = mimeType;
        this.parent = parent;
        this.trashed = trashed;
        this.modifiedDate = modifiedDate;
    }

    public DriveId getDriveId() {
        return driveId;
    }

    public String getTitle() {
        return title;
    }

    public String getMimeType() {
        return mimeType;
    }

    public boolean isTrashed() {
        return trashed;
    }

    public Date getModifiedDate() {
        return modifiedDate;
    }
}
