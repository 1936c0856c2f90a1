/*
 * Shows weekday labels as centered text cells that cannot be selected. getView reuses a cell only
 * when its tag holds a WeekdayViewHolder; otherwise it inflates calendar_weekday_textview, whose
 * root TextView is itself the cell, and tags that view with its new holder.
 */
package com.beldetec.money.calendar;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.beldetec.money.R;

import java.util.ArrayList;

public class WeekdayAdapter extends ArrayAdapter<String>  {

    public class WeekdayViewHolder {
        public TextView textView;
    }

    public WeekdayAdapter(Context context, int resource, ArrayList<String> weekdays) {
        super(context, resource, weekdays);
    }

    /**
     * Every position reports as disabled, so the cells take no clicks or selection.
     */
    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        WeekdayViewHolder holder;

        // A null tag or a tag of another type means the recycled view did not come from this
        // adapter, so a fresh cell is inflated instead.
        if (convertView == null || convertView.getTag() == null ||
                !(convertView.getTag() instanceof WeekdayViewHolder)) {
            holder = new WeekdayViewHolder();
            LayoutInflater vi = (LayoutInflater)getContext().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            holder.textView = (TextView) vi.inflate(
                                            R.layout.calendar_weekday_textview, null);
            holder.textView.setTag(holder);
        } else {
            holder = (WeekdayViewHolder) convertView.getTag();
        }

        String weekday = getItem(position);
        holder.textView.setText(weekday);
        // Gravity is set on every bind, so each cell is centered whatever the layout declares.
        holder.textView.setGravity(Gravity.CENTER);
        return holder.textView;
    }
}
