/*
 * Runs a maintenance screen whose buttons start bulk database and preference operations on the
 * app's SQLite tables. onCreateView inflates the layout, sends every button to onClick, builds the
 * shared progressDialog and fills a statistics text from row counts. Each destructive button first
 * opens a yes/no AlertDialog, and only its Yes button runs the operation. The import, migration,
 * search, export and group-processing buttons open other fragments directly. recalculateAll,
 * cleanAll, cleanOperations, shrinkCurrencyRates and fillCurrencyRates run on a new Thread and
 * close progressDialog in a finally block, so onCreateView must have created the dialog before any
 * of them starts.
 */
package com.beldetec.money.migration;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.FragmentManager;
import android.support.v4.util.LongSparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.beldetec.money.BaseActivity;
import com.beldetec.money.BaseFragment;
import com.beldetec.money.HandyApplication;
import com.beldetec.money.R;
import com.beldetec.money.dashboard.DashboardFragment;
import com.beldetec.money.transaction.DocumentFormFragment;
import com.beldetec.money.transaction.TransactionKind;
import com.beldetec.money.deal.DealFragment;
import com.beldetec.money.document.exchange.ExchangeFragment;
import com.beldetec.money.purchase.PurchaseFragment;
import com.beldetec.money.document.list.TransactionFragment;
import com.beldetec.money.transfer.TransferFragment;
import com.beldetec.money.util.AppUtils;
import com.beldetec.money.wizard.WizardGreetingFragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Currency;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Implements View.OnClickListener itself, so onCreateView can register this one instance on every
 * button and onClick tells them apart by view id.
 */
public class MaintenanceFragment extends BaseFragment implements View.OnClickListener {

    /**
     * The No button has a null listener, so pressing it only closes the dialog. The flags are
     * reset only from the Yes callback.
     */
    private void confirmShowStudy() {
        new AlertDialog.Builder(getMainActivity()).setIcon(android.R.drawable.ic_dialog_alert).setTitle("  " + getString(R.string.confirm_msg)).setMessage(R.string.really_show_study)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        resetStudyFlags();
                    }})
                .setNegativeButton(R.string.no, null).show();
    }

    /**
     * Sets the three boolean keys B86, B88 and B89 to false in the default preferences in one
     * edit. apply updates the in-memory values at once and writes to disk in the background.
     */
    private void resetStudyFlags() {

        BaseActivity.getDefaultPrefs().edit()
                .putBoolean("B86", false)
                .putBoolean("B88", false)
                .putBoolean("B89", false)
                .apply();

    }

    /**
     * Rewrites column C8 of each T4 row with a symbol from java.util.Currency for the code stored
     * in C2. A currency-to-locale map supplies the locale, so the symbol takes the form used where
     * that currency is native. The map is keyed by currency code, so a currency shared by several
     * locales keeps only the locale put last in the loop. For example, a row with id 5 whose C2
     * matches a known code gets that symbol in C8, and if K6 holds 5 the same symbol is copied to
     * K7.
     */
    private void renameCurrencies() {
        // The TreeMap compares currencies by getCurrencyCode, so two entries for the same code
        // collapse into one key.
        SortedMap<Currency, Locale> currencies = new TreeMap<Currency, Locale>(new Comparator<Currency>() {
            @Override
            public int compare(final Currency object1, final Currency object2) {
                return object1.getCurrencyCode().compareTo(object2.getCurrencyCode());
            }
        });
        for (final Locale locale : Locale.getAvailableLocales()) {
            // Currency.getInstance(Locale) throws for locales that have no country or no currency.
            // Such locales are skipped, and the stack trace is printed only on an emulator.
            try {
                final Currency currency = Currency.getInstance(locale);
                currencies.put(currency, locale);
            } catch (Exception iae) {
                if (HandyApplication.isEmulator())iae.printStackTrace();
            }//Continue
        }
        // Reads every column of every T4 row. The cursor is closed after the loop, and a null
        // cursor skips straight to the success message.
        Cursor cursor = HandyApplication.getDatabase().getReadableDatabase().query("T4", null, null, null, null, null, null);
        SharedPreferences prefs = getMainActivity().getAppPrefs();
        String c2;
        String c8;
        Currency currency;
        Long id;
        Locale locale;
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    c2 = cursor.getString(cursor.getColumnIndex("C2"));
                    id = cursor.getLong(cursor.getColumnIndex("id"));
                    // An exception on one row is swallowed so the remaining rows are still
                    // processed. For example, if C2 is not a valid ISO code, or the currency has
                    // no locale in the map, getSymbol receives a null locale and throws, and the
                    // row is left unchanged.
                    try {
                        currency = Currency.getInstance(c2);
                        locale = currencies.get(currency);
                        c8 = currency.getSymbol(locale);
                        // Rows are updated only when the symbol has text after trimming. A blank
                        // symbol leaves the old C8 value.
                        if((c8!=null &&  !"".equals(c8.trim()))){
                            SQLiteDatabase writableDatabase = HandyApplication.getDatabase().getWritableDatabase();
                            // Each row is updated in its own transaction, so rows written before a
                            // later failure stay committed.
                            writableDatabase.beginTransaction();
                            try {

                                String sql = "UPDATE " + "T4" + " SET " + "C8" + " =?" + " WHERE " + "id" + " = ? ";
                                SQLiteStatement stmt = writableDatabase.compileStatement(sql);
                                stmt.bindString(1, c8);
                                stmt.bindLong(2, id);
                                stmt.execute();

                                writableDatabase.setTransactionSuccessful();
                            } finally {
                                writableDatabase.endTransaction();
                            }

                            // Keeps three preference copies of the symbol in step with T4. When
                            // the stored id under K6, K8 or K10 equals this row's id, the new
                            // symbol goes into K7, K9 or K11. The default of 0 means an absent key
                            // matches only a row whose id is 0.
                            if(prefs.getLong("K6", 0) == id ) prefs.edit().putString("K7", c8).commit();
                            if(prefs.getLong("K8", 0) == id ) prefs.edit().putString("K9", c8).commit();
                            if(prefs.getLong("K10", 0) == id ) prefs.edit().putString("K11", c8).apply();
                        }
                    } catch (Exception e) {

                    }
                }
            }
            cursor.close();
        }
        // Reports success after the loop no matter how many rows were skipped by the catch.
        showMessage(getString(R.string.done_successfully));
    }

    private void confirmRenameCurrency() {
        // The dialog is built on getActivity(), unlike the other confirmations, which use
        // getMainActivity().
        new AlertDialog.Builder(getActivity()).setIcon(android.R.drawable.ic_dialog_alert).setTitle("  " + getString(R.string.confirm_msg)).setMessage(R.string.would_you_like_to_proceed)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Dismisses the confirmation before the update loop, which runs on the UI
                        // thread inside this callback.
                        dialog.dismiss();
                        renameCurrencies();
                    }})
                .setNegativeButton(R.string.no, null).show();
    }

    /**
     * Rebuilds the C20 and C17 counters in two separate transactions. The first zeroes them on ten
     * tables. The second recounts nine of them from the C19 column. T32 is zeroed but not
     * recounted, so its counters stay at 0. Committing between the phases means each recount
     * starts from zero, and a parent whose children all vanished keeps 0.
     */
    private void rebuildIndexes() {

        //clear
        SQLiteDatabase writableDatabase = HandyApplication.getDatabase().getWritableDatabase();
        writableDatabase.beginTransaction();

        clearCounters(writableDatabase, "T2");
        clearCounters(writableDatabase, "T6");
        clearCounters(writableDatabase, "T4");
        clearCounters(writableDatabase, "T24");
        clearCounters(writableDatabase, "T8");
        clearCounters(writableDatabase, "T7");
        clearCounters(writableDatabase, "T1");
        clearCounters(writableDatabase, "T33");
        clearCounters(writableDatabase, "T29");
        clearCounters(writableDatabase, "T32");

        // Commits the zeroing before the recount starts, so the cleared counters stay cleared even
        // if the second phase fails.
        writableDatabase.setTransactionSuccessful();
        writableDatabase.endTransaction();
        // Opens a second transaction on the same handle for the recount of every table except T32.
        writableDatabase.beginTransaction();
        recountGroups(writableDatabase, "T2");
        recountGroups(writableDatabase, "T6");
        recountGroups(writableDatabase, "T4");
        recountGroups(writableDatabase, "T24");
        recountGroups(writableDatabase, "T8");
        recountGroups(writableDatabase, "T7");
        recountGroups(writableDatabase, "T1");
        recountGroups(writableDatabase, "T33");
        recountGroups(writableDatabase, "T29");

        writableDatabase.setTransactionSuccessful();
        writableDatabase.endTransaction();

    }

    /**
     * Shows a spinner, then reprocesses every pending document on a background thread in four
     * ordered steps. assignStatuses tags rows. processRecordsByDate replays tagged rows through
     * each document type's afterSaveRecord. resetOperationStates restores rows tagged as
     * untouched. rebuildIndexes recounts the group counters. The SimpleDateFormat is created here,
     * on the UI thread, and captured for the month labels in progress messages.
     */
    private void recalculateAll() {
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setProgress(0);
        progressDialog.setMessage(" ... ");
        progressDialog.show();

        // The pattern gives a short month and a four-digit year in the app's current locale. It is
        // used only for progress text, never to filter rows.
        final SimpleDateFormat sdf = new SimpleDateFormat("MMM yyyy", AppUtils.getCurrentLocale());


        new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        try {

                            // Removes key I61 from the default preferences before any table is
                            // touched.
                            BaseActivity.getDefaultPrefs().edit().remove("I61").apply();

                            SQLiteDatabase writableDatabase = HandyApplication.getDatabase().getWritableDatabase();
                            // Tags the rows of the five document tables in one transaction. In
                            // each table, rows with L22 0 or NULL and C24 0 or NULL get C24 1 and
                            // L22 2. Every other row whose L22 is not NULL gets L22 3.
                            // dropLegacyTables runs inside the same transaction, so it commits
                            // together with the tagging.
                            writableDatabase.beginTransaction();
                            assignStatuses(writableDatabase, "T9");
                            assignStatuses(writableDatabase, "T10");
                            assignStatuses(writableDatabase, "T14");
                            assignStatuses(writableDatabase, "T18");
                            assignStatuses(writableDatabase, "T19");
                            HandyApplication.getDatabase().dropLegacyTables(writableDatabase);
                            writableDatabase.setTransactionSuccessful();
                            writableDatabase.endTransaction();


                            // Each fragment is created only to call afterSaveRecord. It gets its
                            // activity and table name by setters and is never added to the
                            // fragment manager. The filter picks rows tagged L22 3 whose C24 is
                            // not 1.
                            ExchangeFragment fragment = new ExchangeFragment();
                            fragment.setMainActivity(getMainActivity());
                            fragment.setTableName("T19");
                            // The tables are replayed in this order: T19, T18, T9, T10, T14. Each
                            // call pages through its own table sorted by C96.
                            processRecordsByDate(fragment, "T19", sdf, "L22 = '3' AND (C24 != '1' OR C24 IS NULL ) ", TransactionKind.EXCHANGE);

                            TransferFragment transferFragment = new TransferFragment();
                            transferFragment.setMainActivity(getMainActivity());
                            transferFragment.setTableName("T18");
                            processRecordsByDate(transferFragment, "T18", sdf, "L22 = '3' AND (C24 != '1' OR C24 IS NULL ) ", TransactionKind.TRANSFER);

                            DealFragment dealFragment = new DealFragment();
                            dealFragment.setMainActivity(getMainActivity());
                            dealFragment.setTableName("T9");
                            processRecordsByDate(dealFragment, "T9", sdf, "L22 = '3' AND (C24 != '1' OR C24 IS NULL ) ", TransactionKind.DEAL);

                            PurchaseFragment purchaseFragment = new PurchaseFragment();
                            purchaseFragment.setMainActivity(getMainActivity());
                            purchaseFragment.setTableName("T10");
                            processRecordsByDate(purchaseFragment, "T10", sdf, "L22 = '3' AND (C24 != '1' OR C24 IS NULL ) ", TransactionKind.PURCHASE);

                            TransactionFragment simpleTransactionFragment = new TransactionFragment();
                            simpleTransactionFragment.setMainActivity(getMainActivity());
                            simpleTransactionFragment.setTableName("T14");
                            processRecordsByDate(simpleTransactionFragment, "T14", sdf, "L22 = '3' AND (C24 != '1' OR C24 IS NULL ) ", TransactionKind.TRANSACTION);

                            // Clears the temporary tag. Rows left at L22 2 by assignStatuses,
                            // meaning rows that were neither replayed nor done, return to C24 0
                            // and L22 0. For example, a row that started at L22 0 and C24 0 goes
                            // to 1 and 2, is skipped by the replay, and ends at 0 and 0 again.
                            SQLiteDatabase db = HandyApplication.getDatabase().getWritableDatabase();
                            db.beginTransaction();
                            resetOperationStates(db, "T9");
                            resetOperationStates(db, "T10");
                            resetOperationStates(db, "T14");
                            resetOperationStates(db, "T18");
                            resetOperationStates(db, "T19");
                            db.setTransactionSuccessful();
                            db.endTransaction();

                            showProgressMessage(getString(R.string.catalog_reindexing));

                            // Runs on this background thread and opens its own two transactions,
                            // after the status transaction above has ended.
                            rebuildIndexes();

                            postMessage(getString(R.string.done_successfully));
                        } finally {
                            // Sits in finally so the spinner closes even when a step throws. The
                            // exception then still ends the thread.
                            progressDialog.dismiss();

                        }
                    }
                }
        ).start();
    }

    private void confirmRecalculate() {
        new AlertDialog.Builder(getActivity()).setIcon(android.R.drawable.ic_dialog_alert).setTitle("  " + getString(R.string.confirm_msg)).setMessage(R.string.really_recalculate)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Dismisses the confirmation before recalculateAll shows the progress
                        // dialog, so the two dialogs do not stack.
                        dialog.dismiss();
                        recalculateAll();
                    }})
                .setNegativeButton(R.string.no, null).show();
    }

    /**
     * Wipes all data on a background thread while keeping the account list. Accounts are saved to
     * JSON first. The string under S64 is read before clearAllData(true) runs and is handed to
     * importAccounts afterwards. The app then returns to the greeting wizard.
     */
    private void cleanAll() {
        progressDialog.show();

        Thread thread = new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        try {
                            SharedPreferences prefs = BaseActivity.getDefaultPrefs();

                            BackupFragment.saveAccountsJson();

                            // Reads S64 right after saveAccountsJson and before clearAllData, so
                            // the value captured here is the one passed to importAccounts.
                            String accJs2 = prefs.getString("S64", null);

                            getMainActivity().clearAllData(true);

                            BackupFragment.importAccounts(getMainActivity(), accJs2);

                            // Fragment transactions must run on the UI thread, so the back-stack
                            // reset and the switch to the wizard are posted there.
                            getMainActivity().runOnUiThread(new Runnable() {

                                                   @Override

                                                   public void run() {
                                                        FragmentManager fragmentManager = getMainActivity().getSupportFragmentManager();
                                                        // Passing null with POP_BACK_STACK_INCLUSIVE pops
                                                        // every back-stack entry, so Back cannot return to
                                                        // screens built on the cleared data.
                                                        fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                                                        getMainActivity().switchFragment(WizardGreetingFragment.class, false);

                                                   }

                                               }
                                );
                        } finally {
                            // Hides the dialog on the UI thread even if backup, wipe or import
                            // threw. hide keeps the dialog object for later reuse by other jobs.
                            getMainActivity().runOnUiThread(new Runnable() {
                                                                public void run() {
                                                                    progressDialog.hide();
                                                                }
                                                            }

                            );
                        }
                    }
                }

        );
        thread.start();
    }

    /**
     * Drops the legacy tables and recreates the operation tables on a background thread. The order
     * matters: dropLegacyTables runs before recreateTables. Neither call is wrapped in a
     * transaction here, and the spinner is hidden in finally whatever happens.
     */
    private void cleanOperations() {
        progressDialog.show();

        Thread thread = new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        try {
                            HandyApplication.getDatabase().dropLegacyTables(HandyApplication.getDatabase().getWritableDatabase());
                            HandyApplication.getDatabase().recreateTables(HandyApplication.getDatabase().getWritableDatabase());
                        } finally {
                            getMainActivity().runOnUiThread(new Runnable() {
                                                                public void run() {
                                                                    progressDialog.hide();
                                                                }
                                                            }
                            );
                        }
                    }
                }

        );
        thread.start();
    }

    private void confirmCleanAll() {
        new AlertDialog.Builder(getMainActivity()).setIcon(android.R.drawable.ic_dialog_alert).setTitle("  " + getString(R.string.confirm_msg)).setMessage(R.string.really_clean)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        cleanAll();
                    }})
                .setNegativeButton(R.string.no, null).show();
    }

    /**
     * Signs out of Google only when a last signed-in account exists. In that case it also blanks
     * S4 and I69 in the default preferences. The navigation header text is reset and the drawer
     * refreshed in either case, and then success is shown.
     */
    private void logOut() {
        if (com.google.android.gms.auth.api.signin.GoogleSignIn.getLastSignedInAccount(getMainActivity()) != null) {

            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).build();
            com.google.android.gms.auth.api.signin.GoogleSignIn.getClient(getActivity(), gso).signOut();
            // Stores empty strings, not removals, so readers that test the keys for null still
            // find a value.
            BaseActivity.getDefaultPrefs().edit().putString("S4", "").putString("I69", "").apply();
        }

        NavigationView navView =
                (NavigationView) getMainActivity()
                        .findViewById(R.id.nav_view);
        // Index 0 is the first header view of the drawer. The account label is looked up inside
        // it.
        View hv = navView.getHeaderView(0);
        TextView tName = (TextView) hv.findViewById(R.id.logged_in_account);
        tName.setText(getString(R.string.account_not_selected));

        getMainActivity().refreshNavigationView(navView);

        showMessage(getString(R.string.done_successfully));
    }

    /**
     * When no Google account is signed in, no dialog is shown and nothing happens. The stored S4
     * value is appended to the question so the user sees which account will be signed out.
     */
    private void confirmLogOut() {
        SharedPreferences prefs = BaseActivity.getDefaultPrefs();

        String userName = prefs.getString("S4", null);
        if (com.google.android.gms.auth.api.signin.GoogleSignIn.getLastSignedInAccount(getMainActivity()) != null) {
            new AlertDialog.Builder(getMainActivity()).setIcon(android.R.drawable.ic_dialog_alert).setTitle("  " + getString(R.string.confirm_msg)).setMessage(getString(R.string.really_logout) + " " + userName)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            logOut();
                        }
                    })
                    .setNegativeButton(R.string.no, null).show();
        }
    }

    private void confirmCleanOperations() {
        new AlertDialog.Builder(getMainActivity()).setIcon(android.R.drawable.ic_dialog_alert).setTitle("  " + getString(R.string.confirm_msg)).setMessage(R.string.really_clean_operations)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        cleanOperations();
                    }
                })
                .setNegativeButton(R.string.no, null).show();
    }

    /**
     * Writes an empty string under I48 with commit, which saves synchronously, and then asks the
     * activity to run its permission check.
     */
    private void forcePermission() {
        BaseActivity.getDefaultPrefs().edit().putString("I48","").commit();
        getMainActivity().checkPermissions();
    }

    private void confirmForcePermission() {
        new AlertDialog.Builder(getMainActivity()).setIcon(android.R.drawable.ic_dialog_alert).setTitle("  " + getString(R.string.confirm_msg)).setMessage(R.string.really_continue)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        forcePermission();
                    }
                })
                .setNegativeButton(R.string.no, null).show();
    }

    /**
     * Runs on the UI thread. It calls dropObsoleteTables and then sets C15 to NULL in every row of
     * nineteen tables. Each UPDATE is a separate statement with no surrounding transaction, so a
     * failure partway through leaves the earlier tables already cleared.
     */
    private void detachDevice() {
        HandyApplication.getDatabase().dropObsoleteTables();
        clearLinks("T15");
        clearLinks("T12");
        clearLinks("T10");
        clearLinks("T19");
        clearLinks("T18");
        clearLinks("T14");
        clearLinks("T17");
        clearLinks("T9");
        clearLinks("T1");
        clearLinks("T2");
        clearLinks("T8");
        clearLinks("T6");
        clearLinks("T24");
        clearLinks("T7");
        clearLinks("T27");
        clearLinks("T29");
        clearLinks("T4");
        clearLinks("T5");
        clearLinks("T3");

        showMessage(getResources().getString(R.string.done_successfully));
    }

    /**
     * Public, and reached from the detach_device button. It shows the detach confirmation, and Yes
     * runs detachDevice.
     */
    public void isTrashLearned() {
        new AlertDialog.Builder(getMainActivity()).setIcon(android.R.drawable.ic_dialog_alert).setTitle("  " + getString(R.string.confirm_msg)).setMessage(R.string.really_detach)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        detachDevice();
                    }})
                .setNegativeButton(R.string.no, null).show();
    }

    private void confirmCleanTrash() {
        new AlertDialog.Builder(getMainActivity()).setIcon(android.R.drawable.ic_dialog_alert).setTitle("  " + getString(R.string.confirm_msg)).setMessage(R.string.really_clean_trash)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        cleanTrash();
                    }})
                .setNegativeButton(R.string.no, null).show();
    }

    /**
     * Deletes older currency-rate rows from T5 that no T23 or T21 row depends on. This runs per
     * currency on a background thread. Rates are read in C25 order, 999 per page. For each rate,
     * the rows at C25 strictly above the previous page's last value and below the cut-off are
     * checked. If neither T23 nor T21 has a row with the same C46 and an L4 in the range from the
     * previous rate's C25 up to this rate's C25, the previous rate row is deleted.
     */
    private void shrinkCurrencyRates() {
        progressDialog.show();

        Thread thread = new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        try {
                            String currencyCode = BaseFragment.getBaseCurrencyCode(getMainActivity());

                            Map<String, ?> prefs= getMainActivity().getAllAppPrefs();
                            long defCurrencyId = 0;
                            // When K54 is absent, defCurrencyId stays 0, so no currency is skipped
                            // unless its id is 0.
                            if (prefs.get("K54")!= null) defCurrencyId = (long) prefs.get("K54");

                            String sqlStr;
                            String previousValue;
                            Long currentValue = -1L;
                            // Only rates with C25 strictly before this cut-off from
                            // AppUtils.addDays(now, -7) are examined, so recent rates are never
                            // deleted.
                            long someDaysAgo = AppUtils.addDays(System.currentTimeMillis(), -7);
                            long previousRateDatedAt;
                            long previousRateId;
                            Cursor cursor;
                            Cursor cursorCurrencies;
                            long currentCurrencyId;
                            long currentCurrencyRateDate;
                            long zeroRow;
                            final LongSparseArray<String> currencies = BaseFragment.getOtherCurrencies(currencyCode, false);
                            for (int i = 0; i < currencies.size(); i++) {
                                currentCurrencyId = currencies.keyAt(i);

                                // The currency stored under K54 is skipped entirely.
                                if (currentCurrencyId==defCurrencyId) continue;

                                final String curr = currencies.valueAt(i);
                                showProgressMessage(curr);
                                // Each currency restarts paging at -1, so its first page begins
                                // with its oldest rate.
                                currentValue = -1L;

                                //shrink
                                while (currentValue!=null){
                                    previousValue = String.valueOf(currentValue);

                                    sqlStr = "SELECT * FROM T5" +
                                    " WHERE C46 == '" + currentCurrencyId + "' " +
                                    " AND C25 > '" + previousValue + "' " +
                                    " AND C25 < '" + someDaysAgo + "'" +
                                    " ORDER BY C25 LIMIT 999 " ;


                                    cursor = HandyApplication.getDatabase().getReadableDatabase().rawQuery(sqlStr, new String[] {});
                                    currentValue = null;
                                    if (cursor != null) {
                                        if (cursor.getCount() > 0) {

                                            // The previous-rate state resets at the start of every
                                            // page. On the first row of a page the DELETE
                                            // therefore targets id 0, and the check covers L4 from
                                            // 0 up to that row's C25.
                                            previousRateDatedAt = 0;
                                            previousRateId = 0;

                                            while (cursor.moveToNext()) {
                                                currentCurrencyRateDate = cursor.getLong(cursor.getColumnIndex("C25"));
                                                currentValue =  currentCurrencyRateDate;
                                                zeroRow = cursor.getLong(cursor.getColumnIndex("id"));

                                                sqlStr = "SELECT * FROM T23" +
                                                " WHERE C46 == '" + currentCurrencyId + "' "+
                                                " AND L4 >= '" + previousRateDatedAt + "' "+
                                                " AND L4 < '" + currentCurrencyRateDate + "' " ;

                                                boolean hasNoBalancesDependencies = true;
                                                cursorCurrencies = HandyApplication.getDatabase().getReadableDatabase().rawQuery(sqlStr, new String[] {});
                                                if (cursorCurrencies != null) {
                                                    hasNoBalancesDependencies = cursorCurrencies.getCount()==0 ;

                                                    cursorCurrencies.close();
                                                }

                                                sqlStr = "SELECT * FROM T21" +
                                                " WHERE C46 == '" + currentCurrencyId + "' "+
                                                " AND L4 >= '" + previousRateDatedAt + "' "+
                                                " AND L4 < '" + currentCurrencyRateDate + "' " ;

                                                boolean hasNoLimitsDependencies = true;
                                                cursorCurrencies = HandyApplication.getDatabase().getReadableDatabase().rawQuery(sqlStr, new String[] {});
                                                if (cursorCurrencies != null) {
                                                    hasNoLimitsDependencies = cursorCurrencies.getCount()==0 ;

                                                    cursorCurrencies.close();
                                                }

                                                // Worked example: rates at C25 100 (id 1), 200 (id
                                                // 2) and 300 (id 3), and one T23 row at L4 150. At
                                                // 200 the range 100 to 200 holds 150, so id 1 is
                                                // kept. At 300 the range 200 to 300 is empty, so id
                                                // 2 is deleted. The last rate of a page is never
                                                // deleted in that page.
                                                if (hasNoBalancesDependencies && hasNoLimitsDependencies){
                                                    sqlStr = "DELETE FROM T5" +
                                                    " WHERE id = '" + previousRateId + "' " ;
                                                    HandyApplication.getDatabase().getWritableDatabase().execSQL(sqlStr);
                                                }

                                                // Moves the window forward, so the next row checks
                                                // the gap that starts at this rate.
                                                previousRateId = zeroRow;
                                                previousRateDatedAt = currentCurrencyRateDate;
                                            }

                                            cursor.close();

                                        } else cursor.close();
                                    }
                                }
                            }

                            showMessage(getString(R.string.done_successfully));


                        } finally {
                            getMainActivity().runOnUiThread(new Runnable() {
                                                       public void run() {
                                                           progressDialog.hide();
                                                       }
                            }

                            );
                        }
                    }
                }

        );
        thread.start();
    }

    private void confirmShrinkCurrencyRates() {
        new AlertDialog.Builder(getMainActivity()).setIcon(android.R.drawable.ic_dialog_alert).setTitle("  " + getString(R.string.confirm_msg)).setMessage(R.string.really_shrink_currency_rates)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        shrinkCurrencyRates();
                    }})
                .setNegativeButton(R.string.no, null).show();
    }

    /**
     * Walks, per currency, the distinct local calendar days on which T23 has rows, 999 per page.
     * It collects into alreadyKnownDates each day for which T5 has no rate of that currency
     * strictly inside the day. For the currency stored under K54, the T23 rows are looked up under
     * the K6 currency id instead, but rates are still checked under the original id.
     */
    private void fillCurrencyRates() {
        progressDialog.show();

        Thread thread = new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        try {
                            String currencyCode = BaseFragment.getBaseCurrencyCode(getMainActivity());

                            Map<String, ?> prefs= getMainActivity().getAllAppPrefs();
                            // K6 is cast without a null check, unlike K54 below, so this reads a
                            // stored long id of the base currency.
                            long defCurrencyId = (long) prefs.get("K6");
                            long transferCurrencyId = 0;
                            if (prefs.get("K54")!= null) transferCurrencyId = (long) prefs.get("K54");

                            String sqlStr;
                            Long currentValue=-1L;
                            List<Long> alreadyKnownDates = new ArrayList<Long>();

                            Cursor cursor;
                            Cursor rateCursor;
                            long currentCurrencyId;
                            long queryCurrencyId;
                            long formDate;
                            long tillDate;

                            final LongSparseArray<String> currencies = BaseFragment.getOtherCurrencies(currencyCode, false);
                            for (int i = 0; i < currencies.size(); i++) {
                                currentCurrencyId = currencies.keyAt(i);

                                final String curr = currencies.valueAt(i);

                                queryCurrencyId = currentCurrencyId;
                                if (currentCurrencyId==transferCurrencyId) queryCurrencyId = defCurrencyId;

                                showProgressMessage(curr);

                                currentValue = -1L;

                                while (currentValue!=null){

                                    // date() with localtime and start of day yields the local
                                    // calendar date as text. strftime('%s') then reads that date
                                    // as UTC midnight. Multiplying by 1000 gives L5 in
                                    // milliseconds, the same unit as L4. For example, an L4 late
                                    // on a local day maps to 00:00 UTC of that local date.
                                    sqlStr = "SELECT DISTINCT  strftime('%s', date(a.L4/1000, 'unixepoch', 'localtime','start of day')) * 1000 AS L5" +
                                    " FROM T23 a" +
                                    " WHERE C46 == '" + queryCurrencyId + "' "+
                                    " AND L4 >= '" + currentValue + "'"+
                                    " ORDER BY L4 LIMIT 999 " ;


                                    cursor = HandyApplication.getDatabase().getReadableDatabase().rawQuery(sqlStr, new String[] {});
                                    boolean hasCurrencyDependencies;
                                    if(cursor != null){
                                        if (cursor.getCount() > 0) {

                                            while (cursor.moveToNext()) {
                                                formDate = cursor.getLong(cursor.getColumnIndex("L5"));

                                                tillDate = AppUtils.endOfDay(formDate);
                                                // The next page starts one millisecond after the end
                                                // of the last day seen, so a day already checked is
                                                // not queried again.
                                                currentValue = tillDate + 1;

                                                sqlStr = "SELECT * FROM T5" +
                                                " WHERE C46 == '" + currentCurrencyId + "' "+
                                                " AND C25 > '" + formDate + "' "+
                                                " AND C25 < '" + tillDate + "' " ;

                                                hasCurrencyDependencies = true;
                                                rateCursor = HandyApplication.getDatabase().getReadableDatabase().rawQuery(sqlStr, new String[] {});
                                                if (rateCursor != null) {
                                                    // Both bounds are strict, so a rate stored exactly
                                                    // at formDate or exactly at tillDate does not count
                                                    // as a rate for that day.
                                                    hasCurrencyDependencies = rateCursor.getCount()>0 ;

                                                    rateCursor.close();
                                                }

                                                if (!hasCurrencyDependencies)alreadyKnownDates.add(formDate);
                                            }
                                        }
                                        else currentValue = null;

                                        cursor.close();
                                    } else currentValue = null;

                                }
                            }

                            showMessage(getString(R.string.done_successfully));


                        } finally {
                            getMainActivity().runOnUiThread(new Runnable() {
                                    public void run() {
                                        progressDialog.hide();
                                    }
                                    }

                                                                );
                        }
                    }
                }

        );
        thread.start();
    }

    private void confirmFillCurrencyRates() {
        new AlertDialog.Builder(getMainActivity()).setIcon(android.R.drawable.ic_dialog_alert).setTitle("  " + getString(R.string.confirm_msg)).setMessage(R.string.really_fill_currency_rates)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        fillCurrencyRates();
                    }
                })
                .setNegativeButton(R.string.no, null).show();
    }

    /**
     * Has no WHERE clause, so C20 and C17 become 0 in every row of the table.
     */
    private void clearCounters(SQLiteDatabase writableDatabase, String tableName) {
        String sql = "UPDATE " + tableName + " SET C20 =?, C17 =? ";
        SQLiteStatement stmt = writableDatabase.compileStatement(sql);
        stmt.bindLong(1, 0);
        stmt.bindLong(2, 0);
        stmt.execute();
    }

    /**
     * Writes the child count into C20 and a 0/1 flag into C17 for one row. For example, qty 3
     * gives C20 3 and C17 1, and qty 0 gives 0 and 0. Ids of 0 or below are ignored, which also
     * covers a C19 value that reads as 0.
     */
    private void setCounters(SQLiteDatabase writableDatabase, String tableName, long kidId, int qty) {
        if (kidId > 0) {
            String sql = "UPDATE " + tableName + " SET C20 =?, C17 =?  WHERE id = '" + kidId + "' ";
            SQLiteStatement stmt = writableDatabase.compileStatement(sql);
            stmt.bindLong(1, qty);
            stmt.bindLong(2, qty > 0 ? 1 : 0);
            stmt.execute();
        }
    }

    /**
     * Pages through tableName in C96 order, 999 rows per query, and passes each row id to
     * afterSaveRecord. The page bound is inclusive at the last C96 seen, so that row is fetched
     * again on the next query unless processing has taken it out of the filter. The loop ends only
     * on an empty page or a null cursor.
     */
    private void processRecordsByDate(DocumentFormFragment transactionFragment, String tableName, SimpleDateFormat sdf, String query, TransactionKind transactionKind) {

        long currentValue  = 0;

        Cursor cursor;
        while (true) {
            // Adds the page bound and excludes rows with L22 equal to 1 on top of the caller's
            // filter.
            String query2Add = query + " AND C96 >= '" + currentValue + "' AND L22 !='1' ";
            cursor = HandyApplication.getDatabase().getReadableDatabase().query(tableName, null, query2Add, null, null, null, "C96 ASC LIMIT 999 ");
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    String month = null;
                    String foundMonth;
                    while (cursor.moveToNext()) {
                        long operationId = cursor.getLong(cursor.getColumnIndex("id"));
                        currentValue = cursor.getLong(cursor.getColumnIndex("C96"));
                        foundMonth = sdf.format(new Date(currentValue));
                        // A progress message is sent only when the formatted month changes, so a
                        // run of rows in the same month produces one update.
                        if (!foundMonth.equals(month)) {
                            month = foundMonth;
                            showProgressMessage(transactionKind + " - " + foundMonth);
                        }

                        transactionFragment.afterSaveRecord(operationId, false);
                    }
                } else break;
                cursor.close();
            } else break;
        }

        // An empty page breaks out before the close inside the loop, so that last cursor is closed
        // here. A null cursor skips this close.
        if (cursor != null)cursor.close();
    }

    /**
     * Every cleaner's deleted count is added into qty, which the final message reports. The
     * DashboardFragment flags are set so the dashboard reloads after the removals.
     */
    private void cleanTrash() {
        BackupFragment.clearSettingsTable();

        int qty = 0;
        qty += RecycleBinCleaner.cleanT14().deleted;
        qty += RecycleBinCleaner.cleanT18().deleted;
        qty += RecycleBinCleaner.cleanT19().deleted;
        qty += RecycleBinCleaner.cleanT10().deleted;
        qty += RecycleBinCleaner.cleanT9().deleted;
        qty += RecycleBinCleaner.cleanT12().deleted;
        qty += RecycleBinCleaner.cleanT15().deleted;
        DashboardFragment.refreshOnResume = true; DashboardFragment.refreshPayments = true; DashboardFragment.refreshAll = true;
        qty += RecycleBinCleaner.cleanT17().deleted;
        DashboardFragment.refreshOnShow = true;
        qty += RecycleBinCleaner.cleanT29().deleted;
        qty += RecycleBinCleaner.cleanT33().deleted;
        qty += RecycleBinCleaner.cleanT1().deleted;
        qty += RecycleBinCleaner.cleanT24().deleted;
        qty += RecycleBinCleaner.cleanT2().deleted;
        qty += RecycleBinCleaner.cleanT8().deleted;
        qty += RecycleBinCleaner.cleanT7().deleted;
        qty += RecycleBinCleaner.cleanT6().deleted;
        qty += RecycleBinCleaner.cleanT4().deleted;
        qty += RecycleBinCleaner.cleanT32().deleted;
        DashboardFragment.refreshTasks = true;
        showMessage(getString(R.string.done_successfully) + " - " + String.valueOf(qty));
    }

    /**
     * C19 holds a parent row's id. The first pass writes each parent's own child count with
     * setCounters. The second pass looks up each parent's own C19 and hands the same child count
     * to propagateCount.
     */
    private void recountGroups(SQLiteDatabase writableDatabase, String table) {
        String querySQL = "SELECT C19, COUNT(*) AS x FROM " + table +
                " WHERE C19 IS NOT NULL AND " + " C19 != '' " +
                " GROUP BY C19";

        // Rows whose C19 is NULL or empty are left out of the grouping. Each remaining group gives
        // one parent id and the number of rows that point at it.
        Cursor cursor = writableDatabase.rawQuery(querySQL, new String[] {});
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    setCounters(writableDatabase, table,
                            cursor.getLong(cursor.getColumnIndex("C19")),
                            cursor.getInt(cursor.getColumnIndex("x")));
                }
                // The first loop left the cursor past its last row, so it is rewound. The do-while
                // is safe because getCount() was checked to be above 0.
                cursor.moveToFirst();

                do {
                    // Loads the parent row so that its own C19 can be passed on. A parent id that
                    // matches no row is skipped.
                    Cursor cursor2 = writableDatabase.query(
                            table,
                            null,
                            "id = '" + cursor.getLong(cursor.getColumnIndex("C19")) + "'",
                            null,
                            null,
                            null,
                            null
                    );
                    if (cursor2 != null) {
                        if (cursor2.getCount() > 0) {
                            cursor2.moveToFirst();
                            propagateCount(table, writableDatabase,
                                    cursor2.getLong(cursor2.getColumnIndex("C19")),
                                    cursor.getInt(cursor.getColumnIndex("x")));
                        }
                        cursor2.close();
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
    }

    /**
     * Restores every row tagged L22 2 by assignStatuses to C24 0 and L22 0. Rows with any other
     * L22 value are left unchanged.
     */
    private void resetOperationStates(SQLiteDatabase writableDatabase, String table) {
        String updateSQL = "UPDATE " + table + " SET C24 =? , L22 =?  WHERE L22 = '2' ";
        SQLiteStatement stmt = writableDatabase.compileStatement(updateSQL);
        stmt.bindLong(1, 0);stmt.bindLong(2, 0);stmt.execute();
    }

    /**
     * Runs two updates in order. Untouched rows are tagged L22 2 with C24 1, and then every row
     * whose L22 is not 2 gets L22 3. Because SQL comparisons with NULL are not true, a row that
     * keeps a NULL L22 after the first update, meaning one whose C24 was set, is not matched by
     * the second update.
     */
    private void assignStatuses(SQLiteDatabase writableDatabase, String table){
        SQLiteStatement stmt;
        String updateSQL;

        updateSQL = "UPDATE " + table + " SET C24 =? , L22 =?  "
                + "WHERE (L22 = '0' OR L22 IS NULL) "
                + "AND (C24 = '0' OR C24 IS NULL)"
                                                             ;
        stmt = writableDatabase.compileStatement(updateSQL);
        stmt.bindLong(1, 1);stmt.bindLong(2, 2);stmt.execute();

        //now make all not processed
        String updateSQL1 = "UPDATE " + table + " SET L22 =? WHERE L22 != '2' ";
        SQLiteStatement stmt1 = writableDatabase.compileStatement(updateSQL1);
        stmt1.bindLong(1, 3);stmt1.execute();
    }

    /**
     * Returns the row count of tableName, or 0 when the cursor is null or empty. The count comes
     * back under the alias C22.
     */
    private int countRows(String tableName){
        SQLiteDatabase db = HandyApplication.getDatabase().getReadableDatabase();
        String selectSql = "SELECT COUNT(*) AS C22 FROM "+tableName;
        Cursor cursor = db.rawQuery(selectSql, new String[] {});
        int value = 0;
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToNext();
                value = cursor.getInt(cursor.getColumnIndex("C22"));
            }
            cursor.close();
        }

        return value;
    }

    /**
     * Does nothing once the activity is gone or finishing. Otherwise it posts the text to the UI
     * thread, because background jobs call this and the dialog must be changed on the UI thread.
     */
    private void showProgressMessage(final String message) {
        if(getActivity() != null && !getMainActivity().isFinishingOrDestroyed())
            getMainActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    progressDialog.setMessage(message);
                                                }
                                                        }
            );
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
    }

    /**
     * Has no WHERE clause, so C15 becomes NULL in every row of the table.
     */
    private void clearLinks(String tableName){
        HandyApplication.getDatabase().getWritableDatabase().execSQL("UPDATE " + tableName + " SET C15 = NULL  ");
    }

    /**
     * onViewTouched runs first for every click, and then exactly one branch runs for the view id.
     * Ids not listed are ignored.
     */
    public void onClick(View view) {
        onViewTouched(view);

        if (view.getId() == R.id.clean_all){confirmCleanAll();}
        else if (view.getId() == R.id.log_out){confirmLogOut();}
        else if (view.getId() == R.id.force_permission){confirmForcePermission();}
        else if (view.getId() == R.id.clean_operations){confirmCleanOperations();}
        else if (view.getId() == R.id.recalculate_all){confirmRecalculate();}
        else if (view.getId() == R.id.rename_currency){confirmRenameCurrency();}
        else if (view.getId() == R.id.detach_device){isTrashLearned();}
        else if (view.getId() == R.id.clean_trash){confirmCleanTrash();}
        else if (view.getId() == R.id.show_study){confirmShowStudy();}
        else if (view.getId() == R.id.shrink_currency_rates){confirmShrinkCurrencyRates();}
        else if (view.getId() == R.id.fill_currency_rates){confirmFillCurrencyRates();}
        else if (view.getId() == R.id.import_data){getMainActivity().openFragment(ImportFragment.class, true);}
        else if (view.getId() == R.id.migration){getMainActivity().openFragment(MigrationSourcesFragment.class, true);}
        else if (view.getId() == R.id.search_data){getMainActivity().openFragment(SearchFragment.class, true);}
        else if (view.getId() == R.id.export_data){getMainActivity().openFragment(ExportCsvFragment.class, true);}
        else if (view.getId() == R.id.group_processing){getMainActivity().openFragment(GroupProcessingFragment.class, true);}
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    /**
     * When the drawer is open, the menu is left as it is. Otherwise existing items are cleared
     * before the superclass builds its own.
     */
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (getMainActivity().isDrawerOpen()){
            return;
        }
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Runs fourteen COUNT(*) queries on the UI thread each time the view is created, so the
     * numbers reflect the state at that moment and are not refreshed after an operation.
     * progressDialog is created here, and every background job needs it.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View inflate = inflater.inflate(R.layout.fragment_maintenance, container, false);

        inflate.findViewById(R.id.log_out).setOnClickListener(this);
        inflate.findViewById(R.id.clean_all).setOnClickListener(this);
        inflate.findViewById(R.id.clean_operations).setOnClickListener(this);
        inflate.findViewById(R.id.recalculate_all).setOnClickListener(this);
        inflate.findViewById(R.id.rename_currency).setOnClickListener(this);
        inflate.findViewById(R.id.detach_device).setOnClickListener(this);
        inflate.findViewById(R.id.clean_trash).setOnClickListener(this);
        inflate.findViewById(R.id.import_data).setOnClickListener(this);
        inflate.findViewById(R.id.migration).setOnClickListener(this);
        inflate.findViewById(R.id.show_study).setOnClickListener(this);
        inflate.findViewById(R.id.shrink_currency_rates).setOnClickListener(this);

        inflate.findViewById(R.id.fill_currency_rates).setOnClickListener(this);
        inflate.findViewById(R.id.search_data).setOnClickListener(this);
        inflate.findViewById(R.id.export_data).setOnClickListener(this);
        inflate.findViewById(R.id.group_processing).setOnClickListener(this);
        inflate.findViewById(R.id.force_permission).setOnClickListener(this);
        // Touches outside the dialog do not close it. Jobs close it themselves in their finally
        // blocks.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setTitle(getString(R.string.in_progress));
        progressDialog.setCanceledOnTouchOutside(false);

        final String QTY_STATISTICS = getString(R.string.records_statistics);
        final String CURRENCY = getString(R.string.main_menu_currency);
        final int CURRENCY_REAL_QTY = countRows ("T4");
        final int CURRENCY_RATES_QTY = countRows ("T5");
        final String ACCOUNTS = getString(R.string.main_menu_account);
        final int ACCOUNTS_QTY = countRows("T2");
        final String CATEGORIES = getString(R.string.main_menu_category);
        final int CATEGORIES_QTY = countRows("T6");
        final String PARTIES = getString(R.string.main_menu_party);
        final int PARTIIES_QTY = countRows("T8");
        final String SIMPLETRANS = getString(R.string.main_menu_transaction);
        final int SIMPLETRANS_REAL_QTY = countRows("T14");
        final int SIMPLETRANS_QTY = countRows("T36");
        final String TRANSFERS = getString(R.string.main_menu_transfer);
        final int TRANSFERS_QTY = countRows("T18");
        final String EXCHANGES = getString(R.string.main_menu_exchange);
        final int EXCHANGES_QTY = countRows("T19");
        final String DEALS = getString(R.string.main_menu_deal);
        final int DEALS_REAL_QTY = countRows("T9");
        final int DEALS_QTY = countRows("T37");
        final String PURCHASES = getString(R.string.main_menu_purchase);
        final int PURCHASES_REAL_QTY = countRows("T10");
        final int PURCHASES_QTY = countRows("T11");
        final String TASKS = getString(R.string.main_menu_task);
        final int TASKS_QTY = countRows("T12");

        TextView statTextView = (TextView) inflate.findViewById(R.id.qty_statistics);

        // Pairs are printed as "label: count/count". The first number comes from T4, T14, T9 or
        // T10, and the second from T5, T36, T37 or T11.
        statTextView.setText(QTY_STATISTICS + "\n\n"
        + CURRENCY + ": " + CURRENCY_REAL_QTY + "/" + CURRENCY_RATES_QTY + "\n"
                +ACCOUNTS + ": " + ACCOUNTS_QTY + "\n"
        + CATEGORIES + ": " + CATEGORIES_QTY + "\n"
        + PARTIES + ": " + PARTIIES_QTY + "\n"
        + SIMPLETRANS + ": " + SIMPLETRANS_REAL_QTY + "/" + SIMPLETRANS_QTY + "\n"
        + TRANSFERS + ": " + TRANSFERS_QTY + "\n"
        + EXCHANGES + ": " + EXCHANGES_QTY + "\n"
        + DEALS + ": " + DEALS_REAL_QTY + "/" + DEALS_QTY + "\n"
        + PURCHASES + ": " + PURCHASES_REAL_QTY  + "/" + PURCHASES_QTY + "\n"
        + TASKS + ": " + TASKS_QTY + "\n"
        );

        return inflate;
    }

    /**
     * Passes every menu item to the superclass.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }
}
