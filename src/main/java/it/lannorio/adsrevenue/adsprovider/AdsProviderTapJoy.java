package it.lannorio.adsrevenue.adsprovider;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.InputType;
import android.util.Log;

import it.lannorio.adsrevenue.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.http.client.ClientProtocolException;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Provide AdsProvider interface for TapJoy.
 */
public class AdsProviderTapJoy extends AdsProviderBase implements AdsProvider {
	// Base configuration
	private String email = null;
	private String apiKey = null;

	/**
	 * Provide the name for this provider.
	 */
	public String getName() {
		return "TapJoy";
	}

	/**
	 * Fetch the revenue from TapJoy service, for a specific date.
	 *
	 * @return Result objects containing data and request status.
	 */
	public AdsProvider.Result fetchRevenue(final Date date) {
		// The same date is passed as start and end, so this asks for a one-day range.
		return getRevenue(date, date);
	}

	/**
	 * Force the TapJoy configuration fetch from PreferenceManager. If
	 * something is missing in the configuration, return false.
	 *
	 * @return true, the configuration fetch was ok.
	 */
	private boolean fetchTapJoyConfig() {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this.context);
		// These keys must match the ones set in getPreferences. The "" default means a missing
		// value.
		email = prefs.getString("PrefAds-" + getName() + "-email", "");
		apiKey = prefs.getString("PrefAds-" + getName() + "-apikey", "");

		// Both values are required. A missing one leaves the provider reported as "Not
		// Configured".
		if (email.equals("") || apiKey.equals(""))
			return false;

		return true;
	}

	/**
	 * Create preference fields for this adsprovider. Contains email and API key
	 * definitions.
	 */
	public void getPreferences(PreferenceScreen root, Context context) {
		/*
		 * Email
		 */
		EditTextPreference userPref = new EditTextPreference(context);
		userPref.setKey("PrefAds-" + getName() + "-email");
		userPref.setTitle("Account email");
		userPref.getEditText().setInputType(InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

		/*
		 * API key, saved as plain text.
		 */
		EditTextPreference apiKeyPref = new EditTextPreference(context);
		apiKeyPref.setKey("PrefAds-" + getName() + "-apikey");
		apiKeyPref.setTitle("API Key");
		apiKeyPref.getEditText().setInputType(InputType.TYPE_CLASS_TEXT);

		root.addPreference(userPref);
		root.addPreference(apiKeyPref);
	}

	/**
	 * Main method. Given a date range, fetch from adsprovider site the revenue
	 * over from a certain period to another. The return object provide status,
	 * error and revenue.
	 *
	 * @param start
	 *            Start date of the search range.
	 * @param end
	 *            End date of the search range.
	 * @return Result object containing data, error and request status.
	 */
	public AdsProvider.Result getRevenue(final Date start, final Date end) {
		AdsProvider.Result res = getCachedRevenue(start, end);
		// A non-zero status means no cached value exists for this range. A cached result is
		// returned unchanged.
		if (res.status != Result.ResultNoError) {

			/*
			 * Fetch TapJoy config parameters.
			 */
			if (!fetchTapJoyConfig()) {
				res.status = Result.ResultError;
				res.error = "Not Configured";
			} else {
				// API URL date format.
				SimpleDateFormat dt1 = new SimpleDateFormat("yyyy-MM-dd");
				String resp = "";
				// This message stands unless the amount is read or a caught exception replaces it.
				res.status = Result.ResultError;
				res.error = "Unable to fetch data";
				try {
					// Only the start date goes into the request. The end date is used only as the
					// cache key.
					resp = Utils
							.getURL(httpClient,
									"https://api.tapjoy.com/reporting_data.json?email="
											+ URLEncoder.encode(email)
											+ "&api_key=" + apiKey
											+ "&date=" + dt1.format(start)
								);
					DocumentBuilderFactory domFactory = DocumentBuilderFactory
							.newInstance();
					domFactory.setNamespaceAware(false);
					domFactory.setExpandEntityReferences(false);
					DocumentBuilder builder;
					Document doc;
					builder = domFactory.newDocumentBuilder();
					// The body is parsed as XML. A body that is not well-formed raises
					// SAXException.
					doc = builder.parse(new InputSource(new ByteArrayInputStream(resp.getBytes("utf-8"))));

					/*
					 * Evaluate XPath query on the XML resulting document.
					 */
					XPathFactory factory = XPathFactory.newInstance();
					XPath xpath = factory.newXPath();
					String status = (String) xpath.evaluate(
							"string(/response/@status)", doc,
							XPathConstants.STRING);
					// If the service reports an error, its message is returned as is and nothing
					// is cached.
					if (status.equals("error")) {
						String error = (String) xpath.evaluate(
								"string(/response/error/text())", doc,
								XPathConstants.STRING);
						res.status = Result.ResultError;
						res.error = error;
						return res;
					}
					// A missing amount node gives an empty string, so parseFloat throws
					// NumberFormatException.
					String revenue = (String) xpath
							.evaluate(
									"/response/report/statistics/total_earnings/amount/text()",
									doc, XPathConstants.STRING);
					res.revenue = Float.parseFloat(revenue);
					res.status = Result.ResultNoError;
					// Only successful fetches are cached, keyed on both start and end.
					setCacheRevenue(start, end, res.revenue);
					return res;
				} catch (ClientProtocolException e) {
					res.status = Result.ResultError;
					res.error = "Network error";
					e.printStackTrace();
				} catch (XPathExpressionException e) {
					res.status = Result.ResultError;
					res.error = "Unable to fetch data";
					e.printStackTrace();
				} catch (UnsupportedEncodingException e) {
					res.status = Result.ResultError;
					res.error = "Unable to fetch data";
					e.printStackTrace();
				} catch (SAXException e) {
					res.status = Result.ResultError;
					res.error = "Unable to fetch data";
					e.printStackTrace();
				} catch (IOException e) {
					res.status = Result.ResultError;
					res.error = "I/O error";
					e.printStackTrace();
				} catch (ParserConfigurationException e) {
					res.status = Result.ResultError;
					res.error = "Unable to fetch data";
					e.printStackTrace();
				} catch (NumberFormatException e) {
					// Only the raw response is logged here; status and error were set before the request.
					Log.d("LANNORIO DEV TapJoy ", resp);
				}
			}
		}
		return res;
	}
}
