/*
 * Turns incoming text messages, from the SMS inbox or from stored or live push notifications, into
 * money documents by matching each one against import rules grouped by sender. The public entry
 * points pick the database and the rule source, then reach importSms or importMessage. loadRules
 * must run before importMessage, because it fills rulesBySender. importMessage filters by keywords
 * and hands the first matching rule to saveTransfer, savePurchase or saveTransaction. Each of
 * these inserts a document, posts it unless review is needed, may add a notification row, and may
 * call saveCorrection to reconcile a parsed balance. A static running flag, taken through
 * acquireLock, stops inbox imports from overlapping.
 */
package com.beldetec.money.catalog.sms;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.beldetec.money.ActivityHost;
import com.beldetec.money.BaseActivity;
import com.beldetec.money.HandyApplication;
import com.beldetec.money.MainActivity;
import com.beldetec.money.PinLockActivity;
import com.beldetec.money.R;
import com.beldetec.money.dashboard.DashboardFragment;
import com.beldetec.money.dashboard.NotificationAction;
import com.beldetec.money.transaction.DocumentFormFragment;
import com.beldetec.money.transaction.TransactionDirection;
import com.beldetec.money.transaction.TransactionKind;
import com.beldetec.money.document.exchange.ExchangeFragment;
import com.beldetec.money.document.list.TransactionFragment;
import com.beldetec.money.purchase.PurchaseFragment;
import com.beldetec.money.transfer.TransferFragment;
import com.beldetec.money.query.MoneyDatabase;
import com.beldetec.money.util.AppUtils;
import com.beldetec.money.util.MoneyFormat;

import java.math.BigDecimal;
import java.util.ArrayList;

/**
 * All per-run state lives in instance fields, so an instance handles one import at a time. The
 * running flag is static and is shared by every instance.
 */
public class SmsImporter {
    /**
     * Host used by showMessage first and handed to the posting fragments. It is assigned by
     * importSms and importPendingPush, and it is null for runs started through openCompany.
     */
    private MainActivity activity;

    /**
     * Assigned only by startImport. It is used for badge and dashboard refreshes after an inbox
     * import, and as the fallback target of showMessage.
     */
    private MainActivity uiActivity;

    /**
     * Source of string resources and preferences. It is set by importSms, importPush and
     * importPendingPush before any save method reads it.
     */
    private Context context;
    /**
     * Chosen by each entry point. openCompany can point it at a company-specific database instead
     * of the default one.
     */
    private MoneyDatabase database;
    /**
     * Filters rules in loadRules against column M48. A null value is treated as DataSource.SMS.
     */
    private DataSource source;
    /**
     * Rebuilt on every loadRules call and null until the first one, so importMessage depends on
     * loadRules having run.
     */
    private android.support.v4.util.ArrayMap<String, ArrayList<ImportRule>> rulesBySender = null;

    /**
     * When true, the count message appears only if at least one document was created.
     */
    private boolean silentMode = false;

    /**
     * Company id recorded by openCompany for a non-zero id. runImportOnce compares it with
     * preference S17 to choose where the last-import mark is kept.
     */
    private Long lastSyncId = null;

    /**
     * Static busy flag, set only inside the synchronized acquireLock and cleared in finally blocks
     * by the callers that took it.
     */
    private static boolean running = false;

    /**
     * Reads inbox messages dated at or after fromDate, where 0 means all of them, and passes each
     * through importMessage. It then reports the count and refreshes the UI. It returns the number
     * of documents created, and returns 0 when the host is busy, the tier check fails, the host is
     * finishing, or READ_SMS is not granted.
     */
    private int importSms(MainActivity activity, Context context, long fromDate) {
        this.activity = activity;
        this.context = context;

        // With a host, a busy host aborts the run. Without one, the run is skipped whenever
        // PinLockActivity.isTierBelow27() is true.
        if (activity != null) {
            if (activity.isBusy()) return 0;
        } else if (PinLockActivity.isTierBelow27()) {
            return 0;
        }

        if (AppUtils.hasPermission(HandyApplication.getAppContext(), Manifest.permission.READ_SMS)) {
            Uri uri = Uri.parse("content://sms/inbox");

            int messageCount = 0;

            // A null selection returns the whole inbox. Ascending date order makes older messages
            // run first, so the running count and the documents follow arrival order.
            Cursor cur = HandyApplication.getAppContext().getContentResolver().query(uri, null,
                    fromDate == 0 ? null : "date >= '" + fromDate + "' ",
                    null,
                    "date ASC");

            if ((cur != null) && (cur.moveToFirst())) {

                // A host that is already finishing ends the run before any rule is loaded or any
                // document written, and the cursor is closed first.
                if (activity != null && activity.isFinishingOrDestroyed()) {
                    cur.close();
                    return 0;
                }

                // Rules are loaded only when there is at least one message, so an empty inbox
                // never queries the rule table.
                loadRules();

                for (int i = 0; i < cur.getCount(); i++) {
                    String sender = cur.getString(cur.getColumnIndexOrThrow("address"));
                    String textBody = cur.getString(cur.getColumnIndexOrThrow("body"));
                    long messageDate = cur.getLong(cur.getColumnIndexOrThrow("date"));
                    long id = cur.getLong(cur.getColumnIndexOrThrow("_id"));

                    // importMessage returns the count passed in, plus one when this message
                    // produced a document.
                    messageCount = importMessage(messageCount, sender, textBody, messageDate, id);

                    cur.moveToNext();
                }
            }
            if (cur != null) {
                cur.close();
            }

            // Because && binds tighter than ||, this reads as (activity set and not silent) or
            // (silent, count above 0 and activity set). For example, a silent run with 0 imports
            // shows nothing, while a non-silent run shows "0 …".
            if (activity != null && !silentMode || (silentMode && messageCount > 0 && activity != null))
                showMessage(messageCount + " " + context.getString(R.string.new_documents_created));

            // Only startImport assigns uiActivity, so these refreshes follow inbox imports started
            // there. Both updates are posted to the main thread with runOnUiThread.
            if (uiActivity != null && messageCount > 0) {
                DashboardFragment.refreshPayments = true;
                uiActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        uiActivity.updateNotificationBadge();
                    }
                });

                ActivityHost host = uiActivity.getCurrentFragment();
                // Only a dashboard that is currently shown gets its adapter notified. The
                // instanceof test already rejects null.
                final DashboardFragment f = (host != null && host instanceof DashboardFragment) ? (DashboardFragment) host : null;
                if (f != null) {
                    uiActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            f.adapter.notifyDataSetChanged();
                        }
                    });
                }
            }

            return messageCount;

        } else {
            // Without READ_SMS nothing is queried; the denial is reported and 0 is returned.
            showMessage("SMS: " + context.getString(R.string.access_denied_error));
        }

        return 0;
    }

    /**
     * A message is considered only if its sender exactly equals a rules key and its date.id key is
     * absent from T14, T10 and T18. Rules are tried in list order, which is the L12 order from
     * loadRules. The first rule that passes every check creates a document and ends the loop, so
     * each message yields at most one document.
     */
    private int importMessage(int messageCount, String sender, String textBody, long messageDate, long id) {
        boolean saved = false;

        if (rulesBySender.containsKey(sender) && isNotDuplicate(messageDate, id)) {

            for (ImportRule r : rulesBySender.get(sender)) {

                /* Check for 'must contain' and 'must not contain' keywords */
                if ((r.includeKeywords != null && !"".equals(r.includeKeywords.trim()) && !containsAnyKeyword(textBody, r.includeKeywords, 0)) ||
                        (r.excludeKeywords != null && !"".equals(r.excludeKeywords.trim()) && containsAnyKeyword(textBody, r.excludeKeywords, 0)))
                    continue;

                /* Check for amount keyword, optionally followed by the trailing keyword */
                if (r.amountKeyword == null || "".equals(r.amountKeyword.trim())) {
                    /* no need to check */
                } else if (!textBody.contains(r.amountKeyword)) {
                    // A non-blank amount keyword that is missing from the body rejects the rule
                    // outright.
                    continue;
                } else if (!(r.trailingKeyword == null || "".equals(r.trailingKeyword.trim()) || r.amountKeyword.equals(r.trailingKeyword))) {
                    int idx = textBody.indexOf(r.amountKeyword);
                    // idx is never negative here, since contains() succeeded on the branch above.
                    if (idx > -1) {
                        String substring = textBody.substring(idx + r.amountKeyword.length());
                        if (!substring.contains(r.trailingKeyword)) {
                            continue;
                        }
                    }
                }

                /* Check for required keywords ('*' matches anything) */
                if ((r.requiredKeywords == null || "".equals(r.requiredKeywords.trim()) || containsAnyKeyword(textBody, r.requiredKeywords, 0)) &&
                        (r.matchKeywords == null || "".equals(r.matchKeywords.trim()) || "*".equals(r.matchKeywords) || containsAnyKeyword(textBody, r.matchKeywords, r.ignoreCase))) {

                    // The direction code picks the writer: transfer codes go to T18, the purchase
                    // code goes to T10 plus a line in T11, and every other code goes to T14.
                    if (TransactionDirection.isTransfer(r.direction)) { /* transfer */
                        saveTransfer(messageDate, id, textBody, r);
                        saved = true;
                    } else if (TransactionDirection.PURCHASE.getCode().equals(r.direction)) { /* purchase */
                        savePurchase(messageDate, id, textBody, r);
                        saved = true;
                    } else { /* transaction */
                        saveTransaction(messageDate, id, textBody, r);
                        saved = true;
                    }

                    // saved is always true by this point, so the first rule that passes every
                    // check ends the loop.
                    if (saved) {
                        messageCount += 1;
                        break; /* only one transaction per SMS */
                    }
                }
            }
        }
        return messageCount;
    }

    /**
     * Only exactly 1 counts as set; 0, 2 or any other value reads as false.
     */
    private boolean isFlagSet(int value) {
        return value == 1;
    }

    /**
     * Keywords are separated by semicolons; each piece is trimmed, blank pieces are ignored, and
     * the method returns true at the first hit. With ignoreCase == 1 both sides are upper-cased.
     * For example, " B ;a" against body "xb" matches on "B".
     */
    private boolean containsAnyKeyword(String textBody, String keywords, int ignoreCase) {
        for (String s : keywords.split(";")) {
            if (s != null && !"".equals(s.trim())) {
                if (ignoreCase == 1) {
                    if (textBody.toUpperCase().contains(s.trim().toUpperCase())) return true;
                } else {
                    if (textBody.contains(s.trim())) return true;
                }

            }
        }
        return false;
    }

    /**
     * Rebuilds rulesBySender from the rows of T29, LEFT JOINed to lookup tables that supply
     * display names. It keeps rows whose C24 is not '1' and whose L27 is '1'. M48 must equal the
     * current source code or be null or empty, so source-less rules load for both SMS and push.
     */
    private void loadRules() {
        rulesBySender = new android.support.v4.util.ArrayMap<String, ArrayList<ImportRule>>();

        StringBuilder sb = new StringBuilder();
        sb.append("SELECT a.* ");
        sb.append(",b.C8 AS C47");
        sb.append(",c.C8 AS C27");
        sb.append(",d.C8 AS C76");
        sb.append(",d.L45 AS L45");
        sb.append(",e.C8 AS L68");
        sb.append(",g.C8 AS C66");
        sb.append(",h.C8 AS L83");
        sb.append(",k.C8 AS L85");
        sb.append(",l.C8 AS C87");
        sb.append(" FROM T29 a ");
        sb.append(" LEFT JOIN T4 b ON a.C46 = b.id");
        sb.append(" LEFT JOIN T6 c ON a.C26 = c.id");
        sb.append(" LEFT JOIN T2 d ON a.C75 = d.id");
        sb.append(" LEFT JOIN T2 e ON a.L66 = e.id");
        sb.append(" LEFT JOIN T7 g ON a.C53 = g.id");
        sb.append(" LEFT JOIN T4 h ON a.L82 = h.id");
        sb.append(" LEFT JOIN T6 k ON a.L84 = k.id");
        sb.append(" LEFT JOIN T8 l ON a.C83 = l.id");
        sb.append(" WHERE ");
        sb.append(" (a.C24 != '1' OR a.C24 is null ) ");
        sb.append(" AND a.L27 = '1'");
        // A null source falls back to DataSource.SMS here.
        sb.append(" AND (a.M48 = '" + (source == null ? DataSource.SMS : source).getCode() + "' OR a.M48 IS NULL OR a.M48 = '' ) ");
        sb.append(" ORDER BY ");
        // L12 fixes the order of each sender's list, and therefore which rule importMessage tries
        // first.
        sb.append("L12");

        // Because every join is a LEFT JOIN, a rule whose referenced rows are missing still loads,
        // with null names.
        Cursor cursor = database.getReadableDatabase().rawQuery(sb.toString(), new String[]{});

        if (cursor != null && cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                // The value of column L59 becomes the map key that importMessage compares,
                // exactly, with the message sender.
                String keywordFrom = cursor.getString(cursor.getColumnIndex("L59"));

                if (!rulesBySender.containsKey(keywordFrom)) {
                    rulesBySender.put(keywordFrom, new ArrayList<ImportRule>());
                }

                ImportRule rule = new ImportRule();
                // The rule is added before its fields are set; the list holds the same object, so
                // the later assignments still show through it.
                rulesBySender.get(keywordFrom).add(rule);

                rule.matchKeywords = cursor.getString(cursor.getColumnIndex("L62"));
                rule.amountKeyword = cursor.getString(cursor.getColumnIndex("L61"));
                rule.balanceKeyword = cursor.getString(cursor.getColumnIndex("L81"));
                rule.requiredKeywords = cursor.getString(cursor.getColumnIndex("L63"));
                rule.includeKeywords = cursor.getString(cursor.getColumnIndex("L64"));
                rule.excludeKeywords = cursor.getString(cursor.getColumnIndex("L65"));
                rule.direction = cursor.getString(cursor.getColumnIndex("L20"));

                // Ids are read with getLong and boxed into Long fields. Later code treats 0 as
                // unset: itemId in savePurchase and correctionCategoryId in saveCorrection.
                rule.id = cursor.getLong(cursor.getColumnIndex("id"));
                rule.accountId = cursor.getLong(cursor.getColumnIndex("C75"));
                rule.toAccountId = cursor.getLong(cursor.getColumnIndex("L66"));
                rule.referenceId = cursor.getLong(cursor.getColumnIndex("C42"));
                rule.counterId = cursor.getLong(cursor.getColumnIndex("C83"));
                rule.optionalLinkId = cursor.getLong(cursor.getColumnIndex("L71"));
                rule.itemId = cursor.getLong(cursor.getColumnIndex("C53"));
                rule.currencyId = cursor.getLong(cursor.getColumnIndex("C46"));
                rule.balanceCurrencyId = cursor.getLong(cursor.getColumnIndex("L82"));
                rule.correctionCategoryId = cursor.getLong(cursor.getColumnIndex("L84"));
                rule.categoryId = cursor.getLong(cursor.getColumnIndex("C26"));

                rule.amountMode = cursor.getInt(cursor.getColumnIndex("L58"));
                rule.balanceMode = cursor.getInt(cursor.getColumnIndex("L78"));

                rule.applyBalanceOffset = cursor.getInt(cursor.getColumnIndex("M12"));
                rule.correctByExchange = cursor.getInt(cursor.getColumnIndex("M13"));
                rule.ignoreCase = cursor.getInt(cursor.getColumnIndex("M17"));

                rule.parseOption = cursor.getInt(cursor.getColumnIndex("M49"));

                rule.accountName = cursor.getString(cursor.getColumnIndex("C76"));
                rule.currencyName = cursor.getString(cursor.getColumnIndex("C47"));
                rule.balanceCurrencyName = cursor.getString(cursor.getColumnIndex("L83"));
                rule.trailingKeyword = cursor.getString(cursor.getColumnIndex("L81"));
                rule.correctionCategoryName = cursor.getString(cursor.getColumnIndex("L85"));

                rule.categoryName = cursor.getString(cursor.getColumnIndex("C27"));

                rule.toAccountName = cursor.getString(cursor.getColumnIndex("L68"));
                rule.itemName = cursor.getString(cursor.getColumnIndex("C66"));
                rule.accountBalanceOffset = cursor.getString(cursor.getColumnIndex("L45"));

                // These three flags go through isFlagSet, so only a stored 1 enables body storage,
                // notifications or review mode.
                rule.storeBody = isFlagSet(cursor.getInt(cursor.getColumnIndex("L56")));
                rule.createNotification = isFlagSet(cursor.getInt(cursor.getColumnIndex("L57")));
                rule.needsReview = isFlagSet(cursor.getInt(cursor.getColumnIndex("L55")));
            }
        }

        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Plain holder for one rule row and its joined names, filled only by loadRules.
     */
    public class ImportRule {
        public long id;
        public String matchKeywords; // case-insensitive when ignoreCase == 1, '*' matches anything
        public String amountKeyword;
        public String balanceKeyword;
        public String requiredKeywords;
        public String includeKeywords;
        public String excludeKeywords;
        public String direction;
        public Long accountId;
        public Long toAccountId;
        public Long optionalLinkId; // stored only when preference B42 is on
        public Long referenceId;
        public Long counterId;
        public Long currencyId;
        public Long balanceCurrencyId;
        public Long correctionCategoryId;
        public Long categoryId;
        public Long itemId;

        /**
         * The mode fields and parseOption are passed to SmsTemplateFragment.parseAmount;
         * parseOption becomes a boolean by comparison with 1.
         */
        public int amountMode;
        public int balanceMode;
        /**
         * These three fields are tested against 1 as on-switches, not through isFlagSet.
         */
        public int applyBalanceOffset;
        public int correctByExchange;
        public int ignoreCase;
        public int parseOption;

        public String categoryName;
        public String currencyName;
        public String balanceCurrencyName;
        public String trailingKeyword;
        public String correctionCategoryName;
        public String accountName;
        public String toAccountName;
        public String itemName;
        /**
         * Parsed as an amount and added to the parsed balance in saveCorrection when
         * applyBalanceOffset is 1.
         */
        public String accountBalanceOffset;

        public boolean storeBody;
        public boolean createNotification;
        public boolean needsReview;
    }

    /**
     * Parses the amount and inserts one T14 row inside its own database transaction. Unless the
     * rule needs review, the row is posted through TransactionFragment.markForSync. A notification
     * may follow, and a balance correction runs only when posting succeeded and the rule has a
     * balance keyword and a positive balance currency.
     */
    private void saveTransaction(long messageDate, long id, String textBody, ImportRule r) {
        BigDecimal amount = SmsTemplateFragment.parseAmount(context, textBody, r.parseOption == 1, r.amountMode, r.amountKeyword);

        String amountFormatted = MoneyFormat.formatMoneyAmount(amount);

        ContentValues contentValues = null;

        long rowId = 0;
        boolean isAfterSave = false;

        SQLiteDatabase db = database.getWritableDatabase();

        db.beginTransaction();

        try {
            contentValues = new ContentValues();
            contentValues.put("C96", messageDate);
            contentValues.put("L22", 0);
            contentValues.put("L77", 0);
            // This date.id key is what isNotDuplicate searches for, so the same message is not
            // imported twice.
            contentValues.put("L54", makeKey(messageDate, id));
            contentValues.put("C25", System.currentTimeMillis());

            if (r.storeBody) {
                contentValues.put("L23", textBody);
            }

            contentValues.put("C46", r.currencyId);
            contentValues.put("C75", r.accountId);
            contentValues.put("C26", r.categoryId);

            // Reference and counter ids are written only when positive, so 0 or null leaves those
            // columns unset.
            if (r.referenceId != null && r.referenceId > 0) {
                contentValues.put("C42", r.referenceId);
            }
            if (r.counterId != null && r.counterId > 0) {
                contentValues.put("C83", r.counterId);
            }
            if (BaseActivity.getDefaultPrefs().getBoolean("B42", false) && r.optionalLinkId != null && r.optionalLinkId > 0) {
                contentValues.put("L71", r.optionalLinkId);
            }
            contentValues.put("C74", r.direction);
            contentValues.put("C44", r.id);
            contentValues.put("L10", amountFormatted);

            // SQLiteDatabase.insert returns -1 on failure, which the later rowId > 0 checks
            // exclude.
            rowId = db.insert("T14", null, contentValues);

            db.setTransactionSuccessful();

        } catch (Exception ex) {
            // The exception is reported but not rethrown, so importMessage still counts this
            // message.
            showMessage("SAVE ERROR: " + ex.getClass().getSimpleName() + ": " + ex.getMessage());
        } finally {
            db.endTransaction();
        }

        // Rows that need review stay unposted, and isAfterSave stays false, so no correction is
        // attempted for them.
        if (!r.needsReview) {
            if (rowId > 0) {
                TransactionFragment f = new TransactionFragment();
                f.setContext(context);
                f.setMainActivity(activity);
                f.setTableName("T14");

                try {
                    f.markForSync(database, rowId, false);
                    // isAfterSave is set only after markForSync returns normally; a posting
                    // exception leaves it false.
                    isAfterSave = r.balanceKeyword != null && !"".equals(r.balanceKeyword.trim()) && r.balanceCurrencyId != null && r.balanceCurrencyId > 0;
                } catch (Exception ex) {
                    showMessage("POST ERROR: " + ex.getClass().getSimpleName() + ": " + ex.getMessage());
                }
            }
        }

        // The notification row goes into T28 in a separate transaction, so a failure here cannot
        // roll back the document. L7 links it to the new row and L8 records the kind.
        if (r.createNotification && rowId > 0) {
            SQLiteDatabase db2 = database.getWritableDatabase();
            db2.beginTransaction();
            try {
                contentValues = new ContentValues();
                contentValues.put("C25", System.currentTimeMillis());
                contentValues.put("L27", 1);
                contentValues.put("C8", (r.needsReview ? context.getString(R.string.need_review) : context.getString(R.string.have_parsed)) + " " + amountFormatted + " " + r.currencyName);
                contentValues.put("L23", r.accountName + ", " + r.categoryName);
                contentValues.put("L8", TransactionKind.TRANSACTION.getCode());
                contentValues.put("L7", rowId);
                // Incoming directions produce the income action; every other direction produces
                // the expense action.
                if (TransactionDirection.isIncoming(r.direction)) { /* incoming */
                    contentValues.put("L20", NotificationAction.NEW_INCOME_DOCUMENT.getValue());
                } else { /* expense */
                    contentValues.put("L20", NotificationAction.NEW_EXPENSE_DOCUMENT.getValue());
                }
                db2.insert("T28", null, contentValues);
                db2.setTransactionSuccessful();
            } catch (Exception ex) {
                showMessage("NOTIFY ERROR: " + ex.getClass().getSimpleName() + ": " + ex.getMessage());
            } finally {
                db2.endTransaction();
            }
        }

        /* Correction */
        if (isAfterSave) {
            saveCorrection(messageDate, id, textBody, r);
        }
    }

    /**
     * Searches T14, T10 and T18 in turn for the same key and returns false at the first hit, so a
     * message already imported as any of these document types is skipped. For example, date 1000
     * and id 42 give the key "1000.42".
     */
    private boolean isNotDuplicate(long date, long id) {
        boolean exists = false;
        String key = makeKey(date, id);

        SQLiteDatabase db = database.getReadableDatabase();
        String sql = "SELECT a.* ";
        sql += " FROM T14 a WHERE L54 = '" + key + "' ";

        Cursor cursor = db.rawQuery(sql, new String[]{});

        if (cursor != null && cursor.getCount() > 0) {
            exists = true;
        }
        if (cursor != null) {
            cursor.close();
        }

        if (exists) return false;

        key = makeKey(date, id);
        db = database.getReadableDatabase();
        sql = "SELECT a.* ";
        sql += " FROM T10 a WHERE L54 = '" + key + "' ";

        cursor = db.rawQuery(sql, new String[]{});

        if (cursor != null && cursor.getCount() > 0) {
            exists = true;
        }
        if (cursor != null) {
            cursor.close();
        }

        if (exists) return false;

        key = makeKey(date, id);
        db = database.getReadableDatabase();
        sql = "SELECT a.* ";
        sql += " FROM T18 a WHERE L54 = '" + key + "' ";

        cursor = db.rawQuery(sql, new String[]{});

        if (cursor != null && cursor.getCount() > 0) {
            exists = true;
        }
        if (cursor != null) {
            cursor.close();
        }

        return !exists;
    }

    /**
     * The dot keeps pairs distinct: (12, 3) gives "12.3" while (1, 23) gives "1.23".
     */
    private String makeKey(long date, long id) {
        return String.valueOf(date) + "." + String.valueOf(id);
    }

    /**
     * Parses a balance from the body using balanceMode and balanceKeyword, optionally adds the
     * account offset, and compares the result with DocumentFormFragment.getBalance at the message
     * date. Any difference is recorded as an exchange or as a correction document. For example, a
     * parsed 150.00 against a recorded 120.00 gives a difference of 30.00.
     */
    private void saveCorrection(long messageDate, long id, String textBody, ImportRule r) {
        BigDecimal amount = SmsTemplateFragment.parseAmount(activity, textBody, r.parseOption == 1, r.balanceMode, r.balanceKeyword);

        // A parsed balance of exactly zero skips the whole correction.
        if (BigDecimal.ZERO.compareTo(amount) != 0) {
            // The parsed value is passed through the same formatting used for stored amounts, then
            // parsed back.
            BigDecimal amount1 = MoneyFormat.parseAmountOrZero(MoneyFormat.formatMoneyAmount(amount));

            // The offset is parsed with parseAmountOrZero, so a missing offset adds 0.
            if (r.applyBalanceOffset == 1) // add the account's offset to the parsed balance
                amount1 = amount1.add(MoneyFormat.parseAmountOrZero(r.accountBalanceOffset));

            BigDecimal amount2 = DocumentFormFragment.getBalance(messageDate, r.balanceCurrencyId, r.accountId, false);

            // The comparison is made at two decimals, rounding half up, so 100.004 and 100.00
            // count as equal. The difference itself is taken from the unrounded values.
            if (amount1 != null && amount2 != null && amount1.setScale(2, BigDecimal.ROUND_HALF_UP).compareTo(amount2.setScale(2, BigDecimal.ROUND_HALF_UP)) != 0) { // correction
                BigDecimal diffAmount = amount1.subtract(amount2);

                // Exchange mode writes the negated difference, so 150.00 against 120.00 becomes
                // -30.00. The rule's own parsed amount is passed as feeAmount and currencyId fills
                // the payeeId parameter.
                if (r.correctByExchange == 1) { /* correct by exchange document */
                    BigDecimal amount2Result = SmsTemplateFragment.parseAmount(context, textBody, r.parseOption == 1, r.amountMode, r.amountKeyword);

                    // The exchange is dated 1001 ms before the message, while the correction
                    // document in the other branch is dated 1001 ms after it.
                    saveExchange(r, diffAmount.negate(), messageDate - 1001,
                            r.storeBody ? textBody : null,
                            r.balanceCurrencyId,
                            r.accountId,
                            r.accountId,
                            amount2Result,
                            r.currencyId);
                } else {
                    String correctionAmountString = MoneyFormat.formatMoneyAmount(diffAmount);

                    ContentValues contentValues = null;

                    SQLiteDatabase db = database.getWritableDatabase();

                    long rowId = 0;

                    db.beginTransaction();

                    try {
                        contentValues = new ContentValues();
                        // Offsetting by 1001 ms places the correction after the document for the
                        // same message, which carries messageDate itself.
                        contentValues.put("C96", messageDate + 1001);
                        contentValues.put("L22", 0);
                        contentValues.put("L77", 0);
                        // It reuses the main document's key, so a later duplicate search in T14
                        // finds the message either way.
                        contentValues.put("L54", makeKey(messageDate, id));
                        contentValues.put("C25", System.currentTimeMillis());

                        if (r.storeBody) {
                            contentValues.put("L23", textBody);
                        }

                        if (BaseActivity.getDefaultPrefs().getBoolean("B42", false) && r.optionalLinkId != null && r.optionalLinkId > 0) {
                            contentValues.put("L71", r.optionalLinkId);
                        }
                        contentValues.put("C46", r.balanceCurrencyId);
                        contentValues.put("C75", r.accountId);
                        // A null or 0 correction category falls back to the rule's main category;
                        // the notification detail below uses the same fallback for the name.
                        contentValues.put("C26", r.correctionCategoryId == null || r.correctionCategoryId == 0 ? r.categoryId : r.correctionCategoryId);
                        contentValues.put("C74", TransactionDirection.CORRECTION.getCode());
                        contentValues.put("C44", r.id);
                        contentValues.put("L10", correctionAmountString);

                        rowId = db.insert("T14", null, contentValues);

                        db.setTransactionSuccessful();
                    } catch (Exception ex) {
                        showMessage("SAVE CORRECTION ERROR: " + ex.getClass().getSimpleName() + ": " + ex.getMessage());
                    } finally {
                        db.endTransaction();
                    }

                    // Posting is not gated by needsReview here, but saveCorrection is reached only
                    // after the main document was posted.
                    if (rowId > 0) {
                        TransactionFragment f = new TransactionFragment();
                        f.setContext(context);
                        f.setMainActivity(activity);
                        f.setTableName("T14");

                        try {
                            f.markForSync(database, rowId, false);
                        } catch (Exception ex) {
                            showMessage("POST CORRECTION ERROR: " + ex.getClass().getSimpleName() + ": " + ex.getMessage());
                        }
                    }

                    if (r.createNotification && rowId > 0) {
                        SQLiteDatabase db2 = database.getWritableDatabase();
                        db2.beginTransaction();
                        try {
                            contentValues = new ContentValues();
                            contentValues.put("C25", System.currentTimeMillis());
                            contentValues.put("L27", 1);
                            contentValues.put("C8", context.getString(R.string.direction_correction) + " " + correctionAmountString + " " + r.balanceCurrencyName);
                            contentValues.put("L23", r.accountName + ", " + (r.correctionCategoryId == null || r.correctionCategoryId == 0 ? r.categoryName : r.correctionCategoryName));
                            contentValues.put("L8", TransactionKind.TRANSACTION.getCode());
                            contentValues.put("L7", rowId);
                            // A positive difference (the parsed balance is higher) gives an income
                            // notification; zero or negative gives an expense one.
                            if (diffAmount.compareTo(BigDecimal.ZERO) > 0) {
                                contentValues.put("L20", NotificationAction.NEW_INCOME_DOCUMENT.getValue());
                            } else {
                                contentValues.put("L20", NotificationAction.NEW_EXPENSE_DOCUMENT.getValue());
                            }
                            db2.insert("T28", null, contentValues);
                            db2.setTransactionSuccessful();
                        } catch (Exception ex) {
                            showMessage("NOTIFY CORRECTION ERROR: " + ex.getClass().getSimpleName() + ": " + ex.getMessage());
                        } finally {
                            db2.endTransaction();
                        }
                    }
                }

            }
        }
    }

    /**
     * Writes the T10 header and one T11 line in a single transaction, so both land or neither
     * does. Unlike the other savers, a save failure is rethrown after being reported, so it
     * propagates out of importMessage and the calling loop. It returns true whenever it returns.
     */
    private boolean savePurchase(long messageDate, long id, String textBody, ImportRule r) {
        BigDecimal amount = SmsTemplateFragment.parseAmount(context, textBody, r.parseOption == 1, r.amountMode, r.amountKeyword);

        String amountFormatted = MoneyFormat.formatMoneyAmount(amount);

        ContentValues contentValues = null;

        long rowId = 0;
        boolean isAfterSave = false;

        long itemId = r.itemId;

        // An item id of 0 falls back to the long "C53" in the "K1" preferences, defaulting to 3.
        if (itemId == 0L) {
            SharedPreferences pref = context.getSharedPreferences("K1", Context.MODE_PRIVATE);
            itemId = pref.getLong("C53", 3L);
        }

        SQLiteDatabase db = database.getWritableDatabase();

        db.beginTransaction();

        try {
            contentValues = new ContentValues();
            contentValues.put("C96", messageDate);
            contentValues.put("L22", 0);
            contentValues.put("L54", makeKey(messageDate, id));
            contentValues.put("C25", System.currentTimeMillis());

            if (r.storeBody) {
                contentValues.put("L23", textBody);
            }

            contentValues.put("C26", r.categoryId);
            contentValues.put("C74", r.direction);
            contentValues.put("C46", r.currencyId);
            contentValues.put("C75", r.accountId);

            if (r.referenceId != null && r.referenceId > 0) {
                contentValues.put("C42", r.referenceId);
            }

            if (r.counterId != null && r.counterId > 0) {
                contentValues.put("C83", r.counterId);
            }

            if (BaseActivity.getDefaultPrefs().getBoolean("B42", false) && r.optionalLinkId != null && r.optionalLinkId > 0) {
                contentValues.put("L71", r.optionalLinkId);
            }

            contentValues.put("C44", r.id);
            contentValues.put("L10", amountFormatted);

            // insertOrThrow makes a failed header insert throw before the line is written.
            rowId = db.insertOrThrow("T10", null, contentValues);

            /* purchase line */
            contentValues = new ContentValues();
            // The line references the header through the new row id.
            contentValues.put("C1", rowId); // document ID
            contentValues.put("C53", itemId);
            // There is exactly one line: C22 is 1, and C23 and C21 both carry the whole amount.
            contentValues.put("C22", 1);
            contentValues.put("C23", amountFormatted);
            contentValues.put("C21", amountFormatted);

            db.insert("T11", null, contentValues);

            db.setTransactionSuccessful();
        } catch (Exception ex) {
            showMessage("SAVE ERROR: " + ex.getClass().getSimpleName() + ": " + ex.getMessage());
            // endTransaction in finally then rolls the transaction back, because
            // setTransactionSuccessful was never reached.
            throw ex;
        } finally {
            db.endTransaction();
        }

        if (!r.needsReview) {
            if (rowId > 0) {
                PurchaseFragment f = new PurchaseFragment();
                f.setContext(context);
                f.setMainActivity(activity);
                f.setTableName("T10");

                try {
                    f.markForSync(database, rowId, false);
                    isAfterSave = r.balanceKeyword != null && !"".equals(r.balanceKeyword.trim()) && r.balanceCurrencyId != null && r.balanceCurrencyId > 0;
                } catch (Exception ex) {
                    showMessage("POST ERROR: " + ex.getClass().getSimpleName() + ": " + ex.getMessage());
                }
            }
        }
        if (r.createNotification && rowId > 0) {
            SQLiteDatabase db2 = database.getWritableDatabase();
            db2.beginTransaction();
            try {
                contentValues = new ContentValues();
                contentValues.put("C25", System.currentTimeMillis());
                contentValues.put("L27", 1);
                contentValues.put("C8", (r.needsReview ? context.getString(R.string.need_review) : context.getString(R.string.have_parsed)) + " " + amountFormatted + " " + r.currencyName);
                // The purchase notification names the item first, then the account.
                contentValues.put("L23", r.itemName + ", " + r.accountName);
                contentValues.put("L8", TransactionKind.PURCHASE.getCode());
                contentValues.put("L7", rowId);
                contentValues.put("L20", NotificationAction.NEW_PURCHASE_DOCUMENT.getValue());
                db2.insert("T28", null, contentValues);
                db2.setTransactionSuccessful();
            } catch (Exception ex) {
                showMessage("NOTIFY ERROR: " + ex.getClass().getSimpleName() + ": " + ex.getMessage());
            } finally {
                db2.endTransaction();
            }
        }

        /* Correction */
        if (isAfterSave) {
            saveCorrection(messageDate, id, textBody, r);
        }

        return true;
    }

    /**
     * Writes one T19 row, posts it through ExchangeFragment, and optionally adds a notification.
     * It is called only from saveCorrection. The parameters map to columns as follows:
     * fromAccountId to C46, toAccountId to C75, feeAccountId to C80, payeeId to L1, and feeAmount,
     * formatted, to L19. No L54 key is written.
     */
    protected void saveExchange(ImportRule import_rule, BigDecimal amount,
                                long messageDate,
                                String textBody,
                                Long fromAccountId,
                                Long toAccountId,
                                Long feeAccountId,
                                BigDecimal feeAmount,
                                Long payeeId) {
        /* record in database */
        String amountFormatted = MoneyFormat.formatMoneyAmount(amount);
        String feeAmountFormatted = MoneyFormat.formatMoneyAmount(feeAmount);

        ContentValues contentValues = null;

        long rowId = 0;

        SQLiteDatabase db = database.getWritableDatabase();

        db.beginTransaction();

        try {
            contentValues = new ContentValues();
            contentValues.put("C96", messageDate);
            contentValues.put("L22", 0);
            contentValues.put("C25", System.currentTimeMillis());

            // A null or blank body stores nothing; saveCorrection already passes null when
            // storeBody is off.
            if (textBody != null && !"".equals(textBody.trim())) {
                contentValues.put("L23", textBody);
            }

            if (import_rule.referenceId != null && import_rule.referenceId > 0) {
                contentValues.put("C42", import_rule.referenceId);
            }

            contentValues.put("C46", fromAccountId);
            contentValues.put("C75", toAccountId);

            BigDecimal amount_abs = amount;
            if(amount.compareTo(BigDecimal.ZERO) < 0){
                amount_abs = amount.negate();
            }

            contentValues.put("L10", amountFormatted);
            contentValues.put("L1", payeeId);
            contentValues.put("C80", feeAccountId);

            if(amount_abs.compareTo(BigDecimal.ZERO) < 0){
                amount_abs.negate();
            }

            contentValues.put("L19", feeAmountFormatted);

            rowId = db.insert("T19", null, contentValues);

            db.setTransactionSuccessful();

        } catch (Exception ex) {
            showMessage("SAVE EXCHANGE ERROR: " + ex.getClass().getSimpleName() + ": " + ex.getMessage());
        } finally {
            db.endTransaction();
        }

        ExchangeFragment f = new ExchangeFragment();
        f.setContext(context);
        f.setMainActivity(activity);
        f.setTableName("T19");

        try {
            f.markForSync(database, rowId, false);
        } catch (Exception ex) {
            // The stack trace is printed only on an emulator; on other devices only the message is
            // shown.
            if (HandyApplication.isEmulator())
                ex.printStackTrace();
            showMessage("POST EXCHANGE ERROR: " + ex.getClass().getSimpleName() + ": " + ex.getMessage());
        }

        if (import_rule.createNotification && rowId > 0) {
            SQLiteDatabase db2 = database.getWritableDatabase();
            db2.beginTransaction();
            try {
                contentValues = new ContentValues();
                contentValues.put("C25", System.currentTimeMillis());
                contentValues.put("L27", 1);
                // The title uses the balance currency name, while the detail shows the fee amount
                // with the rule currency name.
                contentValues.put("C8", context.getString(R.string.exchange_tab) + " " + amountFormatted + " " + import_rule.balanceCurrencyName);
                contentValues.put("L23", feeAmountFormatted + " " + import_rule.currencyName);
                contentValues.put("L8", TransactionKind.EXCHANGE.getCode());
                contentValues.put("L7", rowId);
                contentValues.put("L20", NotificationAction.NEW_EXCHANGE_DOCUMENT.getValue());
                db2.insert("T28", null, contentValues);
                db2.setTransactionSuccessful();
            } catch (Exception ex) {
                showMessage("NOTIFY CORRECTION EX ERROR: " + ex.getClass().getSimpleName() + ": " + ex.getMessage());
            } finally {
                db2.endTransaction();
            }
        }
    }

    /**
     * Inserts one T18 row moving the parsed amount from accountId, in C75, to toAccountId, in C80.
     * It then follows the same post, notify and correct sequence as saveTransaction.
     */
    private void saveTransfer(long messageDate, long id, String textBody, ImportRule r) {
        BigDecimal amount = SmsTemplateFragment.parseAmount(context, textBody, r.parseOption == 1, r.amountMode, r.amountKeyword);

        String amountFormatted = MoneyFormat.formatMoneyAmount(amount);

        ContentValues contentValues = null;

        long rowId = 0;
        boolean isAfterSave = false;

        SQLiteDatabase db = database.getWritableDatabase();

        db.beginTransaction();

        try {
            contentValues = new ContentValues();
            contentValues.put("C96", messageDate);
            contentValues.put("L22", 0);
            contentValues.put("L54", makeKey(messageDate, id));
            contentValues.put("C25", System.currentTimeMillis());

            if (r.storeBody) {
                contentValues.put("L23", textBody);
            }

            if (r.referenceId != null && r.referenceId > 0) {
                contentValues.put("C42", r.referenceId);
            }

            contentValues.put("C46", r.currencyId);
            contentValues.put("C75", r.accountId);

            if (BaseActivity.getDefaultPrefs().getBoolean("B42", false) && r.optionalLinkId != null && r.optionalLinkId > 0) {
                contentValues.put("L71", r.optionalLinkId);
            }
            contentValues.put("C74", r.direction);
            contentValues.put("C44", r.id);
            contentValues.put("L10", amountFormatted);

            contentValues.put("C80", r.toAccountId);

            rowId = db.insert("T18", null, contentValues);

            db.setTransactionSuccessful();

        } catch (Exception ex) {
            showMessage("SAVE ERROR: " + ex.getClass().getSimpleName() + ": " + ex.getMessage());
        } finally {
            db.endTransaction();
        }

        if (!r.needsReview) {
            if (rowId > 0) {
                TransferFragment f = new TransferFragment();
                f.setContext(context);
                f.setMainActivity(activity);
                f.setTableName("T18");

                try {
                    f.markForSync(database, rowId, false);
                    isAfterSave = r.balanceKeyword != null && !"".equals(r.balanceKeyword.trim()) && r.balanceCurrencyId != null && r.balanceCurrencyId > 0;
                } catch (Exception ex) {
                    showMessage("POST ERROR: " + ex.getClass().getSimpleName() + ": " + ex.getMessage());
                }
            }
        }

        if (r.createNotification && rowId > 0) {
            SQLiteDatabase db2 = database.getWritableDatabase();
            db2.beginTransaction();
            try {
                contentValues = new ContentValues();
                contentValues.put("C25", System.currentTimeMillis());
                contentValues.put("L27", 1);
                contentValues.put("C8", (r.needsReview ? context.getString(R.string.need_review) : context.getString(R.string.have_parsed)) + " " + amountFormatted + " " + r.currencyName);
                // The detail line reads "from -> to" using the joined account names.
                contentValues.put("L23", r.accountName + " -> " + r.toAccountName);
                contentValues.put("L8", TransactionKind.TRANSFER.getCode());
                contentValues.put("L7", rowId);
                contentValues.put("L20", NotificationAction.NEW_TRANSFER_DOCUMENT.getValue());
                db2.insert("T28", null, contentValues);
                db2.setTransactionSuccessful();
            } catch (Exception ex) {
                showMessage("NOTIFY ERROR: " + ex.getClass().getSimpleName() + ": " + ex.getMessage());
            } finally {
                db2.endTransaction();
            }
        }

        /* Correction */
        if (isAfterSave) {
            saveCorrection(messageDate, id, textBody, r);
        }
    }

    /**
     * Prefers activity and falls back to uiActivity; with neither set, the message is dropped.
     */
    private void showMessage(String s) {
        if (activity != null) {
            activity.showMessage(s);
        } else if (uiActivity != null) {
            uiActivity.showMessage(s);
        }
    }

    /**
     * Applies the same busy and tier gate as importSms, then takes the lock. It reads the
     * last-import mark, stores the current time as the new mark, and imports messages dated from
     * the old mark onward. The lock is released in finally, even if the import throws.
     */
    private void runImportOnce(MainActivity activity) {
        if (activity != null) {
            if (activity.isBusy()) return;
        } else if (PinLockActivity.isTierBelow27()) {
            return;
        }

        if (!acquireLock()) return;

        try {
            SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(HandyApplication.getAppContext());

            long time = 0;

            /* the opened company differs from the current one */
            boolean companyChangedSinceService = false;
            // A company switch is detected only when openCompany recorded a positive id and
            // preference S17 holds a different positive id.
            if (lastSyncId != null && lastSyncId > 0) {
                long currentCompanyId = sPref.getLong("S17", 0L);
                companyChangedSinceService = currentCompanyId > 0 && currentCompanyId != lastSyncId;
            }

            if (companyChangedSinceService) { /* from the company's database */
                // The mark comes from the T3 row with C68 = 'B5' in the open database. With no
                // such row, time stays 0 and the whole inbox is read.
                Cursor cr = database.getReadableDatabase().rawQuery("SELECT C69 FROM T3 WHERE C68 = 'B5' ", new String[]{});
                if (cr != null) {
                    if (cr.getCount() > 0) {
                        if (cr.moveToNext()) {
                            time = cr.getLong(cr.getColumnIndex("C69"));
                        }
                    }
                    cr.close();
                }

                SQLiteDatabase db = database.getWritableDatabase();
                db.beginTransaction();
                // The UPDATE changes only an existing row; it inserts nothing.
                SQLiteStatement stmt = db.compileStatement("UPDATE T3 SET C69 =? WHERE C68 = 'B5' ");
                stmt.bindLong(1, System.currentTimeMillis());
                stmt.execute();
                db.setTransactionSuccessful();
                db.endTransaction();
            } else { /* from preferences */
                // A missing preference yields 0, which makes importSms read the whole inbox.
                time = sPref.getLong("B5", 0);

                // apply() saves the new mark asynchronously, before the import starts.
                sPref.edit().putLong("B5", System.currentTimeMillis()).apply();
            }

            importSms(activity, HandyApplication.getAppContext(), time);
        } finally {
            running = false;
        }
    }

    /**
     * Imports from the given date using the default database and the SMS rules. It returns the
     * count, or 0 when another import holds the lock. It does not read or move the stored
     * last-import mark.
     */
    public int importFromActivity(MainActivity activity, long messageDate) {
        database = HandyApplication.getDatabase();
        source = DataSource.SMS;

        if (acquireLock()) {
            try {
                return importSms(activity, activity.getApplicationContext(), messageDate);
            } finally {
                running = false;
            }
        }

        return 0;
    }

    /**
     * Being static and synchronized, the test-and-set is atomic across all threads and instances.
     */
    private static synchronized boolean acquireLock() {
        if (!running) {
            running = true;
            return true;
        }
        return false;
    }

    /**
     * Sets the UI host and silent mode before the run, so importSms can refresh the badge and
     * decide whether to show the count.
     */
    public void startImport(MainActivity activity, boolean silent) {
        this.uiActivity = activity;
        silentMode = silent;

        database = HandyApplication.getDatabase();
        source = DataSource.SMS;

        runImportOnce(activity);
    }

    /**
     * Handles a single pushed message against PUSH rules plus source-less ones, reloading rules on
     * every call. It takes no lock and shows no count. The message is imported only when
     * isTierAtLeast28 is true.
     */
    public void importPush(Context context, String sender, String textBody, long messageDate, long id) {
        this.context = context;

        database = HandyApplication.getDatabase();
        source = DataSource.PUSH;

        loadRules();

        if (PinLockActivity.isTierAtLeast28()) {
            importMessage(0, sender, textBody, messageDate, id);
        }
    }

    /**
     * A null or 0 id uses the default database and leaves lastSyncId unchanged. Any other id opens
     * that company's database and records it. The run has no activity, so the tier gate applies
     * and messages reach only uiActivity.
     */
    public void openCompany(Long compId) {
        if (compId == null || compId == 0)
            database = HandyApplication.getDatabase();
        else {
            database = MoneyDatabase.getInstanceFor(HandyApplication.getAppContext(), compId);

            lastSyncId = compId;
        }

        source = DataSource.SMS;

        runImportOnce(null);
    }

    /**
     * Replays stored push rows from T38 dated strictly after messageDate, unlike the inclusive
     * date filter in importSms. Rules are loaded only when rows exist. The count is shown even
     * when it is 0.
     */
    public void importPendingPush(MainActivity activity, long messageDate) {
        this.context = activity;
        this.activity = activity;

        database = HandyApplication.getDatabase();
        source = DataSource.PUSH;

        SQLiteDatabase db = database.getReadableDatabase();
        String sql = "SELECT a.* ";
        sql += " FROM T38 a ";
        sql += " WHERE ";
        sql += " a.C96 > '" + messageDate + "' ";

        Cursor cursor = db.rawQuery(sql, new String[]{});

        int messageCount = 0;

        if (cursor != null && cursor.getCount() > 0) {
            loadRules();

            String textBody;
            long id;
            String sender;

            while (cursor.moveToNext()) {
                // The parameter is reused as the loop variable once the query has already used it.
                messageDate = cursor.getLong(cursor.getColumnIndex("C96"));
                id = cursor.getLong(cursor.getColumnIndex("M45"));
                textBody = cursor.getString(cursor.getColumnIndex("L23"));
                // Sender comes from M46, the message id from M45 and the body from L23. Together
                // they form the same sender key and date.id duplicate key used for inbox messages.
                sender = cursor.getString(cursor.getColumnIndex("M46"));

                messageCount = importMessage(messageCount, sender, textBody, messageDate, id);
            }
        }
        if (cursor != null) {
            cursor.close();
        }

        showMessage(messageCount + " " + activity.getString(R.string.new_documents_created));
    }
}
