/*
 * Everything runs from onCreateDialog. It recovers the host, then fills the parallel id, name and
 * checked lists from the calendar provider and S13, and builds a multi-choice list over them.
 * Ticks change only the checked array. Save writes the ticked ids back to S13 and asks the host to
 * refresh, while Cancel leaves S13 unchanged.
 */
package com.beldetec.money.calendar;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.support.v4.util.ArraySet;
import android.support.v7.app.AlertDialog;

import com.beldetec.money.BaseActivity;
import com.beldetec.money.BaseDialogFragment;
import com.beldetec.money.R;
import com.beldetec.money.dashboard.DashboardFragment;
import com.beldetec.money.util.AppUtils;

import java.util.ArrayList;
import java.util.Set;

/**
 * Chooses the device calendars whose events the dashboard task cards and the calendar show. The
 * ids of the chosen calendars are kept in the string set S13. Without READ_CALENDAR no calendar
 * is listed.
 */
public class CalendarFilterDialog extends BaseDialogFragment {

    /**
     * Used for the haptic feedback and the refresh on Save; the field is null again after the
     * system recreates the fragment until onCreateDialog restores it.
     */
    private DashboardFragment host;
    private final ArrayList<String> calendarIds = new ArrayList<>();
    private final ArrayList<String> calendarNames = new ArrayList<>();
    /**
     * Index i refers to calendarIds.get(i) and calendarNames.get(i); it is rebuilt whenever the
     * calendars are loaded.
     */
    private boolean[] checked;

    /**
     * The host is kept in a plain field and as the target fragment; a dialog rebuilt by the system
     * restores it from the target, and shows nothing when neither is available.
     */
    public static CalendarFilterDialog newInstance(DashboardFragment host) {
        CalendarFilterDialog dialog = new CalendarFilterDialog();
        dialog.setArguments(new Bundle());
        dialog.host = host;
        dialog.setTargetFragment(host, 0);
        return dialog;
    }

    private void loadCalendars() {
        // An unset S13 gives an empty set, so every calendar starts unticked.
        Set<String> selected = BaseActivity.getDefaultPrefs().getStringSet("S13", new ArraySet<String>());
        // Without the permission both lists stay empty and the dialog shows no items.
        if (AppUtils.hasPermission(getActivity(), Manifest.permission.READ_CALENDAR)) {
            // Sorted by display name, so the list order is alphabetical by that name, not by id.
            Cursor cursor = getActivity().getContentResolver().query(CalendarContract.Calendars.CONTENT_URI,
                    new String[]{CalendarContract.Calendars._ID, CalendarContract.Calendars.CALENDAR_DISPLAY_NAME},
                    null, null, CalendarContract.Calendars.CALENDAR_DISPLAY_NAME);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    // Column indices follow the projection order: 0 is the id and 1 is the display
                    // name.
                    calendarIds.add(cursor.getString(0));
                    calendarNames.add(cursor.getString(1));
                }
                cursor.close();
            }
        }
        // Sized after the lists are filled, so it always has exactly one flag per listed calendar.
        checked = new boolean[calendarIds.size()];
        for (int i = 0; i < checked.length; i++) {
            checked[i] = selected.contains(calendarIds.get(i));
        }
    }

    private void saveSelection() {
        // A new set is built from the ticks alone, so ids in S13 for calendars not listed now are
        // dropped on Save.
        Set<String> selected = new ArraySet<>();
        for (int i = 0; i < checked.length; i++) {
            if (checked[i]) {
                selected.add(calendarIds.get(i));
            }
        }
        // commit writes the preferences before returning, so the refresh scheduled next reads the
        // new S13.
        BaseActivity.getDefaultPrefs().edit().putStringSet("S13", selected).commit();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // After the system recreates the dialog, the plain field is empty and the host comes back
        // from the target fragment.
        if (host == null && getTargetFragment() instanceof DashboardFragment) {
            host = (DashboardFragment) getTargetFragment();
        }
        if (host == null) {
            // With no host, the base dialog is returned without the calendar list, and S13 is
            // never touched.
            return super.onCreateDialog(savedInstanceState);
        }
        loadCalendars();
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.dash_card_calendar_filter))
                .setMultiChoiceItems(calendarNames.toArray(new String[0]), checked,
                        new DialogInterface.OnMultiChoiceClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                                // Only the array changes here; nothing is saved until Save is
                                // pressed.
                                checked[which] = isChecked;
                            }
                        })
                .setNegativeButton(getString(R.string.cancel_btn), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel discards all ticks made since the dialog opened.
                        host.performHaptic(((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE));
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(getString(R.string.save_btn), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        host.performHaptic(((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE));
                        saveSelection();
                        // The cards read S13 when they load, so the dashboard is refreshed.
                        host.scheduleRefresh();
                    }
                })
                .create();
        setupDialog(dialog);
        return dialog;
    }
}
