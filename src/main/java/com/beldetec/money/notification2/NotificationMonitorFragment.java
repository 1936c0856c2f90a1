/*
 * Lists the rows of table T38, opens NotificationEditFragment for a row, and controls the
 * notification service through the options menu. Boolean preferences I45, I43 and I42 are toggled
 * from the menu; each keeps the same default wherever it is read, and I42 also starts or stops
 * NotificationService. toggleListStyle shows whether that service is running and which apps I44
 * names. It runs on resume, on visibility changes, after the app filter dialog's OK, and 999 ms
 * after the service is toggled.
 */
package com.beldetec.money.notification2;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.beldetec.money.BaseActivity;
import com.beldetec.money.R;
import com.beldetec.money.selection.CatalogListFragment;
import com.beldetec.money.notification.NotificationService;
import com.beldetec.money.util.AppUtils;

public class NotificationMonitorFragment extends CatalogListFragment implements View.OnClickListener {

    /**
     * Sets an empty arguments bundle so getArguments() is non-null when a fragment is created with
     * this constructor.
     */
    public NotificationMonitorFragment() {
        setArguments(new Bundle());
    }

    /**
     * Needs a live view; the delayed call below checks getView() before calling it.
     */
    public void toggleListStyle() {
        TextView statusView = (TextView) getView().findViewById(R.id.monitoring_status);
        // The status line reflects whether NotificationService is running right now, not the I42
        // preference.
        if (AppUtils.isServiceRunning(getMainActivity(), NotificationService.class)) {
            statusView.setText(getString(R.string.status_monitoring));
            statusView.setTextColor(AppUtils.getAppColor(R.color.income));
        } else {
            statusView.setText(getString(R.string.status_not_monitoring));
            statusView.setTextColor(AppUtils.getAppColor(R.color.expense));
        }

        TextView monitoringAppView = (TextView) getView().findViewById(R.id.monitoring_app);
        final String savedApplist = BaseActivity.getDefaultPrefs().getString("I44", "");
        if ("".equals(savedApplist)) {
            monitoringAppView.setText(getString(R.string.no_app_to_monitor));
            monitoringAppView.setTextColor(AppUtils.getAppColor(R.color.expense));
        } else {
            String appsText = "";
            String[] splitList = savedApplist.split(";:;'");
            for (String app : splitList) {
                // Shows only the label half of each entry, one per line. For example,
                // "a;-;'A;:;'b;-;'B;:;'" displays "A\nB\n". Each entry must contain the ";-;'"
                // separator, or index 1 is out of bounds.
                appsText += app.split(";-;'")[1];
                appsText += "\n";
            }
            monitoringAppView.setText(appsText);
            monitoringAppView.setTextColor(AppUtils.getAppColor(R.color.balance));
        }
    }

    public void openListenerSettings() {
        // Opens the system screen where the user grants notification-listener access.
        Intent intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
        startActivity(intent);
    }

    @Override
    public String describeTitle(Context context, Cursor c) {
        return c.getString(c.getColumnIndex("L23"));
    }

    @Override
    public String buildQuery(String where, String orderBy) {
        StringBuilder summarySql = new StringBuilder("SELECT x.*, ");
        // A NULL column named M9, so rows from this table offer the same M9 column as the other
        // catalog list queries.
        summarySql.append(" NULL AS ").append("M9");
        summarySql.append(" FROM ").append(getTableName()).append(" x ");
        // A null where leaves out the WHERE clause, so every row is returned.
        if (where != null) {
            summarySql.append(" WHERE ").append(where);
        }
        // orderBy is not used. Rows always sort by C96, then C8, and only C96 follows isGuideEnabled:
        // descending gives "ORDER BY x.C96 DESC, C8", with C8 ascending.
        summarySql.append(" ORDER BY x.").append("C96");
        summarySql.append(isGuideEnabled() ? ", " : " DESC, ").append("C8");
        return summarySql.toString();
    }

    /**
     * The title names the action the next tap performs: when saving is on, it offers to turn it
     * off. setParseMenuTitle and setActivateMenuTitle follow the same pattern.
     */
    public void setSaveMenuTitle(MenuItem item, boolean save) {
        if (save) {
            item.setTitle(getString(R.string.not_save_notifications));
        } else {
            item.setTitle(getString(R.string.save_notifications));
        }
    }

    public void setParseMenuTitle(MenuItem item, boolean parse) {
        if (parse) {
            item.setTitle(getString(R.string.not_parse_notifications));
        } else {
            item.setTitle(getString(R.string.parse_notifications));
        }
    }

    public void setActivateMenuTitle(MenuItem item, boolean activate) {
        if (activate) {
            item.setTitle(getString(R.string.deactivate_notification_monitor));
        } else {
            item.setTitle(getString(R.string.activate_notification_monitor));
        }
    }

    @Override
    public void onClick(View view) {

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // While the promo is active, the menu is not cleared or inflated here.
        if (getMainActivity().isPromoActive()) {
            return;
        }
        menu.clear();
        inflater.inflate(R.menu.notification_monitor, menu);
        // These defaults (I45 true, I43 true, I42 false) must match the ones in
        // onOptionsItemSelected, or a toggle would start from a different value than the one
        // shown.
        setParseMenuTitle(menu.findItem(R.id.parse_notifications), BaseActivity.getDefaultPrefs().getBoolean("I45", true));
        setSaveMenuTitle(menu.findItem(R.id.save_notifications), BaseActivity.getDefaultPrefs().getBoolean("I43", true));
        setActivateMenuTitle(menu.findItem(R.id.activate), BaseActivity.getDefaultPrefs().getBoolean("I42", false));
        final MenuItem trashMenu = menu.findItem(R.id.trash);
        if (trashMenu != null) {
            setTrashMenuTitle(trashMenu, controller.isShowRecycleBin());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setTableName("T38");
        View rootView = inflater.inflate(R.layout.fragment_notification_monitor_list, container, false);
        initList(rootView, NotificationEditFragment.class);
        // Any pending update is applied when the list view is first created.
        if (getMainActivity().isUpdatePending()) {
            getMainActivity().applyPendingUpdate();
        }
        return rootView;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        toggleListStyle();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        performHaptic((View) null);
        if (item.getItemId() == R.id.refresh) {
            refresh(getView(), true);
            return true;
        } else if (item.getItemId() == R.id.save_notifications) {
            // Flips the stored flag, then retitles the item from the new value. The parse item
            // below works the same way with I45.
            final boolean saveNotifications = BaseActivity.getDefaultPrefs().getBoolean("I43", true);
            final boolean enable = !saveNotifications;
            BaseActivity.getDefaultPrefs().edit().putBoolean("I43", enable).apply();
            setSaveMenuTitle(item, enable);
            return true;
        } else if (item.getItemId() == R.id.parse_notifications) {
            final boolean parseNotifications = BaseActivity.getDefaultPrefs().getBoolean("I45", true);
            final boolean enable = !parseNotifications;
            BaseActivity.getDefaultPrefs().edit().putBoolean("I45", enable).apply();
            setParseMenuTitle(item, enable);
            return true;
        } else if (item.getItemId() == R.id.activate) {
            final boolean isActive = BaseActivity.getDefaultPrefs().getBoolean("I42", false);
            final boolean enable = !isActive;
            // commit writes the flag synchronously before the service is started or stopped.
            BaseActivity.getDefaultPrefs().edit().putBoolean("I42", enable).commit();
            setActivateMenuTitle(item, enable);
            if (enable) {
                getMainActivity().startService(new Intent(getMainActivity(), NotificationService.class));
            } else {
                getMainActivity().stopService(new Intent(getMainActivity(), NotificationService.class));
            }
            // Rechecks the running status after 999 ms, once the start or stop request has had
            // time to take effect. The getView() check skips the refresh if the fragment's view is
            // gone by then.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getView() != null) {
                        toggleListStyle();
                    }
                }
            }, 999L);
            return true;
        } else if (item.getItemId() == R.id.application_filter) {
            // Passes this fragment so the dialog can call toggleListStyle after it saves a new app
            // list.
            AppFilterDialog.newInstance(this).show(getMainActivity().getSupportFragmentManager(), AppFilterDialog.class.getName());
            return true;
        } else if (item.getItemId() == R.id.add) {
            isTrashLearned();
            return true;
        } else if (item.getItemId() == R.id.permission_settings) {
            openListenerSettings();
            return true;
        } else if (item.getItemId() == R.id.trash) {
            onTrash();
            setTrashMenuTitle(item, controller.isShowRecycleBin());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the status here as well, since the listener-settings screen or the service may
        // have changed while the fragment was in the background.
        toggleListStyle();
    }

    @Override
    public String getAppName() {
        return getString(R.string.main_menu_notification_monitor);
    }

    @Override
    public int getPosition() {
        return R.string.main_menu_notification_monitor;
    }
}
