/*
 * Fetches the JSON rate list for today, scales each official rate down to a single unit, and
 * passes the map to applyRates with BYN as the feed currency. It then flags the dashboard for
 * refresh.
 */
package com.beldetec.money.rates;

import android.support.v4.util.LongSparseArray;

import com.beldetec.money.MainActivity;
import com.beldetec.money.util.AppUtils;
import com.beldetec.money.util.MoneyFormat;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class NbrbRateProvider extends RateProvider {

	public NbrbRateProvider(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public int fetchRates(LongSparseArray<String> cur, String baseCurrencyCode, boolean silent) throws IOException {
		this.silent = silent;
		Date now = new Date();
		long date = now.getTime();
		String dateStr = new SimpleDateFormat("yyyy-MM-dd", AppUtils.getLocale()).format(now);
		// The onDate query carries today's date as yyyy-MM-dd, so the request names the device's
		// current day.
		String feed = System.getProperty("rate.feeds", "https://www.nbrb.by") + "/API/ExRates/Rates?Periodicity=0&onDate=" + dateStr;
		URL url = new URL(feed);
		URLConnection feedSource = url.openConnection();
		BufferedReader in = new BufferedReader(new InputStreamReader(feedSource.getInputStream()));
		StringBuilder feedData = new StringBuilder();
		try {
			int ch;
			while ((ch = in.read()) != -1) {
				feedData.append((char) ch);
			}
			String feedDataSrc = feedData.toString();

			JSONArray jsonArray = new JSONArray(feedDataSrc);
			for (int i = 0; i < jsonArray.length(); i++) {
				// org.json getString throws when a key is missing. That exception ends the whole
				// loop in the catch, and only the entries already read are kept.
				JSONObject nNode = jsonArray.getJSONObject(i);
				String ch_code = nNode.getString("Cur_Abbreviation");
				String rate = nNode.getString("Cur_OfficialRate");
				String scale = nNode.getString("Cur_Scale");
				if (ch_code == null || rate == null) {
					continue;
				}
				if (scale != null) {
					// Cur_OfficialRate is quoted for Cur_Scale units. With rate 3.2456 and scale
					// 100, the stored text comes from 0.0324560, rounded half up to 7 decimals.
					BigDecimal rateDecimal = MoneyFormat.parseAmountOrZero(rate)
							.divide(MoneyFormat.parseAmountOrZero(scale), 7, BigDecimal.ROUND_HALF_UP);
					rate = MoneyFormat.formatPrecise(rateDecimal);
				}
				rates.put(ch_code, rate);
				if (baseCurrencyCode.equals(ch_code)) {
					baseRate = rate;
				}
			}
		} catch (Exception pe) {
			// Unlike the XML providers, the message includes the exception's class name as well as
			// its text.
			activity.showError("Currency rates parsing error. " + pe.getClass().getSimpleName() + " - " + pe.getMessage());
		}
		int res = applyRates(cur, baseCurrencyCode.trim(), 0, date, "BYN");
		markRatesFetched();
		return res;
	}

}
