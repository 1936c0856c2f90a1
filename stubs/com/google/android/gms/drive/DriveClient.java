// Stand-in for the legacy Drive API's DriveClient. The app keeps one but calls nothing on it.
package com.google.android.gms.drive;

public class DriveClient {

    DriveClient() {
    }
}
