/*
 * Provides a base activity with a PIN and fingerprint unlock screen, integrity checks,
 * preference-backed gating helpers, notice rows written to table T28, and lazily created Firebase
 * handles. setupKeypad wires the digit buttons and starts fingerprint listening; each digit is
 * added to pinInput through findFragmentByName, and the fourth digit schedules verifyPin. A
 * correct PIN or an accepted fingerprint both end in showPinSuccess, which flips the password
 * view, calls the onPinReset hook and cancels fingerprint listening. The integrity checks never
 * block anything themselves: each hit starts a SignatureWarningTask on a new thread. setupKeypad
 * must run after the layout holding the keypad, stars, password_flipper and fingerprint views is
 * set, because every step looks them up with findViewById.
 */
package com.beldetec.money;

import android.app.KeyguardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Vibrator;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ViewFlipper;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.beldetec.money.alarm.AlarmService;
import com.beldetec.money.dashboard.BottomSheetMenu;
import com.beldetec.money.dashboard.DashboardFragment;
import com.beldetec.money.dashboard.NotificationAction;
import com.beldetec.money.dashboard.NotificationPanel;
import com.beldetec.money.migration.Checksums;
import com.beldetec.money.migration.FaqFragment;
import com.beldetec.money.party.PartyListFragment;
import com.beldetec.money.query.SchemaHelper;
import com.beldetec.money.roster.RecordListFragment;
import com.beldetec.money.roster.database.DatabaseListFragment;
import com.beldetec.money.sales.AppConstants;
import com.beldetec.money.sales.PurchaseHistoryDialog;
import com.beldetec.money.sales.SalesFragment;
import com.beldetec.money.util.AppUtils;
import com.beldetec.money.util.SignatureWarningTask;

import java.io.File;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;

public abstract class PinLockActivity extends NavigationActivity {

    /**
     * Typed digits, one single-character string per entry, never more than four; joined with no
     * separator to fill the stars field.
     */
    private final ArrayList<String> pinInput = new ArrayList<>();
    private CancellationSignal cancellationSignal;
    /**
     * Null means "S10" has not been read yet; after the first read the value is cached for the
     * life of this instance, so later preference changes are not seen.
     */
    private Boolean trialEnabled;
    /**
     * Same lazy cache as trialEnabled, filled from "S81".
     */
    private Boolean proEnabled;
    /**
     * Read by the isLevel* checks, startSyncService, startAlarmService and setupFingerprint; at
     * its default 0, every isLevelBelowNN check is true and every isLevelNNOrAbove check is false.
     */
    protected int level = 0;
    /**
     * Set by showPinSuccess so that later OK presses do nothing; cleared by typing or deleting a
     * digit.
     */
    private boolean inputBlocked = false;
    private Vibrator vibrator;
    /**
     * Static caches shared by every instance; null until the first read, after which preference
     * changes are not picked up unless these are reset to null.
     */
    protected static Boolean vibrateEnabled;
    protected static Boolean alarmEnabled;
    private FirebaseAuth auth;
    private DatabaseReference database;

    // Expected signing certificate, assembled from parts spread over the app
    public static String buildKey() {
        // The concatenated string is compared with the first package signature in checkSignature,
        // so changing any piece, or the literal "9", makes that check report a mismatch.
        return (AppUtils.base64Decode(PurchaseHistoryDialog.getEncodedKey()) + NotificationPanel.getEncodedConstant() + PartyListFragment.toggleListStyle() + BottomSheetMenu.getEncodedValue()
                + SchemaHelper.getConfigValue() + RecordListFragment.getEncodedString() + DatabaseListFragment.getHexValue()
                + Checksums.isTrashLearned() + FaqFragment.getHexValue() + "9" + BaseEditFragment.getPublicKeyHex());
    }

    /**
     * Always false, so the error toast in vibrateFeedback never runs.
     */
    public static boolean isLoggingEnabled() {
        return false;
    }

    /**
     * "B18" defaults to 0, so a missing key counts as below every threshold; each Below/AtLeast
     * pair with the same number are exact complements.
     */
    public static boolean isTierBelow26() {
        return getDefaultPrefs().getInt("B18", 0) < 26;
    }

    public static boolean isTierAtLeast26() {
        return getDefaultPrefs().getInt("B18", 0) >= 26;
    }

    public static boolean isTierBelow27() {
        return getDefaultPrefs().getInt("B18", 0) < 27;
    }

    public static boolean isTierAtLeast27() {
        return getDefaultPrefs().getInt("B18", 0) >= 27;
    }

    public static boolean isTierAtLeast28() {
        return getDefaultPrefs().getInt("B18", 0) >= 28;
    }

    public static boolean isTierBelow28() {
        return getDefaultPrefs().getInt("B18", 0) < 28;
    }

    /**
     * Uses the view's own haptic feedback when a view is given and ignores the vibrator; otherwise
     * it looks up the system vibrator if none was passed and vibrates for 50 ms. Any exception is
     * swallowed, so feedback can never break a key press.
     */
    public static void vibrateFeedback(Vibrator vibrator, Context context, View view) {
        if (isVibrateEnabled()) {
            try {
                if (view != null) {
                    view.performHapticFeedback(3);
                } else {
                    if (vibrator == null) {
                        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                    }
                    vibrator.vibrate(50);
                }
            } catch (Exception e) {
                if (isLoggingEnabled()) {
                    showToastSafe(context, "VIBRO ERROR: " + e.getMessage(), true);
                }
            }
        }
    }

    // Looks for known patching tools; stops at the first one found
    public boolean checkCrackedApps() {
        // The || chain stops at the first match, so at most one warning thread starts; the first
        // five candidates pass ask=true to the warning task and the last four pass false.
        boolean confirm = reportInstalledApp(AppUtils.base64Decode("Y29tLmFuZHJvaWQudmVuZGluZy5iaWxsaW5nLkluQXBwQmlsbGluZ1NlcnZpY2UuTE9DSw=="), true);
        confirm = confirm || reportInstalledApp(AppUtils.base64Decode("Y29tLmFuZHJvaWQudmVuZGluZy5iaWxsaW5nLkluQXBwQmlsbGluZ1NlcnZpY2UuTEFDSw=="), true);
        confirm = confirm || reportInstalledApp(AppUtils.base64Decode("Y29tLmNoZWxwdXMubGFja3lwYXRjaA=="), true);
        confirm = confirm || reportInstalledApp(AppUtils.base64Decode("Y29tLmRpbW9udmlkZW8ubHVja3lwYXRjaGVy"), true);
        confirm = confirm || reportInstalledApp(AppUtils.base64Decode("Y29tLmFuZHJvaWQudmVuZGluZy5iaWxsaW5nLkluQXBwQmlsbGluZ1NlcnZpY2UuTFVDSw=="), true);

        confirm = confirm || reportInstalledApp(AppUtils.base64Decode("Y2MuY3oubWFka2l0ZS5mcmVlZG9t"), false);
        confirm = confirm || reportInstalledApp(AppUtils.base64Decode("Y29tLmZvcnBkYS5scA=="), false);
        confirm = confirm || reportInstalledApp(AppUtils.base64Decode("Y2MubWFka2l0ZS5mcmVlZG9t"), false);
        confirm = confirm || reportInstalledApp(AppUtils.base64Decode("b3JnLmNyZWVwbGF5cy5oYWNr"), false);

        return confirm;
    }

    /**
     * True only when getUngrantedPermissions returns an empty list; several checks below act only
     * in that case.
     */
    public boolean isLicensed() {
        return getUngrantedPermissions().size() == 0;
    }

    /**
     * Reads "S97" once with default true and keeps the value in the static cache.
     */
    private boolean isAlarmEnabled() {
        if (alarmEnabled == null) {
            alarmEnabled = getDefaultPrefs().getBoolean("S97", true);
        }
        return alarmEnabled;
    }

    private static boolean isVibrateEnabled() {
        if (vibrateEnabled == null) {
            vibrateEnabled = getDefaultPrefs().getBoolean("S9", true);
        }
        return vibrateEnabled;
    }

    /**
     * Reads "S81" once with default false.
     */
    public boolean getProEnabled() {
        if (proEnabled == null) {
            this.proEnabled = getDefaultPrefs().getBoolean("S81", false);
        }
        return proEnabled;
    }

    /**
     * A match on any of four tests counts: AppUtils reports the package as installed, a directory
     * named after it exists under /data/app or /data/data, or a launcher activity for it resolves.
     * On a match it starts the warning task with the given ask flag and returns true.
     */
    private boolean reportInstalledApp(String path, boolean ask) {
        if (AppUtils.isPackageInstalled(this, path)
                || new File("/data/app/" + path).exists()
                || new File("/data/data/" + path).exists()
                || isPackageLaunchable(path)) {
            new Thread(new SignatureWarningTask(this, ask)).start();
            return true;
        }
        return false;
    }

    /**
     * Compares only the first min(stored length, 4) digits. With a stored "123456", len is 4 and
     * input 1,2,3,4 passes. With a stored "12", only two digits are checked. With an empty stored
     * PIN, len is 0, the loop never runs and any press of OK unlocks.
     */
    private void verifyPin() {
        if (inputBlocked) return;
        String pin = getDefaultPrefs().getString("S7", "");
        int len = pin.length();
        if (len > 4) len = 4;
        // Too few digits shows the required length and leaves the input as it is, so the user can
        // keep typing.
        if (pinInput.size() < len) {
            addNotification(getString(R.string.required_pin_length_is) + " " + len);
            return;
        }
        boolean isMatch = true;
        char[] pass = pin.trim().toCharArray();
        for (int i = 0; i < len; i++) {
            if (!pinInput.get(i).equals(String.valueOf(pass[i]))) {
                addNotification(getString(R.string.password_mismatch));
                isMatch = false;
                break;
            }
        }

        if (isMatch) {
            showPinSuccess();
        } else {
            // A mismatch keeps the typed digits and shakes the stars field; the user has to delete
            // them with the clean key.
            Animation shakeAnimation = AnimationUtils.loadAnimation(this, R.anim.shake);
            findViewById(R.id.stars).startAnimation(shakeAnimation);
        }
    }

    /**
     * Blocks input first, so a pending delayed verifyPin or an OK press can't run a second time
     * after the view has flipped, then clears the digits, shows the next flipper child, runs the
     * subclass hook and stops fingerprint listening.
     */
    private void showPinSuccess() {
        inputBlocked = true;
        pinInput.clear();
        ((EditText) findViewById(R.id.stars)).setText("");
        ((ViewFlipper) findViewById(R.id.password_flipper)).showNext();
        onPinReset();
        cancelFingerprint();
    }

    /**
     * Unblocks input even when there is nothing to delete.
     */
    public void deleteLastDigit() {
        inputBlocked = false;
        if (pinInput.size() > 0) {
            pinInput.remove(pinInput.size() - 1);
            ((EditText) findViewById(R.id.stars)).setText(TextUtils.join("", pinInput));
        }
    }

    /**
     * Fingerprint is offered only on API 23 or newer, when level or the "B46" value is at least
     * 28, and when "B95" is true; otherwise the fingerprint view is hidden. A missing permission
     * shows a notice and returns without hiding the view.
     */
    private void setupFingerprint() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && (!isLevelBelow28() || getDefaultPrefs().getInt("B46", 0) >= 28)
                && getDefaultPrefs().getBoolean("B95", false)) {
            if (!AppUtils.hasPermission(HandyApplication.getAppContext(), "android.permission.USE_FINGERPRINT")) {
                addNotification(getString(R.string.fingerprint_permission_not_granted));
                return;
            }
            KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
            FingerprintManager fingerprintManager = (FingerprintManager) getSystemService(Context.FINGERPRINT_SERVICE);
            // Fingerprint needs a secure lock screen, fingerprint hardware, the permission and at
            // least one enrolled finger; failing any of these only hides the view.
            boolean hasFingerprint = keyguardManager.isKeyguardSecure() && fingerprintManager.isHardwareDetected();
            if (hasFingerprint && (!AppUtils.hasPermission(this, "android.permission.USE_FINGERPRINT") || !fingerprintManager.hasEnrolledFingerprints())) {
                hasFingerprint = false;
            }

            if (hasFingerprint) {
                try {
                    // A new AES/CBC/PKCS7 key that requires user authentication is generated under
                    // the same alias on every call. The cipher is initialised with it and wrapped
                    // in a CryptoObject, which ties the fingerprint prompt to the key.
                    KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
                    KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
                    keyStore.load(null);
                    keyGenerator.init(new KeyGenParameterSpec.Builder("HandyMoney",
                            KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                            .setBlockModes(KeyProperties.BLOCK_MODE_CBC).setUserAuthenticationRequired(true)
                            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7).build());
                    keyGenerator.generateKey();

                    Cipher cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/" + KeyProperties.BLOCK_MODE_CBC + "/" + KeyProperties.ENCRYPTION_PADDING_PKCS7);
                    keyStore.load(null);
                    cipher.init(Cipher.ENCRYPT_MODE, keyStore.getKey("HandyMoney", null));
                    FingerprintManager.CryptoObject cryptoObject = new FingerprintManager.CryptoObject(cipher);
                    cancellationSignal = new CancellationSignal();
                    FingerprintManager.CryptoObject cryptoObject2 = cryptoObject;
                    CancellationSignal cancellationSignal2 = cancellationSignal;
                    // The flags are 0 and the handler is null, so callbacks arrive on the main
                    // looper. Error, help and failed callbacks do nothing, so a bad touch leaves
                    // PIN entry working as before.
                    fingerprintManager.authenticate(cryptoObject2, cancellationSignal2, 0, new FingerprintManager.AuthenticationCallback() {
                        public void onAuthenticationError(int errMsgId, CharSequence errString) {
                        }

                        public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
                        }

                        public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                            // showPinSuccess has already cancelled and cleared the signal, so this
                            // second cancel is a no-op.
                            showPinSuccess();
                            cancelFingerprint();
                        }

                        public void onAuthenticationFailed() {
                        }
                    }, null);

                } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
                    if (HandyApplication.isEmulator()) {
                        e.printStackTrace();
                    }
                    findViewById(R.id.fingerprint).setVisibility(View.GONE);
                    addNotification("No AES! Please contact support!");
                } catch (InvalidAlgorithmParameterException | CertificateException | IOException | KeyStoreException | NoSuchPaddingException | InvalidKeyException | UnrecoverableKeyException e) {
                    if (HandyApplication.isEmulator()) {
                        e.printStackTrace();
                    }
                    findViewById(R.id.fingerprint).setVisibility(View.GONE);
                    addNotification("Fingerprint error: " + e.getMessage());
                } catch (Exception e) {
                    findViewById(R.id.fingerprint).setVisibility(View.GONE);
                    addNotification("Fingerprint error: " + e.getMessage());
                }
            } else {
                findViewById(R.id.fingerprint).setVisibility(View.GONE);
            }
        } else {
            findViewById(R.id.fingerprint).setVisibility(View.GONE);
        }
    }

    public int getLevel() {
        return level;
    }

    /**
     * When unlicensed, "B18" is removed synchronously with commit. Emulator markers found in the
     * system properties start the warning task only when licensed, and property read failures are
     * swallowed.
     */
    public void checkEmulator() {
        if (!isLicensed()) {
            getDefaultPrefs().edit().remove("B18").commit();
        }
        try {
            boolean goldfish = AppUtils.getSystemProperty("ro.hardware").contains("goldfish");
            boolean sdkModel = AppUtils.getSystemProperty("ro.product.model").equals("sdk");
            boolean x86Model = AppUtils.getSystemProperty("ro.product.model").equals("Android SDK built for x86");
            if ((goldfish || sdkModel || x86Model) && isLicensed()) {
                new Thread(new SignatureWarningTask(this)).start();
            }
        } catch (Exception e) {
            if (HandyApplication.isEmulator()) {
                e.printStackTrace();
            }
        }
    }

    public void checkDebuggable(Context context) {
        // Starts the warning task when the app is licensed and carries the debuggable flag.
        if (isLicensed() && (context.getApplicationContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            new Thread(new SignatureWarningTask(this)).start();
        }
    }

    public void checkSignature(Context context) {
        try {
            Signature[] signatures = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            // Only the first signature is compared, as the string returned by toCharsString.
            boolean isVerified = buildKey().equals(signatures[0].toCharsString());
            if (!isVerified && isLicensed()) {
                new Thread(new SignatureWarningTask(this)).start();
            }
        } catch (PackageManager.NameNotFoundException e) {
            // Unlike a mismatch, a missing package starts the warning task whether or not the app
            // is licensed.
            new Thread(new SignatureWarningTask(this)).start();
        }
    }

    /**
     * True when the package's launch intent resolves to at least one default activity; any
     * exception, including one from an unknown package, gives false.
     */
    private boolean isPackageLaunchable(String packageId) {
        try {
            PackageManager packageManager = getPackageManager();
            Intent intent;

            intent = packageManager.getLaunchIntentForPackage(packageId);
            List<ResolveInfo> cunList = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            return cunList.size() > 0;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * These compare the level field, not the "B18" preference used by the isTier helpers.
     */
    public boolean isLevel28OrAbove() {
        return level >= 28;
    }

    public boolean isLevel27OrAbove() {
        return level >= 27;
    }

    public boolean isLevelBelow27() {
        return level < 27;
    }

    public boolean isLevelBelow28() {
        return level < 28;
    }

    public boolean isLevel26OrAbove() {
        return level >= 26;
    }

    public boolean isLevelBelow26() {
        return level < 26;
    }

    /**
     * Shows a snackbar whose action opens SalesFragment, added with the same true flag every
     * caller here uses.
     */
    public void showPaidFeatureDialog() {
        showSnackbarAction(getString(R.string.paid_functionality), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                replaceFragment(SalesFragment.class, true);
            }
        }, getString(R.string.sale_buy));
    }

    /**
     * Resets "B18" to 0 when licensed and more than 33 days have passed since "I35". Example: I35
     * set 40 days ago gives 40 > 33, so B18 becomes 0. An I35 of 0 or below skips the check.
     */
    protected void expireTrial() {
        long trialTs = getDefaultPrefs().getLong("I35", 0);
        if (isLicensed() && trialTs > 0) {
            long days = AppUtils.daysBetween(trialTs, System.currentTimeMillis());
            if (days > 33) {
                getDefaultPrefs().edit().putInt("B18", 0).commit();
            }
        }
    }

    public boolean getTrialEnabled() {
        if (trialEnabled == null) {
            this.trialEnabled = getDefaultPrefs().getBoolean("S10", false);
        }

        return trialEnabled;
    }

    /**
     * The value 0 also matches, so a missing or reset "B18" (as after expireTrial) returns true.
     */
    public boolean hasPremiumTier() {
        int profileTier = getDefaultPrefs().getInt("B18", 0);
        return profileTier == AppConstants.PLATINUM.getTier()
                || profileTier == AppConstants.PREMIUM_PLUS.getTier()
                || profileTier == AppConstants.PREMIUM.getTier()
                || profileTier == 0;
    }

    /**
     * Starts AlarmService with action "SY", only when level is at least 27.
     */
    public void startSyncService() {
        if (isLevel27OrAbove()) {
            Intent service = new Intent(this, AlarmService.class);
            service.setAction("SY");
            startService(service);
        }
    }

    /**
     * Also needs the "S97" preference, which defaults to true.
     */
    public void startAlarmService() {
        if (isAlarmEnabled() && isLevel27OrAbove()) {
            Intent service = new Intent(this, AlarmService.class);
            service.setAction("AAA");
            startService(service);
        }
    }

    /**
     * The notice row is stamped with the current time; L20 holds the action value that the rate
     * and FAQ notices use to look up existing rows. A failure shows a toast and ends the
     * transaction without success, so the insert is rolled back.
     */
    protected void insertUpdateNotice() {
        SQLiteDatabase db = HandyApplication.getDatabase().getWritableDatabase();
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put("C25", System.currentTimeMillis());
            values.put("L27", 1);
            values.put("C8", getString(R.string.new_version) + " " + HandyApplication.getVersionName());
            values.put("L23", getString(R.string.new_version_details));
            values.put("L20", NotificationAction.APP_UPDATE.getValue());
            db.insert("T28", null, values);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            showToastOnUi("UPDATE ERROR: " + e.getClass().getSimpleName() + ": " + e.getMessage());
        } finally {
            db.endTransaction();
        }
    }

    protected void insertRateNotice() {
        if (!getDefaultPrefs().getBoolean("B34", false)) {
            // A missing "B17" defaults to now, giving 0 days, so nothing is inserted until that
            // key is stored and more than 42 days have passed.
            long days = AppUtils.daysBetween(getDefaultPrefs().getLong("B17", System.currentTimeMillis()), System.currentTimeMillis());
            if (days > 42) {
                String action = NotificationAction.RATE_APP.getValue();
                Cursor cursor = HandyApplication.getDatabase().getReadableDatabase().rawQuery("SELECT a.*  FROM T28 a WHERE L20 = '" + action + "' ", new String[0]);
                // A rate notice is inserted only when no T28 row with the RATE_APP action exists,
                // so repeated calls add at most one.
                if (cursor == null || cursor.getCount() == 0) {
                    SQLiteDatabase db = HandyApplication.getDatabase().getWritableDatabase();
                    db.beginTransaction();
                    try {
                        ContentValues values = new ContentValues();
                        values.put("C25", System.currentTimeMillis());
                        values.put("L27", 1);
                        values.put("C8", getString(R.string.rate_txt) + " " + getString(R.string.app_name));
                        values.put("L23", getString(R.string.rate_me_details));
                        values.put("L20", NotificationAction.RATE_APP.getValue());
                        db.insert("T28", null, values);
                        db.setTransactionSuccessful();
                    } catch (Exception e) {
                        showToastOnUi("RATE ERROR: " + e.getClass().getSimpleName() + ": " + e.getMessage());
                    } finally {
                        db.endTransaction();
                    }
                }
                // The cursor is closed after the insert attempt as well as when a row was found.
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    protected void insertFaqNotice() {
        // Works like insertRateNotice but with "B29" as the opt-out and no age check.
        if (!getDefaultPrefs().getBoolean("B29", false)) {
            String action = NotificationAction.FAQ.getValue();
            Cursor cursor = HandyApplication.getDatabase().getReadableDatabase().rawQuery("SELECT a.*  FROM T28 a WHERE L20 = '" + action + "' ", new String[0]);
            if (cursor == null || cursor.getCount() == 0) {
                SQLiteDatabase db = HandyApplication.getDatabase().getWritableDatabase();
                db.beginTransaction();
                try {
                    ContentValues values = new ContentValues();
                    values.put("C25", System.currentTimeMillis());
                    values.put("L27", 1);
                    values.put("C8", getString(R.string.read_faq));
                    values.put("L23", getString(R.string.read_faq_details));
                    values.put("L20", NotificationAction.FAQ.getValue());
                    db.insert("T28", null, values);
                    db.setTransactionSuccessful();
                } catch (Exception e) {
                    showToastOnUi("FAQ ERROR: " + e.getClass().getSimpleName() + ": " + e.getMessage());
                } finally {
                    db.endTransaction();
                }
            }
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Sets L28 to updateTs and L16 to createTs for row id in T17, then tells the dashboard to
     * refresh. An id with no row changes nothing and raises no error. On failure it shows a toast
     * and rethrows; finally ends the transaction first, so the update is rolled back before the
     * exception propagates.
     */
    public void updateTimestamps(long id, long updateTs, long createTs) {
        SQLiteDatabase db = HandyApplication.getDatabase().getWritableDatabase();
        db.beginTransaction();
        try {
            String sql = "UPDATE T17 SET L28 =?,L16 =? WHERE id = ? ";
            SQLiteStatement stmt = db.compileStatement(sql);
            stmt.bindLong(1, updateTs);
            stmt.bindLong(2, createTs);
            stmt.bindLong(3, id);
            stmt.execute();
            db.setTransactionSuccessful();
            DashboardFragment.refreshOnShow = true;
        } catch (Exception e) {
            showToastOnUi("ERROR: " + e.getMessage());
            throw new RuntimeException(e);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Appends the digit while fewer than four are stored and redraws the stars field. Adding the
     * fourth also schedules verifyPin, and a fifth press only shows the maximum-inputs notice.
     */
    private void findFragmentByName(String pin) {
        inputBlocked = false;
        if (this.pinInput.size() == 0) {
            this.pinInput.add(pin);
            ((EditText) findViewById(R.id.stars)).setText(TextUtils.join("", this.pinInput));
        } else if (this.pinInput.size() == 1) {
            this.pinInput.add(pin);
            ((EditText) findViewById(R.id.stars)).setText(TextUtils.join("", this.pinInput));
        } else if (this.pinInput.size() == 2) {
            this.pinInput.add(pin);
            ((EditText) findViewById(R.id.stars)).setText(TextUtils.join("", this.pinInput));
        } else if (this.pinInput.size() == 3) {
            this.pinInput.add(pin);
            ((EditText) findViewById(R.id.stars)).setText(TextUtils.join("", this.pinInput));

            // Check the PIN automatically once the fourth digit is shown
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    verifyPin();
                }
            }, 500L);
        } else {
            addNotification(getString(R.string.maximum_inputs_reached));
        }

    }

    /**
     * Empty hook that subclasses override; it runs once per successful unlock, after the view has
     * flipped.
     */
    public void onPinReset() {
    }

    /**
     * Both getters return null until initFirebase has run.
     */
    public DatabaseReference getDatabase() {
        return database;
    }

    public FirebaseAuth getAuth() {
        return auth;
    }

    /**
     * Can be called more than once; each handle is created only when still null.
     */
    protected void initFirebase() {
        if (auth == null) {
            auth = FirebaseAuth.getInstance();
        }
        if (database == null) {
            database = FirebaseDatabase.getInstance().getReference();
        }
    }

    protected void setupKeypad() {
        // Fingerprint listening starts before the keypad is wired, so it is already active when
        // the screen appears.
        setupFingerprint();

        View.OnClickListener keypadListener = new View.OnClickListener() {
            public void onClick(View v) {
                // Feedback happens for every key, including OK and clean.
                hapticFeedback(v);
                String pin = "";
                switch (v.getId()) {
                    case R.id.one:
                        pin = "1";
                        break;
                    case R.id.two:
                        pin = "2";
                        break;
                    case R.id.three:
                        pin = "3";
                        break;
                    case R.id.four:
                        pin = "4";
                        break;
                    case R.id.five:
                        pin = "5";
                        break;
                    case R.id.six:
                        pin = "6";
                        break;
                    case R.id.seven:
                        pin = "7";
                        break;
                    case R.id.eight:
                        pin = "8";
                        break;
                    case R.id.nine:
                        pin = "9";
                        break;
                    case R.id.zero:
                        pin = "0";
                        break;
                    case R.id.ok:
                        verifyPin();
                        break;
                    case R.id.clean:
                        deleteLastDigit();
                        break;
                }
                // OK and clean leave pin empty, so no digit is added for them.
                if (!"".equals(pin))
                    findFragmentByName(pin);
            }
        };

        findViewById(R.id.one).setOnClickListener(keypadListener);
        findViewById(R.id.two).setOnClickListener(keypadListener);
        findViewById(R.id.three).setOnClickListener(keypadListener);
        findViewById(R.id.four).setOnClickListener(keypadListener);
        findViewById(R.id.five).setOnClickListener(keypadListener);
        findViewById(R.id.six).setOnClickListener(keypadListener);
        findViewById(R.id.seven).setOnClickListener(keypadListener);
        findViewById(R.id.eight).setOnClickListener(keypadListener);
        findViewById(R.id.nine).setOnClickListener(keypadListener);
        findViewById(R.id.zero).setOnClickListener(keypadListener);
        findViewById(R.id.ok).setOnClickListener(keypadListener);
        findViewById(R.id.clean).setOnClickListener(keypadListener);
    }

    /**
     * Can be called more than once; once the signal is cleared, later calls do nothing.
     */
    public void cancelFingerprint() {
        if (cancellationSignal != null)
            cancellationSignal.cancel();
        cancellationSignal = null;
    }

    /**
     * The vibrator is looked up once and kept; with a non-null view it is unused, because
     * vibrateFeedback then uses the view's haptics.
     */
    public void hapticFeedback(View view) {
        if (vibrator == null) {
            vibrator = (Vibrator) getApplicationContext().getSystemService(VIBRATOR_SERVICE);
        }
        vibrateFeedback(vibrator, getApplicationContext(), view);
    }
}
