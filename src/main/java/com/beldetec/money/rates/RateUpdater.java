/*
 * Picks a rate provider from the S50 preference and runs its fetchRates on a background thread.
 * Afterwards it stores timestamps in preferences, may log a notification event, and reports the
 * count to a listener. update must come first, because it sets the activity, listener and progress
 * flag that startFetch and the thread read. The progress dialog appears only when showProgress is
 * set.
 */
package com.beldetec.money.rates;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.util.LongSparseArray;

import com.beldetec.money.BaseActivity;
import com.beldetec.money.BaseFragment;
import com.beldetec.money.HandyApplication;
import com.beldetec.money.MainActivity;
import com.beldetec.money.R;
import com.beldetec.money.dashboard.NotificationAction;
import com.beldetec.money.util.AppUtils;

public class RateUpdater {

	private MainActivity activity;
	private ProgressDialog progressDialog;
	private boolean showProgress;
	/**
	 * Holds the listener that receives the update count. When it is null, the result is logged as
	 * a notification event instead, if that setting is on.
	 */
	private RateUpdateListener provider;

	public interface RateUpdateListener {
		void onUpdated(int updateCount);
	}

	private void startFetch(final RateProvider rateProvider) {
		// No fetch starts when isCellular reports true, and the warning appears only for an update
		// that shows progress.
		if (BaseFragment.isCellular(activity)) {
			if (showProgress) {
				activity.showWarning(activity.getString(R.string.internet_is_required));
			}
			return;
		}
		final String baseCode = BaseFragment.getBaseCurrencyCode(activity);
		final LongSparseArray<String> currencies = BaseFragment.getOtherCurrencies(baseCode, true);
		// With no other currencies there is nothing to convert, so no thread starts and no
		// preference changes.
		if (currencies.size() > 0) {
			if (showProgress) {
				progressDialog = new ProgressDialog(activity);
				progressDialog.setTitle(activity.getString(R.string.dash_card_title_currency_rates));
				progressDialog.setCanceledOnTouchOutside(false);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.setMax(currencies.size());
				progressDialog.setProgress(0);
				progressDialog.setMessage(activity.getString(R.string.in_progress) + " ...");
				progressDialog.show();
			}
			new Thread(new Runnable() {
				@Override
				public void run() {
					// Any exception, including IOException from the fetch, skips the prefs and the
					// listener, and is shown when progress is. The dialog is still dismissed in
					// finally.
					try {
						// silent is always true here, so the providers' debug toasts never appear
						// during these updates.
						final int count = rateProvider.fetchRates(currencies, baseCode, true);
						if (showProgress && activity != null && !activity.isFinishingOrDestroyed()) {
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									progressDialog.setMessage(activity.getString(R.string.done_successfully) + " - " + count);
								}
							});
							try {
								// The pause keeps the count message visible for about a second
								// before finally dismisses the dialog.
								Thread.sleep(999);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}

						if (count > 0) {
							SharedPreferences prefs = BaseActivity.getDefaultPrefs();
							// S51 gets the start of today and S88 the exact time. A run that saved
							// nothing still updates S88.
							prefs.edit()
									.putLong("S51", AppUtils.startOfDay(System.currentTimeMillis()))
									.putLong("S88", System.currentTimeMillis())
									.apply();
							// S52 defaults to true, so without a listener the event is logged
							// unless that setting is turned off.
							if (provider == null && prefs.getBoolean("S52", true)) {
								recordEvent(activity.getString(R.string.autoupdate_rates_is_done),
										count + " " + activity.getString(R.string.updated_items));
								activity.updateNotificationBadge();
							}
						} else {
							BaseActivity.getDefaultPrefs().edit()
									.putLong("S88", System.currentTimeMillis())
									.apply();
						}
						if (provider != null) {
							// The listener is told even when the count is zero.
							provider.onUpdated(count);
						}
					} catch (Exception e) {
						if (showProgress && activity != null) {
							activity.showError("ERROR: " + e.getMessage());
						}
					} finally {
						if (showProgress && activity != null && !activity.isFinishingOrDestroyed()) {
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									progressDialog.dismiss();
								}
							});
						}
					}
				}
			}).start();
		}
	}

	public void update(final MainActivity activity, final RateUpdateListener provider, final boolean showProgress) {
		this.activity = activity;
		this.provider = provider;
		this.showProgress = showProgress;
		if (activity.canUpdateRates()) {
			String currencySource = BaseActivity.getDefaultPrefs().getString("S50", "1");
			// "1" and any unrecognised value choose EcbRateProvider, "2" NbuRateProvider, "3"
			// CbrRateProvider and "4" NbrbRateProvider.
			if ("1".equals(currencySource)) {
				startFetch(new EcbRateProvider(activity));
			} else if ("2".equals(currencySource)) {
				startFetch(new NbuRateProvider(activity));
			} else if ("3".equals(currencySource)) {
				startFetch(new CbrRateProvider(activity));
			} else if ("4".equals(currencySource)) {
				startFetch(new NbrbRateProvider(activity));
			} else {
				startFetch(new EcbRateProvider(activity));
			}
			// This runs as soon as startFetch returns, before the background fetch finishes.
			activity.updateNotificationBadge();
		}
	}

	protected void recordEvent(String title, String message) {
		// Errors during the insert are swallowed, and endTransaction then rolls back because it
		// was never marked successful.
		SQLiteDatabase db = HandyApplication.getDatabase().getWritableDatabase();
		db.beginTransaction();
		try {
			ContentValues cv = new ContentValues();
			cv.put("C25", System.currentTimeMillis());
			cv.put("L27", 1);
			cv.put("C8", title);
			cv.put("L23", message);
			cv.put("L20", NotificationAction.AUTOUPDATE_RATES.getValue());
			db.insert("T28", null, cv);
			db.setTransactionSuccessful();
		} catch (Exception e) {
		} finally {
			db.endTransaction();
		}
	}

}
