/*
 * Keeps the icon, name and content views of one file row, looked up once by id, next to the id,
 * path and directory flag of the entry bound to it. The adapter rewrites all of these on each
 * bind.
 */
package com.beldetec.money.widget.file;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldetec.money.R;

/**
 * Row of the file list of a FileListManager. FileListAdapter fills the entry's values and
 * listeners on every bind.
 */
public class FileViewHolder extends RecyclerView.ViewHolder {

    public final View contentView;
    public final ImageView iconView;
    public final TextView nameText;
    public long id = -1;
    public String path;
    public boolean isDirectory;

    public FileViewHolder(View itemView, FileListManager manager) {
        super(itemView);
        contentView = itemView.findViewById(R.id.content);
        iconView = (ImageView) itemView.findViewById(R.id.item_image);
        nameText = (TextView) itemView.findViewById(R.id.item_text);
    }
}
