/*
 * Builds the notification list inside NotificationDialog and keeps it in step with the stored
 * notifications. The constructor wires a vertical RecyclerView to a NotificationAdapter that
 * shares this class's items list. It attaches an ItemTouchHelper built from an ItemTouchCallback
 * over that adapter, then loads rows and sets up pull-to-refresh. loadItems reads every row of
 * table T28 into items and flips a ViewSwitcher between its empty and non-empty states, and
 * refreshAdapter must follow it for the RecyclerView to see the change. A tap passed to
 * handleItemClick runs the action for the item's code, then deletes the notification, updates the
 * badge and closes the dialog.
 */
package com.beldetec.money.dashboard;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.widget.ViewSwitcher;

import com.beldetec.money.HandyApplication;
import com.beldetec.money.MainActivity;
import com.beldetec.money.R;
import com.beldetec.money.migration.CrashHandler;
import com.beldetec.money.migration.FaqFragment;
import com.beldetec.money.util.AppUtils;
import com.beldetec.money.widget.recycler.DragStartListener;
import com.beldetec.money.widget.recycler.ItemTouchCallback;

import java.util.ArrayList;

public class NotificationPanel implements DragStartListener {
    public final NotificationDialog fragment;
    private final NotificationAdapter adapter;
    private final RecyclerView recyclerView;
    public final ItemTouchHelper itemTouchHelper;

    /**
     * Filled only by loadItems. It is shared by reference with the adapter, which removes and
     * reorders entries in place.
     */
    private final ArrayList<NotificationItem> items = new ArrayList<>();

    public NotificationPanel(View view, NotificationDialog fragment) {
        this.fragment = fragment;
        this.recyclerView = (RecyclerView) view.findViewById(R.id.item_list);

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(fragment.getActivity());
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        this.recyclerView.setLayoutManager(mLayoutManager);
        // loadItems reads fragment.contentView, so the dialog must set contentView before
        // constructing this panel. refreshAdapter then tells the new adapter about the loaded
        // rows.
        this.adapter = new NotificationAdapter(items, (DragStartListener)this, NotificationPanel.this);
        this.recyclerView.setAdapter(adapter);
        ItemTouchCallback callback = new ItemTouchCallback(adapter);
        this.itemTouchHelper = new ItemTouchHelper(callback);
        this.itemTouchHelper.attachToRecyclerView(recyclerView);

        loadItems();
        refreshAdapter();

        final SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        // Four colors cycle in the refresh spinner: the theme's tint color and accent color, then
        // orange and red.
        refreshLayout.setColorSchemeResources(AppUtils.getThemeAttrResourceId(fragment.getActivity(), R.attr.handyImageTintColor),
                AppUtils.getAccentColorResId(fragment.getActivity()),
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
        // The database query runs synchronously inside the listener, so the spinner stops only
        // after the reload and the adapter notification finish.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadItems();

                refreshAdapter();

                refreshLayout.setRefreshing(false);
            }
        });
    }

    public static String getEncodedConstant() {
        return "3550406130255413119301706035504031310536572686979205a61737461766e79793020170d313530";
    }

    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        this.itemTouchHelper.startDrag(viewHolder);
    }

    public void onItemClickIgnored(View view, NotificationHolder holder) {

    }

    /**
     * Acts only when itemId is positive; any other tap is ignored entirely. Codes with no branch,
     * such as AUTOBACKUP or AUTOUPDATE_RATES, run no action but are still deleted, and the dialog
     * still closes. RATE_APP and APP_UPDATE both call openMarketPage.
     */
    public void handleItemClick(View view, NotificationHolder holder) {
        if (holder.itemId > 0) {
            fragment.performHaptic(view);

            if (NotificationAction.PERMISSION.getValue().equals(holder.tag)) {
                ((MainActivity)fragment.getActivity()).requestPermission(holder.label);
            } else if (NotificationAction.START_PERMISSION_ACTIVITY.getValue().equals(holder.tag)) {
                // As in the adapter's menu, the label serves as the Intent action.
                fragment.getActivity().startActivity(new Intent(holder.label));
            } else if (NotificationAction.isDocumentType(holder.tag)) {
                adapter.openDocumentEditor(holder);
            } else if (NotificationAction.FAQ.getValue().equals(holder.tag)) {
                ((MainActivity)fragment.getActivity()).createFragment(FaqFragment.class, true);

            } else if (NotificationAction.RATE_APP.getValue().equals(holder.tag)) {
                ((MainActivity)fragment.getActivity()).openMarketPage();
            } else if (NotificationAction.APP_UPDATE.getValue().equals(holder.tag)) {
                ((MainActivity)fragment.getActivity()).openMarketPage();
            } else if (NotificationAction.ERROR.getValue().equals(holder.tag)) {
                sendErrorReport(holder);
            }
            ((MainActivity)fragment.getActivity()).deleteNotification(holder.itemId);
            ((MainActivity)fragment.getActivity()).updateNotificationBadge();
            fragment.dismiss();
        }
    }

    public void sendErrorReport(NotificationHolder holder) {
        // Requires the Application object to be a HandyApplication. The holder's label is the text
        // passed to the crash reporter.
        CrashHandler.sendCrashReport((HandyApplication)fragment.getActivity().getApplication(), holder.label);
    }

    public void loadItems() {
        // Clearing first keeps a reload from duplicating rows. The adapter is not notified here,
        // so callers follow this with refreshAdapter.
        items.clear();

        SQLiteDatabase db = HandyApplication.getDatabase().getReadableDatabase();

        // Reads every row with no ORDER BY, so the list order is whatever SQLite returns. The
        // query runs on the calling thread.
        Cursor cursor = db.rawQuery("SELECT * FROM T28", new String[] {});
        if (cursor != null) {
            try {
                if (cursor.getCount() > 0) {
                    while (cursor.moveToNext()) {
                        // Column indexes are looked up by name for every row. getColumnIndex
                        // returns -1 for a name that is absent.
                        long id = cursor.getLong(cursor.getColumnIndex("id"));
                        long updatedOn = cursor.getLong(cursor.getColumnIndex("C25"));
                        String title = cursor.getString(cursor.getColumnIndex("C8"));
                        String details = cursor.getString(cursor.getColumnIndex("L23"));
                        String subject = cursor.getString(cursor.getColumnIndex("L76"));
                        String textConstant = cursor.getString(cursor.getColumnIndex("L20"));
                        String sortKey = cursor.getString(cursor.getColumnIndex("L8"));
                        long activityId = cursor.getLong(cursor.getColumnIndex("L7"));

                        // Maps the action code to an icon. All fifteen NotificationAction codes
                        // have a branch, and the two permission codes share one icon. A null or
                        // unknown code keeps the unknown-document icon.
                        int kind = R.drawable.doc_indicator_unknown;
                        if (NotificationAction.PERMISSION.getValue().equals(textConstant) || NotificationAction.START_PERMISSION_ACTIVITY.getValue().equals(textConstant)) {
                            kind = R.drawable.notification_permission;

                        } else if (NotificationAction.AUTOUPDATE_RATES.getValue().equals(textConstant)) {
                            kind = R.drawable.notification_update_rates;

                        } else if (NotificationAction.AUTOBACKUP.getValue().equals(textConstant)) {
                            kind = R.drawable.notification_backup;

                        } else if (NotificationAction.NEW_EXPENSE_DOCUMENT.getValue().equals(textConstant)) {
                            kind = R.drawable.doc_indicator_minus;

                        } else if (NotificationAction.NEW_INCOME_DOCUMENT.getValue().equals(textConstant)) {
                            kind = R.drawable.doc_indicator_plus;

                        }  else if (NotificationAction.NEW_PURCHASE_DOCUMENT.getValue().equals(textConstant)) {
                            kind = R.drawable.doc_indicator_purchase;

                        }  else if (NotificationAction.NEW_TRANSFER_DOCUMENT.getValue().equals(textConstant)) {
                            kind = R.drawable.doc_indicator_transfer;

                        }  else if (NotificationAction.NEW_EXCHANGE_DOCUMENT.getValue().equals(textConstant)) {
                            kind = R.drawable.doc_indicator_exchange;

                        }  else if (NotificationAction.NEW_DEAL_INCOME_DOCUMENT.getValue().equals(textConstant)) {
                            kind = R.drawable.doc_indicator_deal_income;

                        }  else if (NotificationAction.NEW_DEAL_EXPENSE_DOCUMENT.getValue().equals(textConstant)) {
                            kind = R.drawable.doc_indicator_deal_expense;

                        } else if (NotificationAction.FAQ.getValue().equals(textConstant)) {
                            kind = R.drawable.notification_faq;

                        } else if (NotificationAction.RATE_APP.getValue().equals(textConstant)) {
                            kind = R.drawable.notification_rate;

                        } else if (NotificationAction.APP_UPDATE.getValue().equals(textConstant)) {
                            kind = R.drawable.notification_app_update;

                        } else if (NotificationAction.ERROR.getValue().equals(textConstant)) {
                            kind = R.drawable.notification_send;
                        }

                        // kind holds a drawable resource id, which bindItem later passes to
                        // setImageResource.
                        items.add(new NotificationItem(id, kind, title, details, subject, textConstant, sortKey, activityId, updatedOn));
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        // ViewSwitcher's showNext and showPrevious wrap around, so the displayed child is checked
        // first. Child 1 is shown for an empty list and child 0 otherwise, and repeated loads
        // never flip it back.
        if (items.size() == 0) {
            ViewSwitcher switcher = (ViewSwitcher)fragment.contentView.findViewById(R.id.switcher);
            if (switcher.getDisplayedChild() == 0) {
                switcher.showNext();
            }
        } else {
            ViewSwitcher switcher = (ViewSwitcher)fragment.contentView.findViewById(R.id.switcher);
            if (switcher.getDisplayedChild() == 1) {
                switcher.showPrevious();
            }
        }
    }

    public void refreshAdapter() {
        // Rebinds every row. loadItems tracks no individual changes, so a full refresh is needed
        // after it.
        adapter.notifyDataSetChanged();
    }
}
