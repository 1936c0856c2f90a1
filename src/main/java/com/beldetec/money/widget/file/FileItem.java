/*
 * Immutable list entry for a folder or a file. Its icon is chosen once from isDirectory: the
 * folder drawable for directories and the element drawable otherwise.
 */
package com.beldetec.money.widget.file;

import com.beldetec.money.R;

/**
 * One entry of the file list: a folder or a file.
 */
public class FileItem {

    public final long id;
    public final String name;
    public final String path;
    public final boolean isDirectory;
    public final int iconResId;

    public FileItem(long id, String name, String path, boolean isDirectory) {
        this.id = id;
        this.name = name;
        this.path = path;
        this.isDirectory = isDirectory;
        this.iconResId = isDirectory ? R.drawable.catalog_folder : R.drawable.catalog_element;
    }
}
