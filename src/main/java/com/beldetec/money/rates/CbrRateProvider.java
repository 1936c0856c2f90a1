/*
 * Downloads the daily XML rate feed, turns each Valute entry into a rate for one unit, and passes
 * the collected map to applyRates with RUB as the feed currency. Parsing fills the inherited rates
 * map and baseRate, so applyRates runs only after the loop. markRatesFetched then flags the
 * dashboard for refresh.
 */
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

public class CbrRateProvider extends RateProvider {

	public CbrRateProvider(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public int fetchRates(LongSparseArray<String> cur, String baseCurrencyCode, boolean silent) throws IOException {
		this.silent = silent;
		// The rate.feeds system property replaces only the host part; the fixed path is always
		// appended to it.
		String feed = System.getProperty("rate.feeds", "https://www.cbr.ru") + "/scripts/XML_daily.asp";
		long date = new Date().getTime();
		// Opening the URL and its stream sit outside the try, so a connection failure reaches the
		// caller as IOException, while read and parse failures are caught below.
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
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			// Reject DOCTYPE declarations where the parser supports it
			try {
				dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException ignored) {
				// the platform parser does not know this feature
			}
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			// The response is first read into a string with the platform default charset, then
			// re-encoded as UTF-8 bytes for the DOM parser.
			Document doc = dBuilder.parse(new ByteArrayInputStream(feedDataSrc.getBytes("UTF-8")));
			doc.getDocumentElement().normalize();
			NodeList nList = doc.getDocumentElement().getElementsByTagName("Valute");
			for (int temp = 0; temp < nList.getLength(); temp++) {
				Node nNode = nList.item(temp);
				if (nNode.getNodeType() != Node.ELEMENT_NODE) {
					continue;
				}
				Element eElement = (Element) nNode;
				String ch_code = null;
				NodeList nodes = eElement.getElementsByTagName("CharCode");
				if (nodes.getLength() > 0) {
					Node node = nodes.item(0);
					ch_code = node.getTextContent();
				}
				String rate = null;
				NodeList nodesValue = eElement.getElementsByTagName("Value");
				if (nodesValue.getLength() > 0) {
					Node nodeValue = nodesValue.item(0);
					// Comma decimal separators become dots so MoneyFormat can parse the value,
					// e.g. "55,1234" becomes "55.1234".
					rate = nodeValue.getTextContent().replaceAll(",", ".");
				}
				if (ch_code == null || rate == null) {
					continue;
				}
				// Value is for Nominal units (JPY per 100): divided by it, the rate of one unit.
				NodeList nodesNominal = eElement.getElementsByTagName("Nominal");
				if (nodesNominal.getLength() > 0) {
					// With Nominal "100", the value 55.1234 becomes 0.5512340000, kept at 10
					// decimals.
					rate = MoneyFormat.parseAmountOrZero(rate).divide(
							MoneyFormat.parseAmountOrZero(nodesNominal.item(0).getTextContent()), 10, BigDecimal.ROUND_HALF_UP).toPlainString();
				}
				rates.put(ch_code, rate);
				if (baseCurrencyCode.equals(ch_code)) {
					baseRate = rate;
				}
			}
		} catch (Exception pe) {
			// Entries read before an error stay in rates and are still applied below.
			activity.showError("Currency rates parsing error. " + pe.getMessage());
		}
		int res = applyRates(cur, baseCurrencyCode.trim(), 0, date, "RUB");
		markRatesFetched();
		return res;
	}
}
