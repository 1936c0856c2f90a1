/*
 * Binds CalendarItem rows into a list for a CalendarHost and turns long presses on rows into
 * navigation. getView inflates a row or reuses one through the ViewHolder tag, then shows either
 * the sum text (when beginTime is 0) or a time range with details. A long press on a row with both
 * purchaseId and typeName opens the matching fragment in the main activity; otherwise a positive
 * eventId opens the event in the system calendar. Both paths call host.prepareForNavigation first
 * and act 500 ms later, and do nothing if the main activity is then null or stopped.
 */
package com.beldetec.money.calendar;

import android.content.ContentUris;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.provider.CalendarContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldetec.money.R;
import com.beldetec.money.transaction.TransactionKind;
import com.beldetec.money.deal.DealFragment;
import com.beldetec.money.document.exchange.ExchangeFragment;
import com.beldetec.money.purchase.PurchaseFragment;
import com.beldetec.money.task.TaskDocumentFragment;
import com.beldetec.money.operation.template.OperationTemplateFragment;
import com.beldetec.money.document.list.TransactionFragment;
import com.beldetec.money.transfer.TransferFragment;
import com.beldetec.money.util.AppUtils;
import com.beldetec.money.util.MoneyRecord;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class CalendarListAdapter extends BaseAdapter {

    /**
     * Caches the row's child views in the row's tag so a reused row skips the findViewById
     * lookups.
     */
    private static class ViewHolder {
        TextView infoView;
        TextView startTimeView;
        TextView endTimeView;
        TextView detailsView;
        TextView sumView;
        ImageView imageView;
    }

    private final CalendarHost host;
    /**
     * The list passed to the second constructor is stored as is, and getItems returns this same
     * list, so callers change the adapter's data through it.
     */
    private ArrayList<CalendarItem> items;

    public CalendarListAdapter(final CalendarHost host) {
        this.items = new ArrayList<>();
        this.host = host;
    }

    public CalendarListAdapter(final CalendarHost host, ArrayList<CalendarItem> items) {
        this.items = items;
        this.host = host;
    }

    /**
     * Builds a view intent for the event URI under CalendarContract.Events and passes the begin
     * and end times as extras, so the calendar app shows that occurrence; the host starts the
     * activity.
     */
    private void openCalendarEvent(long eventId, long beginTime, long endTime) {
        final Uri uri = ContentUris.withAppendedId(
                CalendarContract.Events.CONTENT_URI, eventId);
        Intent intent = new Intent(Intent.ACTION_VIEW).setData(uri);
        intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, beginTime);
        intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endTime);
        host.startActivity(intent);
    }

    /**
     * Picks the fragment by comparing typeName with each TransactionKind code in turn and opens it
     * with a MoneyRecord whose id is purchaseId; a typeName matching no code opens nothing.
     * Example: a typeName equal to TransactionKind.TRANSFER's code opens TransferFragment.
     */
    private void openItemDetail(CalendarItem item) {
        final MoneyRecord record = new MoneyRecord();
        record.id = item.purchaseId;
        if (TransactionKind.PURCHASE.getCode().equals(item.typeName)) {
            host.getMainActivity().openFragment(PurchaseFragment.class, true, record);
        } else if (TransactionKind.TRANSACTION.getCode().equals(item.typeName)) {
            host.getMainActivity().openFragment(TransactionFragment.class, true, record);
        } else if (TransactionKind.TRANSFER.getCode().equals(item.typeName)) {
            host.getMainActivity().openFragment(TransferFragment.class, true, record);
        } else if (TransactionKind.EXCHANGE.getCode().equals(item.typeName)) {
            host.getMainActivity().openFragment(ExchangeFragment.class, true, record);
        } else if (TransactionKind.PAYMENT_TEMPLATE.getCode().equals(item.typeName)) {
            host.getMainActivity().openFragment(OperationTemplateFragment.class, true, record);
        } else if (TransactionKind.DEAL.getCode().equals(item.typeName)) {
            host.getMainActivity().openFragment(DealFragment.class, true, record);
        } else if (TransactionKind.TASK.getCode().equals(item.typeName)) {
            host.getMainActivity().openFragment(TaskDocumentFragment.class, true, record);
        }
    }

    /**
     * Formats epoch milliseconds as hours and minutes in the current app locale; 0 counts as no
     * time and yields the fixed text "00_00". A new SimpleDateFormat is built on each call.
     */
    public String formatTime(long time) {
        String timeText = "00_00";
        if (time != 0) {
            final DateFormat outputFormat = new SimpleDateFormat("HH:mm", AppUtils.getCurrentLocale());
            timeText = outputFormat.format(new Date(time));
        }
        return timeText;
    }

    public ArrayList<CalendarItem> getItems() {
        return items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    /**
     * The id is the row position itself, not a value taken from the item.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final CalendarItem item = items.get(position);
        ViewHolder holder;
        // A null convertView means there is no row to reuse, so a new one is inflated and its
        // holder stored in its tag; otherwise the tag set by an earlier call supplies the views.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(host.getActivity());
            convertView = inflater.inflate(R.layout.calendar_list_item, null);
            holder = new ViewHolder();
            holder.infoView = (TextView) convertView.findViewById(R.id.info);
            holder.startTimeView = (TextView) convertView.findViewById(R.id.time1);
            holder.endTimeView = (TextView) convertView.findViewById(R.id.time2);
            holder.detailsView = (TextView) convertView.findViewById(R.id.details);
            holder.sumView = (TextView) convertView.findViewById(R.id.sum);
            holder.imageView = (ImageView) convertView.findViewById(R.id.item_image);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.infoView.setText(item.title);
        // Visibility is set in both branches here and below because a reused row may still carry
        // the state of another item.
        if (item.iconRes > 0) {
            holder.imageView.setImageResource(item.iconRes);
            holder.imageView.setVisibility(View.VISIBLE);
        } else {
            holder.imageView.setVisibility(View.GONE);
        }
        // A beginTime of 0 marks a row without a time range: only the sum is shown. Any other
        // value shows start time, end time and details, and hides the sum.
        if (item.beginTime == 0) {
            holder.detailsView.setVisibility(View.GONE);
            holder.startTimeView.setVisibility(View.GONE);
            holder.endTimeView.setVisibility(View.GONE);
            holder.sumView.setVisibility(View.VISIBLE);
            holder.sumView.setText(item.sumText);
        } else {
            holder.detailsView.setVisibility(View.VISIBLE);
            holder.startTimeView.setVisibility(View.VISIBLE);
            holder.endTimeView.setVisibility(View.VISIBLE);
            holder.sumView.setVisibility(View.GONE);
            // All-day items show two fixed strings in place of clock times.
            if (item.allDay) {
                holder.startTimeView.setText(host.getString(R.string.all_day_all));
                holder.endTimeView.setText(host.getString(R.string.all_day_day));
            } else {
                holder.startTimeView.setText(formatTime(item.beginTime));
                holder.endTimeView.setText(formatTime(item.endTime));
            }
            holder.detailsView.setText(item.detailsText);
        }

        // The listener is set again on each bind so a reused row acts for the item it now shows.
        convertView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                final CalendarItem item = items.get(position);
                if (item != null) {
                    // Money records come first: an item with purchaseId and typeName opens its
                    // detail fragment even if it also has an eventId.
                    if (item.purchaseId != null && item.typeName != null) {
                        // prepareForNavigation runs at once; the navigation itself is posted 500
                        // ms later on a Handler bound to the current thread's looper and is
                        // skipped if the main activity is null or stopped by then.
                        host.prepareForNavigation();
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (host.getMainActivity() != null
                                        && !host.getMainActivity().isStopped()) {
                                    openItemDetail(item);
                                }
                            }
                        }, 500);
                    } else if (item.eventId > 0) {
                        host.prepareForNavigation();
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (host.getMainActivity() != null
                                        && !host.getMainActivity().isStopped()) {
                                    openCalendarEvent(item.eventId, item.beginTime, item.endTime);
                                }
                            }
                        }, 500);
                    }
                }
                // Returns true in every case, so the long press counts as handled even when
                // nothing is opened.
                return true;
            }
        });

        return convertView;
    }
}
