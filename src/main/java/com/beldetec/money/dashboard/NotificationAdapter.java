/*
 * Binds each NotificationItem to a list row and turns row actions into app behavior. The items
 * list is the same ArrayList that NotificationPanel fills. The panel reloads it, while this class
 * removes and reorders its entries in place and reports each change to the RecyclerView. Each
 * row's overflow menu is built from the item's note action code, and its choices open editors, the
 * market page, the FAQ or the permission flow, or delete the notification through MainActivity.
 * Touching the icon starts a drag through the DragStartListener, and a swipe-dismiss deletes the
 * row and closes the dialog once the list is empty.
 */
package com.beldetec.money.dashboard;

import android.content.Intent;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;

import com.beldetec.money.BaseActivity;
import com.beldetec.money.MainActivity;
import com.beldetec.money.R;
import com.beldetec.money.transaction.TransactionKind;
import com.beldetec.money.deal.DealFragment;
import com.beldetec.money.document.exchange.ExchangeFragment;
import com.beldetec.money.document.list.TransactionFragment;
import com.beldetec.money.purchase.PurchaseFragment;
import com.beldetec.money.transfer.TransferFragment;
import com.beldetec.money.migration.FaqFragment;
import com.beldetec.money.util.AppUtils;
import com.beldetec.money.util.MoneyRecord;
import com.beldetec.money.widget.recycler.DragStartListener;
import com.beldetec.money.widget.recycler.ItemTouchAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;

public class NotificationAdapter extends RecyclerView.Adapter implements ItemTouchAdapter {

    /**
     * Gives access to the dialog fragment and its MainActivity. Every menu action, the editor
     * launch and swipe removal go through it, so the host must be a MainActivity or the casts
     * throw ClassCastException.
     */
    private final NotificationPanel panel;
    private final DragStartListener dragStarter;
    /**
     * Shared by reference with NotificationPanel, which clears and refills it in loadItems.
     * Replacing it with a copy would let the two lists drift apart.
     */
    private final ArrayList<NotificationItem> items;
    /**
     * Formats only hour and minute in 24-hour form, so an end time of 2:05 PM shows as 14:05 with
     * no date.
     */
    private final SimpleDateFormat dateFormat;

    public NotificationAdapter(ArrayList<NotificationItem> items, DragStartListener dragStarter, NotificationPanel panel) {
        this.dragStarter = dragStarter;
        this.panel = panel;
        this.items = items;
        this.dateFormat = new SimpleDateFormat("HH:mm", AppUtils.getCurrentLocale());
    }

    public NotificationItem getItem(int position) {
        return items.get(position);
    }

    /**
     * Inflates with attachToRoot false because RecyclerView attaches the row itself. Each holder
     * is given the panel.
     */
    public NotificationHolder createHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.notification_list_item, parent, false);

        return new NotificationHolder(itemView, panel);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    /**
     * Builds a MoneyRecord whose id is the holder's sortKey, then picks the editor by matching
     * holder.key against TransactionKind codes. For example, the EXCHANGE code opens
     * ExchangeFragment. A key that matches none of the four codes, null included, falls back to
     * TransactionFragment.
     */
    public void openDocumentEditor(NotificationHolder holder) {
        MoneyRecord data = new MoneyRecord();
        data.id = holder.sortKey;

        if (TransactionKind.EXCHANGE.getCode().equals(holder.key)) {
            ((MainActivity)panel.fragment.getActivity()).replaceFragmentWithListener(ExchangeFragment.class, true, data);

        } else if (TransactionKind.TRANSFER.getCode().equals(holder.key)) {
            ((MainActivity)panel.fragment.getActivity()).replaceFragmentWithListener(TransferFragment.class, true, data);

        } else if (TransactionKind.DEAL.getCode().equals(holder.key)) {
            ((MainActivity)panel.fragment.getActivity()).replaceFragmentWithListener(DealFragment.class, true, data);

        } else if (TransactionKind.PURCHASE.getCode().equals(holder.key)) {
            ((MainActivity)panel.fragment.getActivity()).replaceFragmentWithListener(PurchaseFragment.class, true, data);

        } else {
            ((MainActivity)panel.fragment.getActivity()).replaceFragmentWithListener(TransactionFragment.class, true, data);
        }
    }

    /**
     * Copies the item's fields into the holder, because NotificationPanel.handleItemClick and the
     * menu below read label, itemId, sortKey, key and tag from the holder rather than from the
     * item. They must be set here before any tap arrives.
     */
    public void bindItem(final NotificationHolder holder, final int position) {
        final NotificationItem item = getItem(position);

        holder.titleView.setText(item.title);
        holder.label = item.summary;
        holder.detailsView.setText(item.subtitle);
        holder.iconView.setImageResource(item.kind);
        holder.timeView.setText(dateFormat.format(item.endTime));

        holder.itemId = item.id;
        holder.sortKey = item.startTime;
        holder.key = item.timestamp;
        holder.tag = item.note;

        // Dragging starts only on finger-down on the icon. Returning false leaves the event for
        // further touch handling.
        holder.iconView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (android.support.v4.view.MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_DOWN) {
                    dragStarter.onStartDrag(holder);
                }
                return false;
            }
        });

        holder.menuView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity)panel.fragment.getActivity()).hapticFeedback(view);

                // Menu entries depend on the note's action code. AUTOBACKUP, AUTOUPDATE_RATES and
                // codes outside the enum get no extra entry, which leaves only Remove.
                final PopupMenu popup = new PopupMenu(panel.fragment.getActivity(), holder.menuView);
                // The grant and start-activity entries share one label string but have separate
                // ids, so the click handler can tell the two flows apart.
                if (NotificationAction.PERMISSION.getValue().equals(item.note)) {
                    popup.getMenu().add(0, R.id.popup_grant_permission, 0, panel.fragment.getString(R.string.popup_grant_permission));
                    popup.getMenu().add(0, R.id.popup_not_disturb, 0, panel.fragment.getString(R.string.popup_not_disturn));

                } else if (NotificationAction.START_PERMISSION_ACTIVITY.getValue().equals(item.note)) {
                    popup.getMenu().add(0, R.id.popup_start_permission_activity, 0, panel.fragment.getString(R.string.popup_grant_permission));
                    popup.getMenu().add(0, R.id.popup_not_disturb, 0, panel.fragment.getString(R.string.popup_not_disturn));

                } else if (NotificationAction.isDocumentType(item.note)) {
                    popup.getMenu().add(0, R.id.popup_edit, 0, panel.fragment.getString(R.string.popup_edit));

                } else if (NotificationAction.FAQ.getValue().equals(item.note)) {
                    popup.getMenu().add(0, R.id.popup_open_faq, 0, panel.fragment.getString(R.string.popup_open));

                } else if (NotificationAction.RATE_APP.getValue().equals(item.note)) {
                    popup.getMenu().add(0, R.id.popup_open_rate_app, 0, panel.fragment.getString(R.string.popup_open));
                    popup.getMenu().add(0, R.id.popup_done_rate_app, 0, panel.fragment.getString(R.string.popup_done));

                } else if (NotificationAction.APP_UPDATE.getValue().equals(item.note)) {
                    popup.getMenu().add(0, R.id.popup_open_update_app, 0, panel.fragment.getString(R.string.popup_open));
                } else if (NotificationAction.ERROR.getValue().equals(item.note)) {
                    popup.getMenu().add(0, R.id.popup_send_error, 0, panel.fragment.getString(R.string.popup_send_email));
                }
                // Remove is added last for every item, whatever its code.
                popup.getMenu().add(0, R.id.popup_delete, 0, panel.fragment.getString(R.string.popup_remove));

                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
                {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem)
                    {
                        final MainActivity activity = ((MainActivity)panel.fragment.getActivity());
                        activity.hapticFeedback(menuItem.getActionView());
                        // Every branch except not-disturb, delete and send-error defers its work.
                        // It posts a Runnable to a new Handler created inside runOnUiThread, so
                        // the work runs on the main thread 500 ms after the click.
                        if (menuItem.getItemId() == R.id.popup_grant_permission) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    new Handler().postDelayed(new Runnable() {

                                        @Override
                                        public void run() {
                                            activity.requestPermission(holder.label);
                                        }
                                    }, 500);
                                }
                            });

                        } else if (menuItem.getItemId() == R.id.popup_start_permission_activity) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    new Handler().postDelayed(new Runnable() {

                                        @Override
                                        public void run() {
                                            // holder.label is used as an Intent action string. If
                                            // no activity handles that action, startActivity
                                            // throws ActivityNotFoundException.
                                            activity.startActivity(new Intent(holder.label));
                                        }
                                    }, 500);
                                }
                            });

                        } else if (menuItem.getItemId() == R.id.popup_not_disturb) {
                            // Appends the label to a semicolon-separated preference string.
                            // Starting from an empty value, label L yields ";L" and a later label
                            // M yields ";L;M". Choosing this again for the same label adds a
                            // duplicate entry.
                            String old = BaseActivity.getDefaultPrefs().getString("I48", "");
                            old = old + ";";
                            old = old + holder.label;
                            BaseActivity.getDefaultPrefs().edit().putString("I48", old).apply();

                            // Deletes the stored notification first, then removes the row. indexOf
                            // on the captured item is used instead of the bound position, because
                            // drags and earlier removals can shift the row after binding.
                            activity.deleteNotification(holder.itemId);

                            int index = items.indexOf(item);
                            items.remove(index);
                            notifyItemRemoved(index);
                        } else if (menuItem.getItemId() == R.id.popup_edit) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    new Handler().postDelayed(new Runnable() {

                                        @Override
                                        public void run() {
                                            panel.fragment.dismiss();

                                            openDocumentEditor(holder);
                                        }
                                    }, 500);
                                }
                            });
                        } else if (menuItem.getItemId() == R.id.popup_open_update_app) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    new Handler().postDelayed(new Runnable() {

                                        @Override
                                        public void run() {
                                            panel.fragment.dismiss();

                                            activity.openMarketPage();
                                        }
                                    }, 500);
                                }
                            });
                        } else if (menuItem.getItemId() == R.id.popup_open_rate_app) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    new Handler().postDelayed(new Runnable() {

                                        @Override
                                        public void run() {
                                            panel.fragment.dismiss();

                                            activity.openMarketPage();
                                        }
                                    }, 500);
                                }
                            });
                        } else if (menuItem.getItemId() == R.id.popup_done_rate_app) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    new Handler().postDelayed(new Runnable() {

                                        @Override
                                        public void run() {
                                            panel.fragment.dismiss();

                                            // Sets the B34 preference flag and closes the dialog.
                                            // This branch does not delete the notification record.
                                            BaseActivity.getDefaultPrefs().edit().putBoolean("B34", true).apply();
                                        }
                                    }, 500);
                                }
                            });

                        }  else if (menuItem.getItemId() == R.id.popup_open_faq) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    new Handler().postDelayed(new Runnable() {

                                        @Override
                                        public void run() {
                                            panel.fragment.dismiss();

                                            activity.createFragment(FaqFragment.class, true);
                                        }
                                    }, 500);
                                }
                            });
                        } else if (menuItem.getItemId() == R.id.popup_delete) {

                            // Uses the same removal sequence as the not-disturb branch, without
                            // the preference write.
                            activity.deleteNotification(holder.itemId);

                            int index = items.indexOf(item);
                            items.remove(index);
                            notifyItemRemoved(index);
                            return true;
                        } else if (menuItem.getItemId() == R.id.popup_send_error) {

                            // This path sends the report but leaves the notification in the list.
                            panel.sendErrorReport(holder);
                        }
                        return true;
                    }
                });

                popup.show();
            }
        });
    }

    @Override
    public boolean canDrop(int i, int i1) {
        return false;
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        Collections.swap(items, fromPosition, toPosition);
        notifyItemMoved(fromPosition, toPosition);
        return true;
    }

    @Override
    public void onItemDismiss(int position) {
        NotificationItem item = items.get(position);
        items.remove(position);
        notifyItemRemoved(position);

        ((MainActivity)panel.fragment.getActivity()).deleteNotification(item.id);

        if (items.size() == 0) {
            ((MainActivity)panel.fragment.getActivity()).updateNotificationBadge();

            panel.fragment.dismiss();
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((NotificationHolder) holder, position);
    }      
}
