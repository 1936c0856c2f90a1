/*
 * Holds the name, comment and delete views of one saved-report row, plus the id of the report
 * bound to it. The adapter fills these in bindItem and attaches the delete behaviour.
 */
package com.beldetec.money.report;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldetec.money.R;

public class CustomReportViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

    public final TextView nameView;
    public final TextView commentView;
    public final ImageView deleteButton;

    public Long reportId;

    public CustomReportViewHolder(final View view) {
        super(view);
        nameView = (TextView) view.findViewById(R.id.name);
        commentView = (TextView) view.findViewById(R.id.comment);
        deleteButton = (ImageView) view.findViewById(R.id.delete);
        // The row's click listener is this holder, whose onClick has an empty body. No long-click
        // listener is registered here.
        view.setOnClickListener(this);
    }

    @Override
    public void onClick(final View v) {

    }

    @Override
    public boolean onLongClick(final View v) {
        return false;
    }
}
