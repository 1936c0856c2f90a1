/*
 * Holds the title and details views of a journal separator row, found once in the constructor so
 * the adapter can set them on each bind without searching the layout again; it also keeps the
 * owning fragment.
 */
package com.beldetec.money.journal;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.beldetec.money.R;

public class JournalSeparatorHolder extends RecyclerView.ViewHolder {
    public final TextView title;
    public final TextView details;
    public final JournalListFragment fragment;

    public JournalSeparatorHolder(View v, JournalListFragment fragment) {
        super(v);
        title = (TextView) v.findViewById(R.id.item_text);
        details = (TextView) v.findViewById(R.id.item_details);
        this.fragment = fragment;
    }
}
