// Stand-in for the legacy Drive API's DriveResource: a Drive item, known by its id.
package com.google.android.gms.drive;

public class DriveResource {

    private final DriveId driveId;

    DriveResource(DriveId driveId) {
        this.driveId = driveId;
    }

    public DriveId getDriveId() {
        return driveId;
    }
}
