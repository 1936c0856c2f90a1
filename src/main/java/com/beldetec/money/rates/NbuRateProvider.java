/*
 * Downloads the exchange XML feed, reads the cc code and rate of each currency element, and passes
 * them to applyRates with UAH as the feed currency. It then flags the dashboard for refresh.
 * Unlike the other providers, it neither scales nor inverts the values, so each one goes on
 * exactly as the feed gives it.
 */
package com.beldetec.money.rates;

import android.support.v4.util.LongSparseArray;

import com.beldetec.money.MainActivity;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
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

public class NbuRateProvider extends RateProvider {

	public NbuRateProvider(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public int fetchRates(LongSparseArray<String> cur, String baseCurrencyCode, boolean silent) throws IOException {
		this.silent = silent;
		String feed = System.getProperty("rate.feeds", "https://bank.gov.ua") + "/NBUStatService/v1/statdirectory/exchange";
		long date = new Date().getTime();
		// A failure to connect or open the stream escapes as IOException, because these calls sit
		// before the try.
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
			Document doc = dBuilder.parse(new ByteArrayInputStream(feedDataSrc.getBytes("UTF-8")));
			doc.getDocumentElement().normalize();
			// getElementsByTagName searches all descendants, so currency elements at any depth are
			// picked up.
			NodeList nList = doc.getDocumentElement().getElementsByTagName("currency");
			for (int temp = 0; temp < nList.getLength(); temp++) {
				Node nNode = nList.item(temp);
				if (nNode.getNodeType() != Node.ELEMENT_NODE) {
					continue;
				}
				Element eElement = (Element) nNode;
				String ch_code = null;
				NodeList nodes = eElement.getElementsByTagName("cc");
				if (nodes.getLength() > 0) {
					Node node = nodes.item(0);
					ch_code = node.getTextContent();
				}
				String rate = null;
				NodeList nodesValue = eElement.getElementsByTagName("rate");
				if (nodesValue.getLength() > 0) {
					Node nodeValue = nodesValue.item(0);
					// Commas become dots so the text parses as a decimal later in applyRates.
					rate = nodeValue.getTextContent().replaceAll(",", ".");
				}
				// An entry missing either a code or a rate is skipped rather than stored with a
				// null.
				if (ch_code == null || rate == null) {
					continue;
				}
				rates.put(ch_code, rate);
				if (baseCurrencyCode.equals(ch_code)) {
					baseRate = rate;
				}
			}
		} catch (Exception pe) {
			// The message includes the exception's class name. Whatever was stored before the
			// error is still applied below.
			activity.showError("Currency rates parsing error. " + pe.getClass().getSimpleName() + " - " + pe.getMessage());
		}
		int res = applyRates(cur, baseCurrencyCode.trim(), 0, date, "UAH");
		markRatesFetched();
		return res;
	}

}
