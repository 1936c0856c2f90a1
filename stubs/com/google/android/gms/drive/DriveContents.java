// Stand-in for the legacy Drive API's DriveContents: the bytes written before createFile stores them.
package com.google.android.gms.drive;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

public class DriveContents {

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    DriveContents() {
    }

    public OutputStream getOutputStream() {
        return out;
    }

    byte[] bytes() {
        return out.toByteArray();
    }
}
