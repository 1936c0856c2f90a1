/*
 * Shows a multi-choice dialog of installed apps so the user can pick which ones the notification
 * monitor covers. The current choice is read from preference I44, a string of entries, each
 * holding a package name and a label. Apps are sorted by label; system apps are dropped except for
 * two named packages. Checked positions are tracked in selectedIndexes, and OK rewrites I44 from
 * them, then asks the owning NotificationMonitorFragment to refresh its status text.
 */
package com.beldetec.money.notification2;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialog;
import android.view.View;

import com.beldetec.money.BaseActivity;
import com.beldetec.money.BaseDialogFragment;
import com.beldetec.money.MainActivity;
import com.beldetec.money.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AppFilterDialog extends BaseDialogFragment {

    /**
     * Positions into the dialog's item list, which are also positions into packageInfos inside
     * buildDialog. It starts with the apps found in I44 and changes as the user ticks items.
     */
    private Set<Integer> selectedIndexes = new HashSet<>();
    /**
     * Only newInstance sets this field, so a dialog created another way has no monitor to notify.
     */
    private NotificationMonitorFragment monitor;

    /**
     * The empty arguments bundle gives the fragment a non-null getArguments().
     */
    public static AppFilterDialog newInstance(NotificationMonitorFragment monitor) {
        AppFilterDialog dialog = new AppFilterDialog();
        dialog.monitor = monitor;
        dialog.setArguments(new Bundle());
        return dialog;
    }

    public void performHaptic(View view) {
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).hapticFeedback(view);
        }
    }

    public AppCompatDialog buildDialog(Bundle savedInstanceState) {

        // Saved entries are "package;-;'label" pairs joined by ";:;'".
        final Map<String, String> selectedApps = new HashMap<>();
        final String savedApplist = BaseActivity.getDefaultPrefs().getString("I44", "");
        if (!"".equals(savedApplist)) {
            // String.split drops trailing empty strings, so the separator left after the last
            // entry does no harm. For example, "a;-;'A;:;'b;-;'B;:;'" gives "a;-;'A" and "b;-;'B",
            // and then the map entries a to A and b to B.
            String[] splitList = savedApplist.split(";:;'");
            for (String app : splitList) {
                String[] pair = app.split(";-;'");
                selectedApps.put(pair[0], pair[1]);
            }
        }

        List<PackageInfo> packages = getActivity().getPackageManager().getInstalledPackages(0);
        // Sort by application name.
        Collections.sort(packages, new Comparator() {
            @Override
            public int compare(Object p1, Object p2) {
                return compareLabels((PackageInfo) p1, (PackageInfo) p2);
            }

            private int compareLabels(PackageInfo p1, PackageInfo p2) {
                return p1.applicationInfo.loadLabel(getActivity().getPackageManager()).toString()
                        .compareTo(p2.applicationInfo.loadLabel(getActivity().getPackageManager()).toString());
            }
        });

        final List<PackageInfo> packageInfos = new ArrayList<>();
        List<String> applictionLabels = new ArrayList<>();
        List<Boolean> activeStates = new ArrayList<>();

        for (int i = 0; i < packages.size(); i++) {
            PackageInfo packageInfo = packages.get(i);
            // An app counts as a user app when FLAG_SYSTEM is clear. System apps are skipped
            // unless their package name is one of the two listed below.
            boolean isUserApp = (packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0;
            if (!isUserApp
                    && !"com.google.android.apps.walletnfcrel".equals(packageInfo.packageName)
                    && !"com.google.android.gms".equals(packageInfo.packageName)) {
                continue;
            }
            applictionLabels.add(packageInfo.applicationInfo.loadLabel(getActivity().getPackageManager()).toString());
            packageInfos.add(packageInfo);
            // The three lists grow together, so index i of each refers to the same app. The
            // dialog's positions rely on that alignment.
            activeStates.add(selectedApps.containsKey(packageInfo.packageName));
        }

        String[] appTitles = applictionLabels.toArray(new String[applictionLabels.size()]);
        // Copies the saved states into the boolean array the dialog needs and seeds
        // selectedIndexes with the same positions, so an app that was saved starts checked and
        // stays selected if OK is pressed untouched.
        boolean[] checkedStates = new boolean[applictionLabels.size()];
        int c = 0;
        for (boolean active : activeStates) {
            checkedStates[c] = active;
            if (active) {
                selectedIndexes.add(c);
            }
            c++;
        }

        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setCustomTitle(createTitleView(getString(R.string.filter), false, false))
                .setMultiChoiceItems(appTitles, checkedStates, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        // which is the item's position in appTitles, which lines up with
                        // packageInfos.
                        if (isChecked) {
                            selectedIndexes.add(which);
                        } else if (selectedIndexes.contains(which)) {
                            selectedIndexes.remove(which);
                        }
                    }
                }).setNegativeButton(getString(R.string.cancel_btn), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        performHaptic(((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE));
                        dialog.dismiss();
                    }
                }).setPositiveButton(getString(R.string.ok_btn), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        performHaptic(((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE));
                        StringBuilder builder = new StringBuilder();
                        // Rebuilds the whole I44 string from the checked positions, each entry
                        // ending with ";:;'". If nothing is checked, the string is empty, which
                        // NotificationMonitorFragment shows as no app to monitor. HashSet
                        // iteration gives no fixed order, so entries need not follow the displayed
                        // order.
                        for (int index : selectedIndexes) {
                            PackageInfo packageInfo = packageInfos.get(index);
                            builder.append(packageInfo.applicationInfo.packageName).append(";-;'");
                            builder.append(packageInfo.applicationInfo.loadLabel(getActivity().getPackageManager()).toString()).append(";:;'");
                        }
                        // The preference is written before the monitor refreshes, so
                        // toggleListStyle reads the new list.
                        BaseActivity.getDefaultPrefs().edit().putString("I44", builder.toString()).commit();
                        if (monitor != null) {
                            monitor.toggleListStyle();
                        }
                    }
                }).create();
        setupDialog(dialog);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return buildDialog(savedInstanceState);
    }
}
