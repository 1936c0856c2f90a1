/*
 * Lists the rows of table T26 as devices and offers menu actions that create, join, change, detach
 * or delete the family account. onCreateView must run first, because it sets the table name and
 * builds dateFormat, which buildQuery and getItemText rely on when the inherited list code fills
 * rows. The menu reads the stored family email under I50 to decide whether to offer the create
 * action. Detaching removes I50 to I54, so the menu and the stored account stay in step through
 * the default preferences. Each of the other account actions just opens its own dialog fragment.
 */
package com.beldetec.money.family;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.beldetec.money.BaseActivity;
import com.beldetec.money.R;
import com.beldetec.money.roster.RecordListFragment;
import com.beldetec.money.util.AppUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DeviceListFragment extends RecordListFragment implements View.OnClickListener {
    /**
     * Built in onCreateView from the S12 preference; getItemText calls it, so rows must not be
     * rendered before the view is created.
     */
    private SimpleDateFormat dateFormat;

    public DeviceListFragment() {
        // Gives the fragment an empty arguments bundle from the start, so getArguments() returns a
        // bundle rather than null.
        setArguments(new Bundle());
    }

    @Override
    protected boolean supportsTrash() {
        return false;
    }

    @Override
    public String getItemText(Context context, Cursor data) {
        // A flag counts as set only when its column holds exactly 1; any other value hides that
        // label.
        boolean active = data.getInt(data.getColumnIndex("L27")) == 1;
        boolean master = data.getInt(data.getColumnIndex("L37")) == 1;
        // L34 is read as a millisecond timestamp; 0 or a negative value drops the last-sync part.
        long lastSync = data.getLong(data.getColumnIndex("L34"));
        // Joins up to three labelled parts, each ending in ". ", skipping those that don't apply;
        // for example L27 = 1, L37 = 0 and L34 = 0 give only the active label followed by ". ",
        // and with all three off the text is empty.
        return (active ? getString(R.string.active) + ". " : "") + (master ? getString(R.string.master_device) + ". " : "") + (lastSync > 0 ? getString(R.string.last_sync_lbl) + " " + dateFormat.format(new Date(lastSync)) + ". " : "");
    }


    @Override
    public String buildQuery(String searchText, String categoryId) {
        StringBuilder sb = new StringBuilder();

        sb.append("SELECT x.* ");

        sb.append(" FROM ");
        sb.append(getTableName());
        sb.append(" x ");

        // searchText is inserted verbatim as the WHERE condition, so it must be a complete SQL
        // expression; null lists every row of the table.
        if (searchText != null) {
            sb.append(" WHERE ");
            sb.append(searchText);
        }

        sb.append(" ORDER BY ");
        // Rows come back in id order, not by sync date or status.
        sb.append("id");

        return sb.toString();
    }

    @Override
    public int getIdColumn(Cursor data) {
        // Returns the device icon drawable resource whatever the cursor holds, so every row gets
        // the same value.
        return R.drawable.roster_device_icon;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The table name must be set before setupList, since the list is filled through
        // buildQuery, which reads getTableName.
        setTableName("T26");

        View view = inflater.inflate(R.layout.fragment_roster_list, container, false);

        // Falls back to the pattern dd/MM/yyyy HH:mm when S12 is not set; the pattern is applied
        // with the app's current locale.
        String dateFormatPreference = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("S12", "dd/MM/yyyy HH:mm");
        dateFormat = new SimpleDateFormat(dateFormatPreference, AppUtils.getCurrentLocale());

        setupList(view, RosterDeviceItemFragment.class);
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // While a promotion is active the menu is left exactly as it is, without clearing or
        // inflating device_list.
        if (getMainActivity().isPromoActive()) {
            return;
        }
        // Clearing first drops items already in the menu, so only the device_list items show.
        menu.clear();
        inflater.inflate(R.menu.device_list, menu);

        String familyEmail = BaseActivity.getDefaultPrefs().getString("I50", "");

        // A stored family email means this device already uses an account, so the create item is
        // hidden; after detaching, I50 is gone and the item shows again once the menu is built
        // anew.
        if (!"".equals(familyEmail)) {
            menu.findItem(R.id.create_family_account).setVisible(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Haptic feedback is given for every menu selection, whether or not it is handled below.
        performHaptic((View) null);

        if (item.getItemId() == R.id.refresh) {
            refreshList(getView(), true);
            return true;
        }

        if (item.getItemId() == R.id.create_family_account) {
            showCreateFamilyAccount();
            return true;
        }
        if (item.getItemId() == R.id.use_family_account) {
            showUseFamilyAccount();
            return true;
        }

        if (item.getItemId() == R.id.change_family_password) {
            showChangeFamilyPassword();
            return true;
        }
        if (item.getItemId() == R.id.detach_family_account) {
            confirmDetachFamilyAccount();
            return true;
        }
        if (item.getItemId() == R.id.delete_family_account) {
            showDeleteFamilyAccount();
            return true;
        }
        if (item.getItemId() == R.id.trash) {
            reloadAll();
            // Runs after reloadAll so the title reflects the adapter's recycle-bin state after the
            // reload.
            setTrashMenuTitle(item, adapter.isRecycleBinShown());
            return true;
        }

        // Items not matched above fall through to the inherited handling.
        return super.onOptionsItemSelected(item);
    }

    private void confirmDetachFamilyAccount() {
        new AlertDialog.Builder(getActivity())
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle("  " + getString(R.string.confirm_msg))
                .setMessage(R.string.would_you_like_to_proceed)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Removes the family email, the password and three other family keys in
                        // one edit; apply changes the in-memory preferences at once and writes
                        // them to disk asynchronously.
                        BaseActivity.getDefaultPrefs().edit().remove("I50")
                                .remove("I51").remove("I52")
                                .remove("I53").remove("I54").apply();

                        dialog.dismiss();
                    }
                })

                .setNegativeButton(R.string.no, null).show();
    }

    private void showCreateFamilyAccount() {

        // Each dialog is shown through the activity's support fragment manager, tagged with its
        // class name.
        CreateFamilyAccountDialog.newInstance().show(getMainActivity().getSupportFragmentManager(), CreateFamilyAccountDialog.class.getName());
    }

    private void showUseFamilyAccount() {

        UseFamilyAccountDialog.newInstance().show(getMainActivity().getSupportFragmentManager(), UseFamilyAccountDialog.class.getName());
    }

    private void showDeleteFamilyAccount() {

        DeleteFamilyAccountDialog.newInstance().show(getMainActivity().getSupportFragmentManager(), DeleteFamilyAccountDialog.class.getName());
    }

    private void showChangeFamilyPassword() {

        FamilyPasswordDialog.newInstance().show(getMainActivity().getSupportFragmentManager(), FamilyPasswordDialog.class.getName());
    }

    @Override
    public void onClick(View view) {
    }

    @Override
    public String getAppName() {
        return getString(R.string.main_menu_device);
    }

    @Override
    public int getPosition() {
        // Returns the same resource id used for the title, as this screen's position value.
        return R.string.main_menu_device;
    }
}
