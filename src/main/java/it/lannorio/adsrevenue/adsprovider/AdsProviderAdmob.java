/*
 * Fetches AdMob revenue for a date range over its JSON API, on top of the shared provider base.
 * getRevenue first logs in through doLogin, which loads the username, API password, API key and
 * any saved token from default preferences. It then looks up all site ids, checks the in-memory
 * range cache, and only then asks for stats covering every site. The token, the site ids and the
 * config flag are state shared by these calls; a preference change clears all three, so the next
 * call reads the settings again and logs in afresh.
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

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class AdsProviderAdmob extends AdsProviderBase {
	String email = null;
	String password = null;
	String client_key = null;
	String token = null;
	/**
	 * Site ids of the account; null means they have not been fetched yet, and each stats request
	 * lists all of them.
	 */
	protected String sitesId[] = null;
	
	/**
	 * Set once all three credentials are read and non-empty, so doLogin stops reading preferences
	 * again.
	 */
	private boolean configFetched = false;

	public AdsProviderAdmob() {
		super();
	}

	@Override
	public String getName() {
		return "AdMob";
	}

	@Override
	public void getPreferences(PreferenceScreen pf, Context con) {
		EditTextPreference etPref = new EditTextPreference(con);
		// These keys must match the ones fetchAdMobConfig reads; both build them from getName.
		etPref.setKey("PrefAds-" + this.getName() + "-username");
		etPref.setTitle("Username");
		etPref.getEditText().setInputType(
				InputType.TYPE_CLASS_TEXT
						| InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		EditTextPreference etPref1 = new EditTextPreference(con);
		etPref1.setKey("PrefAds-" + this.getName() + "-apipwd");
		etPref1.setTitle("API Password");
		etPref1.getEditText().setInputType(InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
		EditTextPreference etPref2 = new EditTextPreference(con);
		etPref2.setKey("PrefAds-" + this.getName() + "-apikey");
		etPref2.setTitle("API Key");

		pf.addPreference(etPref);
		pf.addPreference(etPref1);
		pf.addPreference(etPref2);
		
	}

	private boolean fetchAdMobConfig() {
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		this.email = prefs.getString("PrefAds-" + this.getName() + "-username", "");
		this.password = prefs.getString("PrefAds-" + this.getName() + "-apipwd", "");
		this.client_key = prefs.getString("PrefAds-" + this.getName() + "-apikey", "");
		
		// A token saved by an earlier login is reused, so after a restart no login request is sent
		// until the server reports the token invalid.
		this.token = prefs.getString("PrefAds-" + this.getName() + "-token", null);
		
		// An empty value means the setting was never entered; configFetched then stays false, and
		// the next doLogin tries again.
		if(this.email.equals("") || this.password.equals("") || this.client_key.equals(""))
			return false;
		
		this.configFetched = true;
		return true;
	}
	
	/**
	 * Hits the network only when sitesId is null; otherwise it succeeds at once.
	 */
	protected Result getAllSitesId() {
		Result res = new Result();
		if(this.sitesId == null) {		
			try {
				String siteslist = Utils.getURL(this.httpClient,"https://api.admob.com/v2/site/search?client_key=" + this.client_key + "&token=" + this.token);
				
				JSONObject objr = (JSONObject) new JSONTokener(siteslist).nextValue();
				JSONArray errs = objr.getJSONArray("errors");
				if(errs.length() == 0) {
					JSONArray sites = objr.getJSONArray("data");
					
					// The array is sized from the reply, so an account with no sites gives an
					// empty array, and the stats request then carries no site ids.
					this.sitesId = new String[sites.length()];
					for(int i=0;i<sites.length();i++) {
						JSONObject site = (JSONObject) sites.get(i);
						this.sitesId[i] = site.getString("id");
					}
					res.status = Result.ResultNoError;
				} else {
					JSONObject error = (JSONObject) errs.get(0);		
					// On an expired token it clears the token, logs in again and, once logged in,
					// retries the whole lookup; a refused login gives its error.
					if(error.getString("code").equals("token_invalid")) {
						this.token = null;
						res = this.doLogin();
						if(res.status == Result.ResultNoError)
							res = this.getAllSitesId();
					} else {
						res.status = Result.ResultError;
						res.error = error.getString("msg");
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
			
	    } else {
	    	res.status = Result.ResultNoError;
	    }
	    return res;
	}

	@Override
	public Result getRevenue(Date startDate, Date endDate) {
		// Login, site lookup and cache check run in this order, and the first step that fails
		// returns its error result.
		Result res = this.doLogin();
		if(res.status == Result.ResultNoError) {
			res = this.getAllSitesId();
			
			if(res.status == Result.ResultNoError) {
				
				//first check in cache
				res = this.getCachedRevenue(startDate, endDate);
				
				if(res.status == Result.ResultNoError) {
					return res;
				}
			
				// The API takes plain yyyy-MM-dd days, so the time of day in the given dates is
				// dropped.
				SimpleDateFormat dt1 = new SimpleDateFormat("yyyy-MM-dd");
				
				String dateParams = "&start_date=" + dt1.format(startDate) + "&end_date=" + dt1.format(endDate);
				String sitesparams = "";
				
				for(String site_id: this.sitesId) {
					// Each site adds one repeated parameter: sites a and b give
					// &site_id[]=a&site_id[]=b.
					sitesparams += "&site_id[]=" + site_id;
				}
				try {
					String statsJson = Utils.getURL(this.httpClient,"https://api.admob.com/v2/site/stats?client_key=" + this.client_key + "&token=" + this.token + dateParams + sitesparams);
					
					JSONObject objr = (JSONObject) new JSONTokener(statsJson).nextValue();
					JSONArray errs = objr.getJSONArray("errors");
					if(errs.length() == 0) {
						JSONArray stats = objr.getJSONArray("data");
						
						// Only the first entry of data is read; its revenue string becomes the
						// result and is stored in the in-memory cache under the same range.
						JSONObject stat = (JSONObject) stats.get(0);

						res.revenue = Float.parseFloat(stat.getString("revenue"));
						res.status = Result.ResultNoError;
						setCacheRevenue(startDate, endDate, res.revenue);
					} else {
						JSONObject error = (JSONObject) errs.get(0);
						
						// Both the token and the site ids are cleared because they were fetched
						// with the expired token; after a new login the whole request runs again.
						if(error.getString("code").equals("token_invalid")) {
							this.token = null;
							sitesId = null;
							this.doLogin();
							res = this.getRevenue(startDate, endDate);
						} else {
							res.status = Result.ResultError;
							res.error = error.getString("msg");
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
		}
		
		return res;
	}
	
	protected Result doLogin() {
		Result res = new Result();
		
		// Preferences are read only until a complete configuration has been found once.
		if(!this.configFetched) {
			if(!fetchAdMobConfig()) {
				res.status = Result.ResultError;
				res.error = "Not Configured";
				return res;
			}
		}
		
		// When a token is already held, no request is made and success is returned.
		if(this.token == null) {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
			
			nameValuePairs.add(new BasicNameValuePair("email",this.email));
			nameValuePairs.add(new BasicNameValuePair("password",this.password));
			nameValuePairs.add(new BasicNameValuePair("client_key",this.client_key));
			
			try {
				String jsonres = Utils.doPost(this.httpClient,"https://api.admob.com/v2/auth/login", nameValuePairs);
				JSONObject objr = (JSONObject) new JSONTokener(jsonres).nextValue();
				JSONArray errs = objr.getJSONArray("errors");
				if(errs.length() == 0) {
					JSONObject data = objr.getJSONObject("data"); 
					this.token = data.getString("token");
					res.status = Result.ResultNoError;
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
					
					// The token is saved so that fetchAdMobConfig can reuse it on a later start.
					prefs.edit().putString("PrefAds-" + this.getName() + "-token", this.token).commit();
				} else {
					JSONObject error = (JSONObject) errs.get(0);
					res.status = Result.ResultError;
					res.error = error.getString("msg");
				}
			}  catch (ClientProtocolException e) {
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
			res.status = Result.ResultNoError;
		}

		return res;
	}
	@Override
	public Result fetchRevenue(Date start) {
		// A single day is requested as a range whose start and end are the same date.
		return this.getRevenue(start, start);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		Log.d("LANNORIO","Pref changed");
				
		// Any preference change, not only an AdMob one, drops the saved token and resets the
		// fields, so the next doLogin reads the settings again and logs in.
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.remove("PrefAds-" + this.getName() + "-token");
		editor.commit();
		
		this.token = null;
		this.sitesId = null;
		this.configFetched = false;
	}

}
