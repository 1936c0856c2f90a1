package com.beldetec.money.rates;

import android.support.v4.util.LongSparseArray;

import com.beldetec.money.MainActivity;
import com.beldetec.money.util.MoneyFormat;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads the daily XML feed, inverts its values to EUR per unit and passes EUR to applyRates as the
 * feed currency.
 */
public class EcbRateProvider extends RateProvider {

	public EcbRateProvider(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public int fetchRates(LongSparseArray<String> cur, String baseCurrencyCode, boolean silent) throws IOException {
		this.silent = silent;
		String feed = System.getProperty("rate.feeds", "https://www.ecb.europa.eu") + "/stats/eurofxref/eurofxref-daily.xml";
		long date = new Date().getTime();
		URL url = new URL(feed);
		URLConnection feedSource = url.openConnection();
		// A failure to connect throws IOException to the caller. Read and parse errors inside the
		// try are only shown.
		BufferedReader in = new BufferedReader(new InputStreamReader(feedSource.getInputStream()));
		StringBuilder feedData = new StringBuilder();
		try {
			int ch;
			while ((ch = in.read()) != -1) {
				feedData.append((char) ch);
			}
			String feedDataSrc = feedData.toString();
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			// Reject DOCTYPE declarations where the parser supports it
			try {
				dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException ignored) {
				// the platform parser does not know this feature
			}
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document doc = dBuilder.parse(new ByteArrayInputStream(feedDataSrc.getBytes("UTF-8")));
			doc.getDocumentElement().normalize();
			// getElementsByTagName returns Cube elements at every depth, not only those holding a
			// rate.
			NodeList nList = doc.getDocumentElement().getElementsByTagName("Cube");
			for (int temp = 0; temp < nList.getLength(); temp++) {
				Node nNode = nList.item(temp);
				if (nNode.getNodeType() != Node.ELEMENT_NODE) {
					continue;
				}
				Element eElement = (Element) nNode;
				String currency = eElement.getAttribute("currency");
				// The feed quotes units of the currency per 1 EUR; the app keeps EUR per unit, so
				// each value is inverted. Cube elements without a rate keep their empty value.
				String rate = eElement.getAttribute("rate");
				if (rate.length() > 0) {
					rate = BigDecimal.ONE.divide(MoneyFormat.parseAmountOrZero(rate), 10, BigDecimal.ROUND_HALF_UP).toPlainString();
				}
				rates.put(currency, rate);
				if (baseCurrencyCode.equals(currency)) {
					baseRate = rate;
				}
			}
		} catch (Exception pe) {
			activity.showError("Currency rates parsing error. " + pe.getMessage());
		}
		// Runs even after a caught error, using the rates read up to that point.
		int res = applyRates(cur, baseCurrencyCode.trim(), 0, date, "EUR");
		markRatesFetched();
		return res;
	}

}
