/*
 * Fetches ad earnings for a date range from a remote reporting service that needs a session.
 * Credentials come from default shared preferences. A login call trades them for a session id and
 * an account id, and a JSON POST then asks for earnings. getRevenue drives the flow: it checks the
 * base class cache first, loads the config once, logs in only when no session is held, and stores
 * a fresh figure back in the cache. The session and account ids are persisted so later calls can
 * reuse them, and onSharedPreferenceChanged drops them and forces the config to be read again.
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

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.message.BasicHeader;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class AdsProviderInMobi extends AdsProviderBase {

	protected String username = null;
	protected String password = null;
	protected String accountId = null;
	protected String secretKey = null;
	protected String sessionId = null;
	
	/**
	 * Set by fetchInMobiConfig when all three credentials are non-empty, and reset on any
	 * preference change so the next getRevenue reloads them.
	 */
	private boolean configFetched;
	
	
	/**
	 * Reads the three credentials with empty-string defaults, so they are non-null afterwards.
	 * Reads the stored session and account id with null defaults, and a null session id is what
	 * makes doLogin call the server. Returns true only if username, password and secret key are
	 * all non-empty.
	 */
	private boolean fetchInMobiConfig() {
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(context);

			username = prefs.getString(
					"PrefAds-" + getName()
							+ "-username", "");
			password = prefs.getString(
					"PrefAds-" + getName()
							+ "-pwd", "");
			secretKey = prefs.getString(
					"PrefAds-" + getName()
							+ "-apikey", "");
			
			sessionId = prefs.getString(
					"PrefAds-" + getName()
							+ "-sessionid", null);
			
			accountId = prefs.getString(
					"PrefAds-" + getName()
							+ "-accountid", null);
			
			return (configFetched = !username.equals("") && !password.equals("") && !secretKey.equals(""));
	}

	/**
	 * The keys must stay equal to those read in fetchInMobiConfig, or the entered values will not
	 * be found there.
	 */
	@Override
	public void getPreferences(PreferenceScreen root, Context context) {
		EditTextPreference userPref = new EditTextPreference(context);
		userPref.setKey("PrefAds-"
				+ getName() + "-username");
		userPref.setTitle("Username");
		EditTextPreference apiPwd = new EditTextPreference(context);
		apiPwd.setKey("PrefAds-"
				+ getName() + "-pwd");
		apiPwd.setTitle("Password");
		apiPwd.getEditText().setInputType(
				InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

		EditTextPreference apiKey = new EditTextPreference(context);
		apiKey.setKey("PrefAds-"
				+ getName() + "-apikey");
		apiKey.setTitle("Secret API Key");
		
		root.addPreference(userPref);
		root.addPreference(apiPwd);
		root.addPreference(apiKey);
	
	}

	@Override
	public String getName() {
		return "InMobi";
	}

	/**
	 * Reports success without any network call when a session id is already held. Otherwise it
	 * sends the credentials as request headers. If the reply's error flag is false, it takes
	 * sessionId and accountId from the first respList entry and persists both; if the flag is
	 * true, it returns the first errorList message. Network, I/O and JSON failures map to fixed
	 * messages and leave sessionId null, so the next call logs in again.
	 */
	public AdsProvider.Result doLogin() {
		AdsProvider.Result res = new AdsProvider.Result();
		if (this.sessionId == null ) {
			
			List<Header> hs = new ArrayList<Header>(3);
			hs.add(new BasicHeader("userName", username));
			hs.add(new BasicHeader("password", password));
			hs.add(new BasicHeader("secretKey", secretKey));
			try {
				String resLogin = Utils.getURL(httpClient,"https://api.inmobi.com/v1.0/generatesession/generate.json", hs);
				JSONObject object = (JSONObject) new JSONTokener(resLogin).nextValue();
				if (!object.getBoolean("error")) {
					JSONArray respList = object.getJSONArray("respList");
					this.sessionId = ((JSONObject)respList.get(0)).getString("sessionId");
					this.accountId = ((JSONObject)respList.get(0)).getString("accountId");
					// commit writes synchronously, so the stored pair is in place for the next
					// fetchInMobiConfig.
					PreferenceManager.getDefaultSharedPreferences(context).edit()
							.putString(
									"PrefAds-"
											+ getName() + "-sessionid", this.sessionId)
							.putString(
									"PrefAds-"
											+ getName() + "-accountid", this.accountId).commit();
					
					res.status = Result.ResultNoError;
					
				} else {
					res.status = Result.ResultError;
					res.error = ((JSONObject)object.getJSONArray("errorList").get(0))
					.getString("message");
					Log.d("ADSMONITOR INMOBI login : ", res.error);
				}
			} catch (ClientProtocolException e) {
				res.status = Result.ResultError;
				res.error = "Network error";
				e.printStackTrace();
			} catch (IOException e) {
				res.status = Result.ResultError;
				res.error = "I/O error";
				e.printStackTrace();
			} catch (JSONException e) {
				res.status = Result.ResultError;
				res.error = "Data error";
				e.printStackTrace();
			}
		} else {
			//already logged in
			res.status = Result.ResultNoError;
		}
		return res;
	}

	/**
	 * A cache hit is returned as is, without touching config or network. On a miss, the request
	 * covers both dates inclusively: each is formatted yyyy-MM-dd and the two are joined by a
	 * colon into timeFrame.
	 */
	@Override
	public AdsProvider.Result getRevenue(Date startDate, Date endDate) {
		long errcode;
		AdsProvider.Result res = getCachedRevenue(startDate, endDate);
		if (res.status != Result.ResultNoError) {
			// configFetched short-circuits, so preferences are read only once until a preference
			// change clears it.
			if (configFetched || fetchInMobiConfig()) {
				
				// doLogin's result replaces the cache-miss result, and on failure its status and
				// message are returned unchanged.
				res = doLogin();
				if (res.status == Result.ResultNoError) {
					
					SimpleDateFormat dt1 = new SimpleDateFormat("yyyy-MM-dd");
					String getReportJson = "{\"reportRequest\": " +
							"{\"metrics\":[\"earnings\"]," +
							"\"timeFrame\":\"" + dt1.format(startDate) + ":" + dt1.format(endDate) + "\"}" +
									"}";
					// The report call authenticates with the account id and session id obtained by
					// doLogin plus the secret key.
					ArrayList<Header> hs = new ArrayList<Header>(4);
					hs.add(new BasicHeader("Content-Type", "application/json"));
					hs.add(new BasicHeader("accountId", this.accountId));
					hs.add(new BasicHeader("secretKey", secretKey));
					hs.add(new BasicHeader("sessionId", this.sessionId));
					try {
						String resReport = Utils.doPost(httpClient,"https://api.inmobi.com/v1.0/reporting/publisher.json", getReportJson, hs);
						JSONObject object = (JSONObject) new JSONTokener(resReport).nextValue();
						if (!object.getBoolean("error")) {
							// Earnings come from the first respList entry, narrowed from double to
							// float, and are cached under this exact date pair.
							res.revenue = (float)((JSONObject)object.getJSONArray("respList").get(0)).getDouble("earnings");
							res.status = Result.ResultNoError;
							setCacheRevenue(startDate,endDate,res.revenue);
						} else {
							// Errors 1000, 1003, 1005, 1010 drop the session and log in again
							res.status = Result.ResultError;
							JSONArray errList = object.getJSONArray("errorList");
							errcode = ((JSONObject)errList.get(0)).getLong("code");
							// For these codes both ids are cleared so that doLogin asks for a new
							// session, and the whole of getRevenue runs again, cache check
							// included. Any other code returns the first error message.
							if (errcode ==1000 || errcode == 1003 || errcode == 1005 || errcode == 1010) {
								this.sessionId = null;
								this.accountId = null;
								res = getRevenue(startDate, endDate); //retry with a new session
							} else {
								res.error = ((JSONObject)errList.get(0)).getString("message");
								Log.d("ADSMONITOR INMOBI fetching data : ", res.error);
							}
						}
					} catch (ClientProtocolException e) {
						res.status = Result.ResultError;
						res.error = "Network error";
						e.printStackTrace();
					} catch (IOException e) {
						res.status = Result.ResultError;
						res.error = "I/O error";
						e.printStackTrace();
					} catch (JSONException e) {
						res.status = Result.ResultError;
						res.error = "Data error";
						e.printStackTrace();
					}
					
					
				}
			} else {
				res.status = Result.ResultError;
				res.error = "Not Configured";
			}
			
		}
		return res;
	}

	/**
	 * A single day is requested as a range whose start and end are the same date.
	 */
	@Override
	public AdsProvider.Result fetchRevenue(Date date) {
		return getRevenue(date, date);
	}

	/**
	 * Runs for any key. It removes the persisted session and account id and clears them in memory
	 * along with configFetched, so the next getRevenue reads the credentials again and logs in
	 * afresh.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		Log.d("ADSMONITOR", "Pref changed");
		SharedPreferences.Editor editor = prefs.edit();
		editor.remove(
				"PrefAds-"
				+ getName() + "-sessionid");
		editor.remove(
				"PrefAds-"
				+ getName() + "-accountid");
		editor.commit();
		
		this.sessionId = null;
		this.accountId = null;
		
		this.configFetched = false;
	}

}
