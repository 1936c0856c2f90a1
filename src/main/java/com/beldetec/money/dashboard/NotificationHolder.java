/*
 * Holds one notification row's views together with the data bound to it, and passes taps to a
 * NotificationPanel. A short tap goes to onItemClickIgnored and a long press to handleItemClick.
 * With no panel, taps do nothing and long presses are not consumed.
 */
package com.beldetec.money.dashboard;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldetec.money.R;

public class NotificationHolder  extends RecyclerView.ViewHolder
        implements View.OnClickListener, View.OnLongClickListener {
    public final TextView titleView;
    public final TextView detailsView;
    public final TextView timeView;
    public final ImageView iconView;
    public final ImageView menuView;
    /**
     * Row data set by whoever binds the holder; the holder itself never reads these fields.
     */
    public String tag;
    public String key;
    public String label;
    public Long itemId;
    public long sortKey;
    public final NotificationPanel listener;

    public NotificationHolder(View view, NotificationPanel listener) {
        super(view);
        this.titleView = (TextView)view.findViewById(R.id.item_text);
        this.detailsView = (TextView)view.findViewById(R.id.item_details);
        this.timeView = (TextView)view.findViewById(R.id.item_time);
        this.iconView = (ImageView)view.findViewById(R.id.item_image);
        this.menuView = (ImageView)view.findViewById(R.id.menu_icon);
        this.listener = listener;
        view.setOnClickListener(this);
        view.setOnLongClickListener(this);
    }

    @Override public void onClick(View v) {
        if(listener != null) {
            listener.onItemClickIgnored(v, this);
        }
    }

    /**
     * Returns true only when a panel exists. That consumes the long press, so no click follows it.
     */
    @Override public boolean onLongClick(View v) {
        if(listener != null) {
            listener.handleItemClick(v, this);
            return true;
        }
        return false;
    }
}
