/*
 * Fetches earnings for a date range with one GET whose path carries the account id and API key,
 * then reads the XML reply with XPath. The config is read again from default shared preferences on
 * every cache miss, so edited settings apply on the next request. The base class cache is checked
 * first and is filled only after an amount parses successfully.
 */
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

public class AdsProviderMobFox extends AdsProviderBase implements AdsProvider {

	private String accountID = null;
	private String apiKey = null;
	
	@Override
	public String getName() {
		return "MobFox";
	}

	@Override
	public AdsProvider.Result fetchRevenue(Date date) {
		return getRevenue(date, date);
	}

	/**
	 * Left empty, since no session or loaded config is kept between calls.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sp, String key) {

	}
	
	/**
	 * Empty-string defaults keep both fields non-null. Returns true only when both are set.
	 */
	private boolean fetchMobFoxConfig() {
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(context);

			accountID = prefs.getString(
					"PrefAds-" + getName()
							+ "-accountid", "");
			apiKey = prefs.getString(
					"PrefAds-" + getName()
							+ "-apikey", "");
			
			return !accountID.equals("") && !apiKey.equals("");
		
	}
	
	@Override
	public void getPreferences(PreferenceScreen root, Context context) {
		EditTextPreference accountPref = new EditTextPreference(context);
		accountPref.setKey("PrefAds-"
				+ getName() + "-accountid");
		accountPref.setTitle("API Account ID");
		// Numeric keyboard for the account id.
		accountPref.getEditText().setInputType(
				InputType.TYPE_CLASS_NUMBER);
		EditTextPreference apiKeyPref = new EditTextPreference(context);
		apiKeyPref.setKey("PrefAds-"
				+ getName() + "-apikey");
		apiKeyPref.setTitle("API Key");
		apiKeyPref.getEditText().setInputType(
				InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_NORMAL);

		root.addPreference(accountPref);
		root.addPreference(apiKeyPref);
	}

	/**
	 * On a cache miss, builds the URL with both dates as yyyy-MM-dd. A reply whose status
	 * attribute is error returns the text of its error element as the message.
	 */
	@Override
	public AdsProvider.Result getRevenue(Date startDate, Date endDate) {
		AdsProvider.Result res; 
		res = getCachedRevenue(startDate, endDate);
		if (res.status != Result.ResultNoError) {
			if (fetchMobFoxConfig()) {
				
				SimpleDateFormat dt1 = new SimpleDateFormat("yyyy-MM-dd");

				String resp = "";
				// This message stands unless the amount is read or a caught exception replaces it.
				res.status = Result.ResultError;
				res.error = "Unable to fetch data";
				try {
					resp = Utils.getURL(httpClient,"https://api.mobfox.com/api/" + accountID + "/" + apiKey + "/generatePublisherReport&start_date="+ dt1.format(startDate) + "&end_date="+ dt1.format(endDate));

					DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
					domFactory.setNamespaceAware(false); // never forget this!
					try {
						// Makes the parser reject documents with a DOCTYPE when it supports this
						// feature; a parser without the feature is used as is.
						domFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
					} catch (ParserConfigurationException e) {
						// parser without this feature
					}
					DocumentBuilder builder = domFactory.newDocumentBuilder();
					// The reply string is encoded as UTF-8 bytes for the parser.
					Document doc = builder.parse(new InputSource(new ByteArrayInputStream(resp.getBytes("utf-8"))));

					XPathFactory xpathFact = XPathFactory.newInstance();
					XPath xpath = xpathFact.newXPath();
					String error, revenue;
					// string() yields an empty string when the attribute is absent, and that case
					// is treated as success.
					error = (String)xpath.evaluate("string(/response/@status)", doc, XPathConstants.STRING);
					if (error.equals("error")) {
						error = (String)xpath.evaluate("string(/response/error/text())", doc, XPathConstants.STRING);
						res.status = Result.ResultError;
						res.error = error;
						return res;
					} else {
						// A missing amount gives an empty string, which Float.parseFloat rejects
						// with a NumberFormatException caught below.
						revenue = (String)xpath.evaluate("/response/report/statistics/total_earnings/amount/text()", doc, XPathConstants.STRING);
						res.revenue = Float.parseFloat(revenue);
						res.status = Result.ResultNoError;						
						setCacheRevenue(startDate,endDate,res.revenue);
						return res;
					}
					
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
					// Placed after ClientProtocolException and UnsupportedEncodingException, which
					// are its subclasses, so only other I/O failures land here.
					res.status = Result.ResultError;
					res.error = "I/O error";
					e.printStackTrace();
				} catch (ParserConfigurationException e) {
					res.status = Result.ResultError;
					res.error = "Unable to fetch data";
					e.printStackTrace();
				} catch ( NumberFormatException e)
				{
					// Only logs the raw response. Status and message were set before the
					// request.
					Log.d("ADSMONITOR DEV MobFox ", resp);
				}
			} else {
			
				res.status = Result.ResultError;
				res.error = "Not Configured";
			}	
		}	
		return res;
	}

}
