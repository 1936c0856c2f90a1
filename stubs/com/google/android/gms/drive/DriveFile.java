// Stand-in for the legacy Drive API's DriveFile.
package com.google.android.gms.drive;

public class DriveFile extends DriveResource {

    DriveFile(DriveId driveId) {
        super(driveId);
    }
}
