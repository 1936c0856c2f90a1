/*
 * Base for the feed-specific providers. A subclass's fetchRates fills rates (code to value in the
 * feed currency) and baseRate, then calls applyRates, which converts each value into the user's
 * base currency and writes the changed ones through saveRate. RateUpdater creates a new provider
 * for each update, so this state does not carry over between runs.
 */
package com.beldetec.money.rates;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.support.v4.util.LongSparseArray;
import android.util.ArrayMap;

import com.beldetec.money.BaseActivity;
import com.beldetec.money.BaseFragment;
import com.beldetec.money.HandyApplication;
import com.beldetec.money.MainActivity;
import com.beldetec.money.dashboard.DashboardFragment;
import com.beldetec.money.util.MoneyFormat;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Map;

public abstract class RateProvider {

	protected MainActivity activity;
	protected boolean silent = false;
	protected String baseRate = null;
	protected ArrayMap<String, String> rates = new ArrayMap<String, String>();

	/**
	 * Returns 1 when a new value was stored and 0 otherwise, and callers add these up as the
	 * update count. A non-null divisor first divides the value, to 6 decimals.
	 */
	protected int saveRate(long date, String value, String cCode, Long currencyId, String divisor) {
		BigDecimal newRate = MoneyFormat.parseAmountOrZero(value);
		if (divisor != null) {
			newRate = newRate.divide(new BigDecimal(divisor), 6, BigDecimal.ROUND_HALF_UP);
		}
		SQLiteDatabase db = HandyApplication.getDatabase().getWritableDatabase();
		BigDecimal currentRate = BaseFragment.getExchangeRateValue(currencyId, date);
		// Nothing is stored when there is no current rate or it did not change
		if (currentRate == null || newRate.compareTo(currentRate) == 0) {
			if (MainActivity.isDebugMode()) {
				showToast("Rate for " + cCode + " - " + value + " is the same " + currentRate);
			}
			return 0;
		}
		// The UPDATE of the current value and the dated insert into T5 share one transaction.
		// Without setTransactionSuccessful, endTransaction rolls both back.
		db.beginTransaction();
		try {
			final String update = "UPDATE " + "T4" + " SET " +
							"C4" + " =?" + " WHERE " + "id" + " = ? ";
			SQLiteStatement st = db.compileStatement(update);
			st.bindDouble(1, newRate.doubleValue());
			st.bindLong(2, currencyId);
			st.execute();

			ContentValues cv = new ContentValues();
			cv.put("C46", currencyId);
			cv.put("C25", date);
			cv.put("C4", newRate.doubleValue());
			db.insert("T5", null, cv);

			db.setTransactionSuccessful();
			if (MainActivity.isDebugMode()) {
				showToast("Saved " + cCode + " - " + value);
			}
			return 1;
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Implementations get cur as currency id to code and return how many rates saveRate stored.
	 */
	public abstract int fetchRates(LongSparseArray<String> cur, String baseCurrencyCode, boolean silent) throws IOException;

	protected void markRatesFetched() {
		DashboardFragment.refreshTasks = true;
	}

	protected int applyRates(LongSparseArray<String> cur, String baseCurrencyCode, int res, long date, String baseRateCurrency) {
		String myBaseCurrencyRate;
		if (rates.size() > 0) {
			if (baseRate == null) {
				myBaseCurrencyRate = null;
			} else {
				myBaseCurrencyRate = baseRate;
			}

			BigDecimal baseRateInCurr = myBaseCurrencyRate == null ? null : MoneyFormat.parseAmountOrZero(myBaseCurrencyRate);
			for (Map.Entry<String, String> entry : rates.entrySet()) {
				for (int i = 0; i < cur.size(); i++) {
					if (cur.valueAt(i).equalsIgnoreCase(entry.getKey())) {
						// Values are saved unchanged when the base currency is the feed currency;
						// otherwise each is divided by the base currency's feed value. For
						// example, with RUB values USD 90 and EUR 100 and base USD, EUR becomes
						// 100/90 = 1.1111111, rounded down to 7 decimals.
						if (baseRateCurrency.equals(baseCurrencyCode)) {
							res += saveRate(date, entry.getValue(), entry.getKey(), cur.keyAt(i), null);
							break;
						} else if (baseRateInCurr != null) {
							BigDecimal rejectCurr = MoneyFormat.parseAmountOrZero(entry.getValue());
							rejectCurr = rejectCurr.divide(baseRateInCurr, 7, BigDecimal.ROUND_FLOOR);
							res += saveRate(date, MoneyFormat.formatPrecise(rejectCurr), entry.getKey(), cur.keyAt(i), null);
							break;
						}
					}
				}
			}
			// In the same example, the feed currency itself gets 1/90 = 0.0111111. This step is
			// skipped when the feed has no rate for the base currency.
			if (baseRateInCurr != null) {
				for (int i = 0; i < cur.size(); i++) {
					if (cur.valueAt(i).equalsIgnoreCase(baseRateCurrency)) {
						// saves the feed's own currency
						BigDecimal myBaseRate = BigDecimal.ONE.divide(baseRateInCurr, 7, BigDecimal.ROUND_HALF_UP);
						res += saveRate(date, MoneyFormat.formatPrecise(myBaseRate), baseRateCurrency, cur.keyAt(i), null);
						break;
					}
				}
			}
		}
		return res;
	}

	protected void showToast(String message) {
		if (!silent) {
			// fetchRates runs off the UI thread, so the toast is posted through runOnUiThread.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					BaseActivity.showToast(activity, message);
				}
			});
		}
	}

}
