/*
 * Base class for the app's screens, combining static database and network helpers with
 * per-fragment form, layout and lifecycle code. Static helpers read and write the app's SQLite
 * tables through HandyApplication.getDatabase(): currency lists, dated exchange-rate lookups,
 * status updates and counters pushed up a parent chain. Instance helpers read, hash and clear form
 * widgets, convert amounts between currencies, build a drag-reorderable grid whose order is kept
 * in default preferences, and manage tabs, title, orientation and keyboard. Per-fragment flags
 * live in the arguments Bundle, while four static Boolean caches of default preferences are filled
 * lazily on first read. onStart copies restart and orientation markers from MainActivity, and
 * onResume clears them again.
 */
package com.beldetec.money;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.util.LongSparseArray;
import android.support.v4.util.ArraySet;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.beldetec.money.dashboard.DashboardFragment;
import com.beldetec.money.transaction.DocumentFormFragment;
import com.beldetec.money.deal.DealFragment;
import com.beldetec.money.document.exchange.ExchangeFragment;
import com.beldetec.money.purchase.PurchaseFragment;
import com.beldetec.money.task.TaskDocumentFragment;
import com.beldetec.money.operation.template.Repetition;
import com.beldetec.money.document.list.TransactionFragment;
import com.beldetec.money.transfer.TransferFragment;
import com.beldetec.money.util.AppUtils;
import com.beldetec.money.util.MoneyFormat;
import com.beldetec.money.util.MoneyRecord;
import com.beldetec.money.widget.CalculatorBox;
import com.beldetec.money.widget.ConfirmDialog;
import com.beldetec.money.widget.DateTimeBox;
import com.beldetec.money.widget.SelectBox;
import com.beldetec.money.widget.SpinnerBox;
import com.beldetec.money.widget.smartgrid.SmartGridDragListener;
import com.beldetec.money.widget.smartgrid.SmartGridLongClickListener;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;

/**
 * Fragments extending this get no-op defaults for refresh and attachActivity and may override
 * updateTitle, getTitle and getPosition.
 */
public abstract class BaseFragment extends Fragment implements ActivityHost {
    /**
     * Static caches shared by every instance: null means the preference has not been read yet, and
     * clearCachedFlags resets them to null.
     */
    private static Boolean smartGridEnabled;
    private static Boolean guideEnabled;
    private static Boolean learnHintShown;
    /**
     * Not reset by clearCachedFlags; it becomes true once the user confirms the trash notification
     * in showTrashConfirm.
     */
    private static Boolean trashLearned;
    protected ProgressDialog progressDialog;
    /**
     * Set to true by requestReload and left protected so subclasses can read it.
     */
    protected boolean reloadPending = false;
    /**
     * Captured in onStart and reset to false in onResume, so they read true only between those two
     * callbacks after a restart or orientation change.
     */
    private boolean restoredFlag = false;
    private boolean restoredFlagD = false;

    /**
     * An empty Bundle is installed at once so the flag accessors (isDirty, isVisibleFlag,
     * isTabsHidden and their setters) have arguments to read and write.
     */
    public BaseFragment() {
        setArguments(new Bundle());
    }

    /**
     * Maps T4 row id to currency code for every row whose C24 is not '1' and whose code differs
     * from baseCurrency; canBePaid also requires M42 = '1'. For example, with base "USD" and rows
     * 1 "USD", 2 "EUR" and 3 "XX", the result is {2: "EUR"}, because only three-character codes
     * are kept.
     */
    public static LongSparseArray<String> getOtherCurrencies(String baseCurrency, boolean canBePaid) {
        LongSparseArray<String> currencies = new LongSparseArray<>();
        String selection;
        if (canBePaid) {
            // The IS NULL test is needed because in SQL a NULL C24 never satisfies != '1', so such
            // rows would otherwise be dropped.
            selection = " (C24 != '1' OR C24 IS NULL) "
                    + " AND M42 = '1' ";
        } else {
            selection = " (C24 != '1' OR C24 IS NULL) ";
        }
        Cursor cursor = HandyApplication.getDatabase().getReadableDatabase().query("T4", null, selection, null, null, null, null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    String currency = cursor.getString(cursor.getColumnIndex("C2"));
                    Long id = cursor.getLong(cursor.getColumnIndex("id"));
                    if (!baseCurrency.equals(currency)) {
                        if (currency != null && currency.length() == 3) {
                            currencies.put(id, currency);
                        }
                    }
                }
            }
            cursor.close();
        }
        return currencies;
    }

    /**
     * Maps 0 to null as well, so callers get a single "no id" value whether the stored id was
     * missing or zero.
     */
    public static Long nonZeroId(Long id) {
        if (id == null || id == 0L) {
            return null;
        }
        return id;
    }

    /**
     * Falls back to the literal "ERROR" when K7 is absent from the app preferences.
     */
    public static String getAccountKey(MainActivity activity) {
        return activity.getAppPrefs().getString("K7", "ERROR");
    }

    /**
     * findRateValue returns the text "1" when no rate row exists, so a currency without rates
     * converts at 1. The text is then parsed with MoneyFormat.parseAmountOrZero.
     */
    public static BigDecimal getExchangeRateValue(Long baseCurrencyId, Long date) {
        String foundRateValue = findRateValue(baseCurrencyId, date);
        return MoneyFormat.parseAmountOrZero(foundRateValue);
    }

    /**
     * Sets C24 to 1 when commit is false and to 0 when it is true, and stamps C25 with the current
     * time. Reverting also zeroes L22, and the document tables T9, T10, T14, T18 and T19 get L54
     * emptied. For example, updateStatus(5, "T14", false) runs UPDATE T14 SET C24 = 1, C25 = now,
     * L22 = 0, L54 = '' WHERE id = 5. Since other queries here skip rows with C24 = '1', reverting
     * hides the row from them.
     */
    public static void updateStatus(long id, String tableName, boolean commit) {
        SQLiteDatabase db = HandyApplication.getDatabase().getWritableDatabase();
        db.beginTransaction();
        StringBuilder updateSql = new StringBuilder();
        // Table names cannot be bound as parameters, so only values use placeholders.
        updateSql.append("UPDATE " + tableName + " SET ")
                .append("C24" + " =?, ")
                .append("C25" + " =? ");
        if (!commit) {
            updateSql.append(", ").append("L22" + " = 0 ");
        }
        if ("T9".equals(tableName) || "T10".equals(tableName) || "T14".equals(tableName)
                || "T18".equals(tableName) || "T19".equals(tableName)) {
            updateSql.append(", ").append("L54" + " = '' ");
        }
        updateSql.append(" WHERE id = ? ");
        SQLiteStatement updateStmt = db.compileStatement(updateSql.toString());
        // Exactly three placeholders exist (C24, C25, id), because the L22 and L54 assignments are
        // written as literals.
        updateStmt.bindLong(1, commit ? 0 : 1);
        updateStmt.bindLong(2, System.currentTimeMillis());
        updateStmt.bindLong(3, id);
        updateStmt.execute();
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Walks the tree depth-first so every descendant, not just the direct grid cells, receives the
     * same listener and a drop landing on a nested view still reaches it.
     */
    private void setDragListenerRecursive(ViewGroup layout, SmartGridDragListener dragListener) {
        for (int i = 0; i < layout.getChildCount(); i++) {
            View view = layout.getChildAt(i);
            view.setOnDragListener(dragListener);
            if (view instanceof ViewGroup) {
                setDragListenerRecursive((ViewGroup) view, dragListener);
            }
        }
    }

    /**
     * Adds increase to C20 of row id, sets C17 to 1, then repeats for the parent in C19 until an
     * id of 0 or less or a missing row ends the walk. For example, row 7 (C20 = 2, parent 3) and
     * row 3 (C20 = 5, parent 0) with increase 1 end at 3 and 6. It uses the caller's database
     * handle and opens no transaction of its own.
     */
    public static void propagateCount(String tableName, SQLiteDatabase db, long id, int increase) {
        if (id > 0) {
            Cursor cursor = db.query(tableName, null, "id" + " = '" + id + "'", null, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        int oldCount = cursor.getInt(cursor.getColumnIndex("C20"));
                        long parentId = cursor.getLong(cursor.getColumnIndex("C19"));
                        SQLiteStatement updateStmt = db.compileStatement("UPDATE " + tableName + " SET " + "C17" + " =?," + "C20" + " =? WHERE " + "id" + " = ? ");
                        updateStmt.bindLong(1, 1);
                        updateStmt.bindLong(2, oldCount + increase);
                        updateStmt.bindLong(3, id);
                        updateStmt.execute();
                        // walk up the parent chain
                        propagateCount(tableName, db, parentId, increase);
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        }
    }

    /**
     * Reads S53 from default preferences only on the first call; later calls use the static cache
     * that showTrashConfirm also updates.
     */
    private boolean isTrashLearned() {
        if (trashLearned == null) {
            trashLearned = BaseActivity.getDefaultPrefs().getBoolean("S53", false);
        }
        return trashLearned;
    }

    /**
     * Returns true when there is no active network or it is neither Wi-Fi nor Ethernet, so a
     * mobile connection counts as not Wi-Fi.
     */
    public static boolean isNotWifi(Context context) {
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connManager.getActiveNetworkInfo();
        return mWifi == null || !(mWifi.getType() == ConnectivityManager.TYPE_WIFI || mWifi.getType() == ConnectivityManager.TYPE_ETHERNET);
    }

    /**
     * Chooses the editor for one of five table names, gives it the table and activity, and calls
     * revokeConfirmation with the record id. Any other table name leaves fragment null, so
     * setTableName throws. Every exception is caught, printed only on an emulator, shown through
     * activity.showError, and answered with false.
     */
    public static boolean launchEditor(MainActivity activity, long recordId, String tableName) {
        try {
            DocumentFormFragment fragment = null;
            if ("T14".equals(tableName)) {
                fragment = new TransactionFragment();
            } else if ("T18".equals(tableName)) {
                fragment = new TransferFragment();
            } else if ("T19".equals(tableName)) {
                fragment = new ExchangeFragment();
            } else if ("T9".equals(tableName)) {
                fragment = new DealFragment();
            } else if ("T10".equals(tableName)) {
                fragment = new PurchaseFragment();
            }
            fragment.setTableName(tableName);
            fragment.setMainActivity(activity);
            fragment.revokeConfirmation(recordId);
            return true;
        } catch (Exception e) {
            if (HandyApplication.isEmulator()) {
                e.printStackTrace();
            }
            activity.showError("ERROR: " + e.getMessage());
            return false;
        }
    }

    /**
     * K6 holds the T4 id of the base currency. Zero means none was chosen and raises a
     * RuntimeException before any query runs; otherwise the C2 code of that row is returned.
     */
    public static String getBaseCurrencyCode(MainActivity activity) {
        long baseCurrencyId = activity.getAppPrefs().getLong("K6", 0L);
        if (baseCurrencyId == 0) {
            throw new RuntimeException("Base currency not set!");
        }
        Cursor cursor = HandyApplication.getDatabase().getReadableDatabase().query("T4", null, "id = '" + baseCurrencyId + "'", null, null, null, null);
        cursor.moveToFirst();
        String currency = cursor.getString(cursor.getColumnIndex("C2"));
        cursor.close();
        return currency;
    }

    /**
     * Takes the newest T5 row for the currency (C46) whose C25 is not after date and returns its
     * C4 text, or "1" when there is none. For example, with rows at C25 100 ("1.1") and 200
     * ("1.2"), date 150 gives "1.1" and date 50 gives "1".
     */
    public static String findRateValue(Long baseCurrencyId, Long date) {
        String rateValue = "1";
        String sql = "SELECT * FROM T5 WHERE " + "C46" + " = '" + String.valueOf(baseCurrencyId) + "' "
                + " AND C25 <= '" + String.valueOf(date) + "' ORDER BY C25 " + " DESC LIMIT 1 ";
        Cursor cursor = HandyApplication.getDatabase().getReadableDatabase().rawQuery(sql, new String[]{});
        if (cursor != null) {
            try {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    rateValue = cursor.getString(cursor.getColumnIndex("C4"));
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return rateValue;
    }

    public static boolean isWifiOrEthernet(Context context) {
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connManager.getActiveNetworkInfo();
        return activeNetwork.getType() == ConnectivityManager.TYPE_WIFI || activeNetwork.getType() == ConnectivityManager.TYPE_ETHERNET;
    }

    /**
     * Returns true when there is no active network or its type is none of Wi-Fi, Ethernet or
     * mobile, so a mobile connection yields false.
     */
    public static boolean isCellular(Context context) {
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connManager.getActiveNetworkInfo();
        return activeNetwork == null || !(activeNetwork.getType() == ConnectivityManager.TYPE_WIFI || activeNetwork.getType() == ConnectivityManager.TYPE_ETHERNET || activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE);
    }

    public static boolean isMobile(Context context) {
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connManager.getActiveNetworkInfo();
        return activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    /**
     * Makes the next isGuideEnabled, isSmartGridEnabled and isLearnHintShown calls reread
     * preferences, so call it after those settings change. The trash flag stays cached.
     */
    public static void clearCachedFlags() {
        guideEnabled = null;
        smartGridEnabled = null;
        learnHintShown = null;
    }

    @Override
    public void refresh() {

    }

    /**
     * Returns 3 for Ethernet, 2 for Wi-Fi, 1 for mobile and 0 for anything else, including no
     * network or one that is not connected. setConnectionStatus maps these same codes to a label.
     */
    protected int getConnectionType() {
        ConnectivityManager connManager = (ConnectivityManager) getMainActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            if (networkInfo.getType() == ConnectivityManager.TYPE_ETHERNET) {
                return 3;
            } else if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                return 2;
            } else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                return 1;
            }
        }
        return 0;
    }

    /**
     * The dialog appears until the user taps the positive button, which stores S53 and sets the
     * static cache so later calls return at once without a dialog. The negative button only
     * dismisses, so the dialog returns next time. The class name serves as the fragment tag.
     */
    protected void showTrashConfirm() {
        if (!isTrashLearned()) {
            ConfirmDialog.newInstance(getString(R.string.confirm_msg), getString(R.string.trash_learned_notification),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The dialog is cast to the support AlertDialog to reach the pressed
                            // button as the source view for haptic feedback.
                            getMainActivity().hapticFeedback(((android.support.v7.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE));
                            BaseActivity.getDefaultPrefs().edit().putBoolean("S53", true).apply();
                            trashLearned = true;
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            getMainActivity().hapticFeedback(((android.support.v7.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE));
                            dialog.dismiss();
                        }
                    }).show(getMainActivity().getSupportFragmentManager(), this.getClass().getName());
        }
    }

    /**
     * Writes the T17 template row templateId: C96 gets docTime, L28 the planned date moved forward
     * one period, and L16 the alarm time from TaskDocumentFragment.calculateAlarmTime. For
     * example, a weekly template planned for day D moves to D plus 7 days. It runs on the caller's
     * database handle and returns the new planned date.
     */
    public long advanceTemplateSchedule(SQLiteDatabase db, String repetition, String alarmKey, long plannedDate, long alarmDate, long templateId, long docTime) {
        // The next planned date is advanced from plannedDate, and the next alarm date from
        // alarmDate.
        long nextPlannedDate = advanceByPeriod(repetition, plannedDate);
        long advancedAlarmDate =  advanceByPeriod(repetition, alarmDate);
        SQLiteStatement updateStmt = db.compileStatement("UPDATE " + "T17"
                + " SET " + "C96" + " =?,"
                + "L28" + " =?,"
                + "L16" + " =?"
                + " WHERE " + "id" + " = ? ");
        updateStmt.bindLong(1, docTime);
        updateStmt.bindLong(2, nextPlannedDate);
        long nextAlarmDate = TaskDocumentFragment.calculateAlarmTime(alarmKey, nextPlannedDate, advancedAlarmDate);
        updateStmt.bindLong(3, nextAlarmDate);
        updateStmt.bindLong(4, templateId);
        updateStmt.execute();
        // Marks the dashboard to refresh the next time it is shown, since the template's dates
        // changed.
        DashboardFragment.refreshOnShow = true;
        return nextPlannedDate;
    }

    /**
     * Null, empty or unrecognised codes return date unchanged, so a template with no repetition
     * keeps its date. Otherwise it adds 1, 7 or 14 days, or 1 or 3 months, or 1 year, through
     * AppUtils.
     */
    protected long advanceByPeriod(String repetition, long date) {
        if (repetition == null || "".equals(repetition))
            return date;
        if (Repetition.DAILY.getCode().equals(repetition)) {
            return AppUtils.addDays(new Date(date), 1).getTime();
        } else if (Repetition.WEEKLY.getCode().equals(repetition)) {
            return AppUtils.addDays(new Date(date), 7).getTime();
        } else if (Repetition.BIWEEKLY.getCode().equals(repetition)) {
            return AppUtils.addDays(new Date(date), 14).getTime();
        } else if (Repetition.MONTHLY.getCode().equals(repetition)) {
            return AppUtils.addMonths(new Date(date), 1).getTime();
        } else if (Repetition.QUARTERLY.getCode().equals(repetition)) {
            return AppUtils.addMonths(new Date(date), 3).getTime();
        } else if (Repetition.YEARLY.getCode().equals(repetition)) {
            return AppUtils.addYears(new Date(date), 1).getTime();
        }
        return date;
    }

    /**
     * Each load*Ids method below is loadRelatedIds bound to one table.
     */
    public ArraySet<Long> loadPartyIds(long rootId, int depth) {
        return loadRelatedIds(rootId, depth, "T8");
    }

    // Collects the id and its descendants, level by level, up to the given depth
    protected ArraySet<Long> loadRelatedIds(long rootId, int depth, String tableName) {
        // The root is always in the result, even when smart grid is off and no query runs. Each
        // pass asks for the children of every id gathered so far, so earlier levels are queried
        // again and the ArraySet removes duplicates. For example, root 1 with child 2 and
        // grandchild 3 at depth 2 gives {1,2} after pass one and {1,2,3} after pass two.
        ArraySet<Long> result = new ArraySet<>();
        result.add(rootId);
        if (isSmartGridEnabled()) {
            for (int i = 0; i < depth; i++) {
                String selection = "C19" + " IN " + idListToSql(result);
                selection += " AND (C24 != '1' OR C24 IS NULL )";
                Cursor cursor = HandyApplication.getDatabase().getReadableDatabase().query(tableName, null, selection, null, null, null, null);
                // A pass finding no rows means the collected ids have no live children at all, so
                // later passes could add nothing.
                if (cursor == null || cursor.getCount() <= 0) {
                    if (cursor != null) {
                        cursor.close();
                    }
                    return result;
                }
                while (cursor.moveToNext()) {
                    long subId = cursor.getLong(cursor.getColumnIndex("id"));
                    result.add(subId);
                }
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Builds an SQL IN list of quoted ids, for example {1, 2} becomes ('1','2'). A null or empty
     * set gives "()".
     */
    public String idListToSql(ArraySet<Long> result) {
        StringBuilder sql = new StringBuilder("(");
        if (result != null) {
            for (Long aLong : result) {
                // A length above 1 means at least one id follows the opening parenthesis, so a
                // separator is needed.
                if (sql.length() > 1) {
                    sql.append(",");
                }
                sql.append("'").append(aLong).append("'");
            }
        }
        return sql.append(")").toString();
    }

    /**
     * Collects the form's values with appendViewValue and returns their SHA-256 as lowercase hex,
     * so equal collected values always give equal strings. The text is encoded with the platform
     * default charset.
     */
    public String hashViewValues(View view, String tag) {
        String buffer = appendViewValue(view, new StringBuilder());
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(buffer.getBytes());
            // Signum 1 makes the digest read as a positive number, and %064x pads leading zeros so
            // the result is always 64 characters.
            BigInteger bigInt = new BigInteger(1,hash);
            return String.format("%064x", bigInt);
        } catch (NoSuchAlgorithmException e) {
            // fallback: plain sum of the characters
            int hashCode = 0;
            for (int i = 0; i < buffer.length(); ++i) {
                hashCode += buffer.charAt(i);
            }
            return String.valueOf(hashCode);
        }
    }

    /**
     * Appends one value per recognised widget and recurses into other ViewGroups. Each child gets
     * a fresh builder whose text is appended here, and views of any other type add nothing. The
     * widget checks come first, so a widget of those types is read as one value even if it is also
     * an EditText or ViewGroup. The whole accumulated text is returned.
     */
    public String appendViewValue(View view, StringBuilder result) {
        if (view instanceof CalculatorBox) {
            result.append(((CalculatorBox) view).getDigitalValue());
        } else if (view instanceof SelectBox) {
            result.append((((SelectBox) view).getEntityName()));
        } else if (view instanceof DateTimeBox) {
            result.append(((DateTimeBox) view).getTimeOrZero());
        } else if (view instanceof SpinnerBox) {
            result.append((((SpinnerBox) view).getEntityKey()));
        } else if (view instanceof EditText) {
            result.append(((EditText) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                result.append(appendViewValue(((ViewGroup) view).getChildAt(i), new StringBuilder()));
            }
        }
        return result.toString();
    }

    /**
     * Returns amount unchanged when either currency is null or both match. Missing rates are
     * looked up in T5 for transDate. The result is amount times (from ÷ to rounded to 10 places),
     * rounded half-up to 2 places. For example, 100 with rates 1.1 and 0.9 gives 100 ×
     * 1.2222222222 = 122.22.
     */
    public BigDecimal convertAmount(Long transDate, BigDecimal amount, Long sourceCurrencyId, Long currencyId, BigDecimal exchangeRateFrom, BigDecimal exchangeRateTo) {
        if (sourceCurrencyId == null || currencyId == null || currencyId.equals(sourceCurrencyId)) {
            return amount;
        }
        if(exchangeRateFrom == null){
            exchangeRateFrom = getExchangeRateValue(sourceCurrencyId, transDate);
        }
        if(exchangeRateTo == null){
            exchangeRateTo = getExchangeRateValue(currencyId, transDate);
        }
        // A zero target rate would make divide throw ArithmeticException, so the amount comes back
        // unconverted.
        if (BigDecimal.ZERO.compareTo(exchangeRateTo)  == 0) {
             return amount;
        }
        return amount.multiply(exchangeRateFrom.divide(exchangeRateTo, 10, RoundingMode.HALF_UP)).setScale(2, RoundingMode.HALF_UP);
    }

    /**
     * Multiplies by the remembered rate, or else by the dated rate of the source currency. No
     * rounding is applied, so 10.50 × 1.25 returns 13.1250 with the scales added.
     */
    protected BigDecimal convertAmountWithRate(Long transDate, BigDecimal amount, Long sourceCurrencyId, BigDecimal exchangeRateRemembered) {
        return amount.multiply(
                exchangeRateRemembered == null ? getExchangeRateValue(sourceCurrencyId, transDate) : exchangeRateRemembered);
    }

    /**
     * Any code other than 1, 2 or 3 is shown as offline.
     */
    protected void setConnectionStatus(int connType, TextView connectionStatusBox) {
        switch (connType) {
            case 1:
                connectionStatusBox.setText(R.string.connection_status_mobile);
                connectionStatusBox.setTextColor(AppUtils.getAppColor(R.color.balance));
                break;
            case 2:
                connectionStatusBox.setText(R.string.connection_status_wifi);
                connectionStatusBox.setTextColor(AppUtils.getAppColor(R.color.income));
                break;
            case 3:
                connectionStatusBox.setText(R.string.connection_status_ethernet);
                connectionStatusBox.setTextColor(AppUtils.getAppColor(R.color.income));
                break;
            case 0:
            default:
                connectionStatusBox.setText(R.string.connection_status_offline);
                connectionStatusBox.setTextColor(AppUtils.getAppColor(R.color.expense));
                break;
        }
    }

    @Override
    public void attachActivity(Activity activity) {
    }

    /**
     * Only when B58 is not true in args and I70 is enabled, the saved I71 tab and I72 position are
     * copied into B5 and B6. A stored value below zero, including the default -1 for a missing
     * value, is skipped, so whatever args already held stays.
     */
    protected void applySavedSelection(Bundle args) {
        SharedPreferences confPrefs = BaseActivity.getDefaultPrefs();
        if (!args.getBoolean("B58", false)) {
            if (confPrefs.getBoolean("I70", false)) {
                long startTab = confPrefs.getLong("I71", -1L);
                long startPos = confPrefs.getLong("I72", -1L);
                if (startTab >= 0) {
                    args.putLong("B5", startTab);
                }
                if (startPos >= 0) {
                    args.putLong("B6", startPos);
                }
            }
        }
    }

    public void hideScrollBar(RecyclerView recyclerView) {
        recyclerView.setVerticalScrollBarEnabled(false);
    }

    public void setTrashMenuTitle(MenuItem trashItem, boolean trashVisible) {
        if (trashVisible) {
            trashItem.setTitle(getString(R.string.trash_exit));
        } else {
            trashItem.setTitle(getString(R.string.trash));
        }
    }

    /**
     * Follows the same type order as appendViewValue, resetting each widget instead of reading it.
     * A SpinnerBox is repopulated with an empty list.
     */
    public void clearValue(View view) {
        if (view instanceof CalculatorBox) {
            ((CalculatorBox) view).setTextSilently("");
        } else if (view instanceof SelectBox) {
            ((SelectBox) view).setEntity(null, "");
        } else if (view instanceof DateTimeBox) {
            ((DateTimeBox) view).setTimeAndRefresh(null);
        } else if (view instanceof SpinnerBox) {
            ((SpinnerBox) view).populate(new ArrayList<>(), null);
        } else if (view instanceof EditText) {
            ((EditText) view).setText("");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                clearValue(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /**
     * The view must contain a GridLayout smart_grid and a ScrollView smart_scroll. Every grid
     * child must be a LinearLayout whose first child is an ImageView handle, otherwise the casts
     * throw. Long-pressing a handle uses SmartGridLongClickListener, and drops go to one shared
     * drag listener. The saved order is applied last.
     */
    public void setupSmartGrid(View view, String gridOrderPref, Integer[] initialOrder) {
        GridLayout gridView = view.findViewById(R.id.smart_grid);
        ScrollView smartScroll = view.findViewById(R.id.smart_scroll);
        smartScroll.setSmoothScrollingEnabled(true);
        SmartGridDragListener dragListener = new SmartGridDragListener(gridView, smartScroll, gridOrderPref, initialOrder);
        gridView.setOnDragListener(dragListener);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            setDragListenerRecursive(gridView, dragListener);
        }
        for (int i = 0; i < gridView.getChildCount(); i++) {
            LinearLayout gridBox = (LinearLayout) gridView.getChildAt(i);
            ImageView moveIcon = (ImageView) gridBox.getChildAt(0);
            if (moveIcon != null) {
                moveIcon.setOnLongClickListener(new SmartGridLongClickListener());
            }
        }
        restoreGridOrder(gridView, gridOrderPref, initialOrder);
    }

    /**
     * Finds the box whose id is id6 and moves it to index when index is below the grid's row
     * count, or to the end otherwise. A missing id does nothing. For example, with 4 rows, index 1
     * inserts at position 1 and index 5 appends.
     */
    public void moveViewToIndex(GridLayout gridView, int index, int id6) {
        View smartGridBox = gridView.findViewById(id6);
        if (smartGridBox != null) {
            if (index < gridView.getRowCount()) {
                gridView.removeView(smartGridBox);
                gridView.addView(smartGridBox, index);
            } else {
                gridView.removeView(smartGridBox);
                gridView.addView(smartGridBox);
            }
        }
    }

    /**
     * The preference name stores comma-separated indexes into order, and entry i moves the view
     * with id order[value] to position i. For example, "2,0,1" with order {A, B, C} places C, then
     * A, then B. Empty or out-of-range entries are skipped, and a non-numeric entry makes
     * Integer.valueOf throw NumberFormatException.
     */
    public void restoreGridOrder(GridLayout gridView, String name, Integer[] order) {
        String savedOrder = BaseActivity.getDefaultPrefs().getString(name, null);
        if (savedOrder != null && savedOrder.trim().length() > 0) {
            String[] positionsStr = savedOrder.split(",");
            for (int i = 0; i < positionsStr.length; ++i) {
                if (positionsStr[i] != null && positionsStr[i].length() > 0) {
                    int value = Integer.valueOf(positionsStr[i]);
                    if (value >= 0 && value < order.length) {
                        moveViewToIndex(gridView, i, order[value]);
                    }
                }
            }
        }
        // equalize the heights of all boxes except the comment box
        gridView.post(new Runnable() {
            @Override
            public void run() {
                // Posted so it runs after layout, since before the first layout pass every height
                // reads 0.
                int maxHeight = 0;
                for (int i = 0; i < gridView.getChildCount(); ++i) {
                    View smartGridBox = gridView.getChildAt(i);
                    if (R.id.comment_smart_box == smartGridBox.getId()) {
                        continue;
                    }
                    if (smartGridBox.getHeight() > maxHeight) {
                        maxHeight = smartGridBox.getHeight();
                    }
                }
                // If no box has been measured, heights are left alone rather than forced to 0.
                if (maxHeight > 0) {
                    for (int i = 0; i < gridView.getChildCount(); ++i) {
                        View smartGridBox = gridView.getChildAt(i);
                        if (R.id.comment_smart_box == smartGridBox.getId()) {
                            continue;
                        }
                        GridLayout.LayoutParams lp = ((GridLayout.LayoutParams) smartGridBox.getLayoutParams());
                        lp.height = maxHeight;
                        smartGridBox.setLayoutParams(lp);
                    }
                }
            }
        });
    }

    /**
     * Gives the showcase the StudyTheme style and puts the OK button at the top right with a 48dp
     * top margin and a 16dp right margin. For example, density 2 gives 32 pixels per 16dp, so the
     * margins are 96 and 32 pixels.
     */
    protected void setupOkButton(ShowcaseView dialog) {
        dialog.setStyle(R.style.StudyTheme);
        dialog.forceTextPosition(3);
        RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        buttonParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        buttonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        // intValue truncates, so a density of 1.33 yields 21 rather than 21.28 pixels.
        int dpToPixel = Float.valueOf(getResources().getDisplayMetrics().density * 16).intValue();
        buttonParams.setMargins(0, dpToPixel * 3, dpToPixel, 0);
        dialog.setButtonPosition(buttonParams);
        dialog.setButtonText(getString(R.string.ok));
    }

    /**
     * Copies the record's currency into B55 and id into B1, removing each key when the value is
     * null so nothing is left from an earlier record. It always drops any B51 bundle. A null
     * record changes nothing, and missing arguments are first replaced by a new Bundle.
     */
    @Override
    public void applyRecord(MoneyRecord record) {
        if (record != null) {
            Bundle args = getArguments();
            if (args == null) {
                args = new Bundle();
                setArguments(args);
            }
            if (record.currency != null) {
                args.putString("B55", record.currency);
            } else {
                args.remove("B55");
            }
            if (record.id != null) {
                args.putLong("B1", record.id);
            } else {
                args.remove("B1");
            }
            if (args.getBundle("B51") != null) {
                args.remove("B51");
            }
        }
    }

    public void showSnackbar(String text, View.OnClickListener undoListener, String undoText) {
        if (getActivity() != null) {
            getMainActivity().showSnackbar(text, undoListener, undoText);
        }
    }

    /**
     * KIM is the same key that isDirty reads.
     */
    public void setRetainFlag(boolean retainFlag) {
        getArguments().putBoolean("KIM", retainFlag);
    }

    public void showMessage(String message) {
        if (getActivity() != null) {
            getMainActivity().showMessage(message);
        }
    }

    public ArraySet<Long> loadPersonIds(long rootId, int depth) {
        return loadRelatedIds(rootId, depth, "T32");
    }

    public void performHaptic(View fromView) {
        if (getMainActivity() != null) {
            getMainActivity().hapticFeedback(fromView);
        }
    }

    /**
     * IVP is the same key that isVisibleFlag reads, and onHiddenChanged, onPause and onResume
     * check it.
     */
    @Override
    public void setEditable(boolean visibleFlag) {
        getArguments().putBoolean("IVP", visibleFlag);
    }

    /**
     * Can be called from a worker thread because the message is posted to the UI thread. If the
     * fragment is detached at call time the message is dropped, and showMessage checks again when
     * it runs.
     */
    protected void postMessage(final String text) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showMessage(text);
                }
            });
        }
    }

    public ArraySet<Long> loadAccountIds(long rootId, int depth) {
        return loadRelatedIds(rootId, depth, "T2");
    }

    public void onViewTouched(View fromView) {
        performHaptic(fromView);
    }

    /**
     * When detached, the text is printed to standard output on an emulator and otherwise
     * discarded. showOrSaveError below shows a toast instead.
     */
    public void showError(String text) {
        if (getActivity() != null) {
            getMainActivity().showError(text);
        } else  if (HandyApplication.isEmulator()) {
            System.out.println(" -- ERROR -- " + text);
        }
    }

    /**
     * With portrait true it requests landscape when the rotation and configuration show a
     * landscape natural orientation (rotation 0/180 with landscape, or 90/270 with portrait), and
     * portrait otherwise. For example, a phone turned to rotation 90 with landscape configuration
     * is requested as portrait. With portrait false the lock is released.
     */
    protected void lockOrientation(boolean portrait) {
        if (getActivity() != null) {
            if (!getMainActivity().isFinishingOrDestroyed()) {
                if (portrait) {
                    int rotation = getMainActivity().getWindow().getWindowManager().getDefaultDisplay().getRotation();
                    Configuration config = getResources().getConfiguration();
                    if (((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) && config.orientation == Configuration.ORIENTATION_LANDSCAPE) || ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) && config.orientation == Configuration.ORIENTATION_PORTRAIT)) {
                        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    } else {
                        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    }
                } else {
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                }
            }
        }
    }

    @Override
    public boolean isDirty() {
        return getArguments().getBoolean("KIM",false);
    }

    public ArraySet<Long> loadCategoryIds(long rootId, int depth) {
        return loadRelatedIds(rootId, depth, "T6");
    }

    protected void postError(final String text) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showError(text);
                }
            });
        }
    }

    public boolean isVisibleFlag() {
        return getArguments().getBoolean("IVP", false);
    }

    public ArraySet<Long> loadProjectIds(long rootId, int depth) {
        return loadRelatedIds(rootId, depth, "T24");
    }

    @Override
    public void requestReload() {
        reloadPending = true;
    }

    /**
     * Unlike showError, a detached fragment still shows the text as a toast through the
     * application context.
     */
    protected void showOrSaveError(final String text) {
        if (getActivity() != null) {
            showError(text);
        } else {
            BaseActivity.showCustomToast(HandyApplication.getAppContext(), text, true, false);
        }
    }

    protected ArraySet<Long> loadGoodsIds(long rootId, int depth) {
        return loadRelatedIds(rootId, depth, "T7");
    }

    /**
     * setTabsHidden only ever sets HTA to true; nothing in this class sets it back to false.
     */
    public boolean isTabsHidden() {
        return getArguments().getBoolean("HTA", false);
    }

    public void setTabsHidden() {
        getArguments().putBoolean("HTA", true);
    }

    /**
     * Replaces the current screen with DashboardFragment through MainActivity.replaceFragment.
     */
    protected void openSettings() {
        getMainActivity().replaceFragment(DashboardFragment.class, true);
    }

    /**
     * Each lazy getter reads its default preference once: S59 defaults to false, while S54 and S55
     * default to true.
     */
    protected boolean isLearnHintShown() {
        if (learnHintShown == null) {
            learnHintShown = BaseActivity.getDefaultPrefs().getBoolean("S59", false);
        }
        return learnHintShown;
    }

    public boolean isGuideEnabled() {
        if (guideEnabled == null) {
            SharedPreferences defPrefs = BaseActivity.getDefaultPrefs();
            guideEnabled = defPrefs.getBoolean("S54", true);
        }
        return guideEnabled;
    }

    public boolean isSmartGridEnabled() {
        if (smartGridEnabled == null) {
            SharedPreferences defPrefs = BaseActivity.getDefaultPrefs();
            smartGridEnabled = defPrefs.getBoolean("S55", true);
        }
        return smartGridEnabled;
    }

    public boolean isFragmentReady() {
        return getMainActivity() != null && !getMainActivity().isFinishingOrDestroyed() && isAdded();
    }

    /**
     * The host activity must be a MainActivity, otherwise the cast throws. While detached
     * getActivity() is null, so the callers here check for null first.
     */
    public MainActivity getMainActivity() {
        return (MainActivity) getActivity();
    }

    @Override
    public String getTitle() {
        return getClass().getName();
    }

    /**
     * When the fragment is shown again and IVP is not set, the title is refreshed after a delay,
     * and unless HTA is set the activity's tabs are hidden.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            if (!isVisibleFlag()) {
                scheduleTitleUpdate();
                if (!isTabsHidden()) {
                    hideTabs();
                }
            }
        }
    }

    /**
     * Acts only while the tab bar is visible. It hides the bar, drops its tabs and detaches the
     * selection listener so another screen's handler cannot fire.
     */
    protected void hideTabs() {
        if (getMainActivity() != null && !getMainActivity().isFinishingOrDestroyed()) {
            TabLayout tabLayout = getMainActivity().findViewById(R.id.tabs);
            if (tabLayout != null && tabLayout.getVisibility() == View.VISIBLE) {
                tabLayout.setVisibility(View.GONE);
                tabLayout.removeAllTabs();
                tabLayout.setOnTabSelectedListener(null);
            }
        }
    }

    protected void clearTabListener() {
        TabLayout tabLayout = getMainActivity().findViewById(R.id.tabs);
        if (tabLayout != null) {
            tabLayout.setOnTabSelectedListener(null);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only fragments with HTA set and IVP unset clear the tab listener on pause.
        if (isTabsHidden() && !isVisibleFlag()) {
            clearTabListener();
        }
    }

    @Override
    public void onResume() {
        // The title update is scheduled before super.onResume, and its Runnable checks attachment
        // again when it runs.
        if (!isVisibleFlag() && !isHidden()) {
            scheduleTitleUpdate();
        }
        super.onResume();
        isVisibleFlag();
        if (getMainActivity() != null && !getMainActivity().isFinishingOrDestroyed()) {
            // Clearing the activity markers and this fragment's copies here means isRestoredFlag
            // and isRestoredFlagD read true only between onStart and this point.
            getMainActivity().clearRestarted();
            getMainActivity().clearOrientationChanged();
            restoredFlag  = false;
            restoredFlagD = false;
            if (!isTabsHidden() && !isHidden()) {
                hideTabs();
            }
            if (!isHidden()) {
                getMainActivity().clearPasswordShown();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Copies the activity's markers now, before onResume clears them on the activity.
        restoredFlag = getMainActivity().wasRestarted();
        restoredFlagD = getMainActivity().isOrientationChanged();
    }

    public String getAppName() {
        return getActivity().getString(R.string.app_name);
    }

    @Override
    public int getPosition() {
        return R.string.app_name;
    }

    /**
     * Runs updateTitle 300 ms later on the calling thread's Looper, and only when an action bar
     * exists. The activity and attachment are checked again at run time because the fragment may
     * have gone away in the meantime.
     */
    protected void scheduleTitleUpdate() {
        if (getActionBarOrNull() != null) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getMainActivity() != null && !getMainActivity().isFinishingOrDestroyed() && isAttached()) {
                        updateTitle();
                    }
                }
            }, 300);
        }
    }

    /**
     * By default the title is the application name; subclasses can override to show their own.
     */
    protected void updateTitle() {
        if (getMainActivity() != null) {
            getMainActivity().setTitle(getAppName());
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisible) {
        super.setUserVisibleHint(isVisible);
    }

    protected boolean isAttached() {
        return isAdded();
    }

    protected android.support.v7.app.ActionBar getActionBarOrNull() {
        return getMainActivity() == null ? null : getMainActivity().getSupportActionBar();
    }

    protected boolean isRestoredFlag() {
        return restoredFlag;
    }

    protected boolean isRestoredFlagD() {
        return restoredFlagD;
    }

    public boolean isMainActivityBusy() {
        return getMainActivity() != null && getMainActivity().isAnimationsEnabled();
    }

    /**
     * Uses the fragment root's window token, so nothing happens before the view exists or after it
     * is destroyed.
     */
    public void hideKeyboard() {
        View view = getView();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    /**
     * SHOW_FORCED with HIDE_IMPLICIT_ONLY opens the keyboard when it is hidden and closes it when
     * it is shown.
     */
    public void toggleKeyboard() {
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        }
    }
}
