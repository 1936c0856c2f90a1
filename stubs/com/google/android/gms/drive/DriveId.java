// Stand-in for the legacy Drive API's DriveId: the id of an item in the local Drive folder.
package com.google.android.gms.drive;

public class DriveId {

    final String id;

    DriveId(String id) {
        this.id = id;
    }

    public DriveFile asDriveFile() {
        return new DriveFile(this);
    }

    public DriveFolder asDriveFolder() {
        return new DriveFolder(this);
    }
}
