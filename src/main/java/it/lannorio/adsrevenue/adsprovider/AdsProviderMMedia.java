/*
 * Fetches ad revenue for a date range by driving a web dashboard through the shared HTTP client.
 * doLogin posts the username and password as JSON. On success it fetches dashboard pages with the
 * session cookies and scans them for a password value, kept as effectivePwd. getRevenue then posts
 * a form with that value and the date range to a CSV export and reads the revenue from the TOTAL
 * row. Credentials come from default shared preferences and are loaded once, and login state lives
 * in needLogin, loggedIn and effectivePwd for the life of the instance.
 */
package it.lannorio.adsrevenue.adsprovider;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.InputType;
import android.util.Log;

import it.lannorio.adsrevenue.AdsRevenueMonitorApplication;
import it.lannorio.adsrevenue.utils.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class AdsProviderMMedia extends AdsProviderBase {

	
	private String username = null;
	private String password = null;
	/**
	 * Value scraped from the dashboard after login and sent as the report's password field in
	 * place of the user's own password. It is also read from preferences, but doLogin resets it to
	 * null before scraping.
	 */
	private String effectivePwd;
	/**
	 * Cleared after a successful login. A refused login or an exception leaves it set, so the next
	 * call tries again.
	 */
	private boolean needLogin = true;
	/**
	 * Set by fetchMMediaConfig and reset nowhere in this class, so credentials are read at most
	 * once per instance after they are first found complete.
	 */
	private boolean configFetched;
	/**
	 * True after a login attempt that ran to completion found effectivePwd; needLogin is derived
	 * from it.
	 */
	private boolean loggedIn;
	
    // Delegates to the platform's default hostname check
    static final HostnameVerifier DEFAULT_VERIFIER = new HostnameVerifier() {
        public boolean verify(String hostname, SSLSession session) {
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
        }  
    };  
    
    public AdsProviderMMedia() {
    	
    }
    
    /**
     * Hands the application, the HTTP client and the context to the base class. The client's
     * cookie store carries the login session from doLogin to the report request.
     */
    public AdsProviderMMedia(AdsRevenueMonitorApplication app, DefaultHttpClient httpClient, Context context) {
    	super(app, httpClient,context);
    }
    
	/**
	 * Failures are only printed, which leaves the previous default factory in place. The change
	 * applies to HttpsURLConnection process-wide, not to the Apache client this class uses.
	 */
	private static void useDefaultTrust() {
        // Install an SSL context backed by the platform's default trust managers
        try {
                SSLContext sc = SSLContext.getInstance("TLS");
                sc.init(null, null, new SecureRandom());
                HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        } catch (Exception e) {
                e.printStackTrace();
        }
	}       
	
    /**
     * Reads username and password with empty defaults and the stored effective password with a
     * null default. Returns true, and records it in configFetched, only if both credentials are
     * non-empty.
     */
    private boolean fetchMMediaConfig() {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		username = prefs.getString(
				"PrefAds-" + getName()
						+ "-username", "");
		password = prefs.getString(
				"PrefAds-" + getName()
						+ "-pwd", "");
		effectivePwd = prefs.getString(
				"PrefAds-" + getName()
						+ "-effectivepwd", null);
		return (configFetched = !username.equals("") && !password.equals(""));
}
	
	/**
	 * Keys must match those read by fetchMMediaConfig. No field is offered for the effective
	 * password, which is only read.
	 */
	@Override
	public void getPreferences(PreferenceScreen root, Context context) {
		EditTextPreference userPref = new EditTextPreference(context);
		userPref.setKey("PrefAds-"
				+ getName() + "-username");
		userPref.setTitle("Username");
		userPref.getEditText().setInputType(
				InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		EditTextPreference apiPwd = new EditTextPreference(context);
		apiPwd.setKey("PrefAds-"
				+ getName() + "-pwd");
		apiPwd.setTitle("Password");
		apiPwd.getEditText().setInputType(
				InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		
		root.addPreference(userPref);
		root.addPreference(apiPwd);
	
	}

	@Override
	public String getName() {
		return "MMedia";
	}


	
	/**
	 * Returns the base class field adapterStatus unchanged.
	 */
	@Override
	public int getStatus() {
		return adapterStatus;
	}

	/**
	 * Reports success with no work once a login has found effectivePwd. Otherwise it loads the
	 * config if needed, posts the login JSON and, if the reply's success flag is true, scrapes
	 * dashboard pages. Success is judged by whether a password value was found, not by the login
	 * reply alone. A missing config returns Not Configured without contacting the server.
	 */
	public AdsProvider.Result doLogin() {
		AdsProvider.Result res = new AdsProvider.Result();
		if (needLogin) {
			
			if (configFetched || fetchMMediaConfig()) {
				
				// JSONObject.quote escapes the credentials, so quotes or backslashes in them still
				// give a valid JSON body.
				String jsonLogin =
						"{\"redirectUrl\":null," +
						"\"rememberMe\":false," +
						"\"username\":" + JSONObject.quote(username) + "," +
						"\"password\":" + JSONObject.quote(password) + "," +
						"\"acceptedTermsAndConditions\":\"\"," +
						"\"preferences\":\"\"," +
						"\"context\":\"\"}";
						
				try {
					
					String jsonResult = Utils.doPost(httpClient, "https://tools.mmedia.com/login/user/authenticate", jsonLogin);
					Log.d("ADSMONITOR MMEDIA", jsonResult);
					JSONObject jres = (JSONObject) new JSONTokener(jsonResult).nextValue();
					// Cleared first, so a value left from preferences or an earlier login cannot
					// make this attempt count as successful.
					effectivePwd = null;
					
					if (jres.getBoolean("success")) {
						// Copies the cookies held after the login reply into an explicit Cookie
						// header as name=value pairs, each followed by "; ". For example, cookies
						// a=1 and b=2 give "a=1; b=2; ".
						CookieStore cs = httpClient.getCookieStore();
						String cookies = "";
						for(Cookie cookie : cs.getCookies()) {
							cookies = cookies + cookie.getName() + "=" + cookie.getValue() + "; ";
						}
						ArrayList<Header> headers = new ArrayList<Header>(2);
						headers.add(new BasicHeader("Cookie", cookies));
						headers.add(new BasicHeader("Host", "tools.mmedia.com"));
						
						String resDash;
						ArrayList<String> urls = new ArrayList<String>(2);
						urls.add("https://tools.mmedia.com/apps/appsDashboard");
						urls.add("https://tools.mmedia.com/flexreporting/appMetrics");
						// Pages are tried in order and the loop stops at the first match, so the
						// second page is fetched only if the first yields nothing.
						for(String url : urls) {
							resDash = Utils.getURL(httpClient, url, headers);
							BufferedReader reader = new BufferedReader(new StringReader(resDash));
							Pattern pattern;
							Matcher m;
							String line;
							
							// Reads line by line until a match or the end of input, and the first
							// match on a page wins. For a line containing password":"xyz", the
							// group captures xyz.
							do {
								line = reader.readLine();
								if (line != null) {
									pattern = Pattern.compile("password\"\\:\"([^\"]*)\"");
									m = pattern.matcher(line);
									if (m.find()) {
										effectivePwd = m.group(1);
									}
								}
							} while ( effectivePwd == null &&  line != null);
							if (effectivePwd != null) {
								break;
							}
						}
					}
					
					if (effectivePwd != null) {
						loggedIn = true;
						res.status = Result.ResultNoError;
					} else {
						loggedIn = false;
						res.status = Result.ResultError;
						res.error = "Unable to login";
					}
					
					// A refused login keeps needLogin true. An exception skips this line and
					// leaves both flags as they were.
					needLogin = !loggedIn;
					
				}catch (ClientProtocolException e) {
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
				res.status = Result.ResultError;
				res.error = "Not Configured";
			}
		} else {
			res.status = Result.ResultNoError;
		}
		return res;
			
	}
	
	
	/**
	 * Logs in before checking the cache, so a failed login returns its error even when a cached
	 * value exists. A cache hit is returned as is; otherwise the CSV report is requested with both
	 * dates formatted MM/dd/yyyy.
	 */
	@Override
	public AdsProvider.Result getRevenue(Date startDate, Date endDate) {

		AdsProvider.Result res = doLogin();
		
		if (res.status == Result.ResultNoError) {
			res = getCachedRevenue(startDate,endDate);
			if (res.status != Result.ResultNoError) {

				SimpleDateFormat dt1 = new SimpleDateFormat("MM/dd/yyyy");
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(14);
				nameValuePairs.add(new BasicNameValuePair("publisherSegment","Millennial"));
				// The scraped effectivePwd, not the user's password, authenticates this form.
				nameValuePairs.add(new BasicNameValuePair("password",effectivePwd));
				nameValuePairs.add(new BasicNameValuePair("graphDataOnly","false"));
				nameValuePairs.add(new BasicNameValuePair("publisherReportingUnit","Publisher"));
				nameValuePairs.add(new BasicNameValuePair("timeZone","GMT"));
				nameValuePairs.add(new BasicNameValuePair("source","csv"));
				nameValuePairs.add(new BasicNameValuePair("graphDataDaily","true"));
				nameValuePairs.add(new BasicNameValuePair("indexType","Publisher"));
				nameValuePairs.add(new BasicNameValuePair("username",username));
				nameValuePairs.add(new BasicNameValuePair("indexIds","6739"));
				nameValuePairs.add(new BasicNameValuePair("effectiveUsername","null"));
				nameValuePairs.add(new BasicNameValuePair("command","appMetricSeparate"));
				nameValuePairs.add(new BasicNameValuePair("startDate",dt1.format(startDate)));
				nameValuePairs.add(new BasicNameValuePair("endDate",dt1.format(endDate)));

				// This message stands unless the TOTAL row is read or a caught exception replaces it.
				res.status = Result.ResultError;
				res.error = "Unable to fetch data";
				try {
						ArrayList<Header> headers = new ArrayList<Header>(2);
						headers.add(new BasicHeader("Content-Type", "application/x-www-form-urlencoded"));
						headers.add(new BasicHeader("Origin", "https://tools.mmedia.com"));
						// Posted as form-urlencoded; the reply is read as CSV text.
						String csvResult = Utils.doPost(httpClient, "https://tools.mmedia.com/SolutionsWS//servlet/AdvRepExcelExport?filename=", nameValuePairs, headers);
						BufferedReader reader = new BufferedReader(new StringReader(csvResult));
						
						String line;
						do {
							line = reader.readLine();
							// Only a line starting with the quoted word TOTAL is parsed, and every
							// other line is skipped.
							if (line != null && line.startsWith("\"TOTAL\"")) {
								// Each match is one quoted field with its optional trailing comma.
								// Unquoted fields do not match, so they are not counted.
								Pattern pattern = Pattern.compile("\"([^\"]*)\",?");
								Matcher m = pattern.matcher(line);
								int i = 0;
								String revstring;
								// the revenue is the seventh quoted column of the TOTAL row
								while (m.find()){
									// i counts skipped fields, so it reaches 6 on the seventh
									// quoted field. For example, quoted fields TOTAL, a, b, c, d,
									// e, $1,234.50 yield 1234.5 once the dollar sign is dropped.
									// If the seventh field has no dollar sign, i stays 6 and each
									// later field is checked in the same way.
									if (i == 6) {
										revstring = m.group(1);
										if (revstring.startsWith("$")) {
											// Locale.US makes the comma a grouping separator
											// whatever the device locale.
											NumberFormat nf = NumberFormat.getInstance(Locale.US);
											res.revenue = nf.parse(revstring.substring(1)).floatValue();
											setCacheRevenue(startDate,endDate,res.revenue);
											res.status = Result.ResultNoError;
											return res;
										}
									} else {
										i++;
									}
								}
							}
						} while ( line != null);
						
				} catch (ClientProtocolException e) {
					res.status = Result.ResultError;
					res.error = "Network error";
					e.printStackTrace();
				} catch (IOException e) {
					res.status = Result.ResultError;
					res.error = "I/O error";
					e.printStackTrace();
				} catch (ParseException e) {
					res.status = Result.ResultError;
					res.error = "Data error";
					e.printStackTrace();
				}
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
	 * Apache SSLSocketFactory subclass whose sockets come from its own TLS context. The truststore
	 * argument is passed only to the superclass constructor.
	 */
	public class MySSLSocketFactory extends SSLSocketFactory {
	    SSLContext sslContext = SSLContext.getInstance("TLS");

	    public MySSLSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
	        super(truststore);

	        // default trust managers validate the server certificate chain
	        sslContext.init(null, null, null);
	    }

	    @Override
	    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException, UnknownHostException {
	        // Layers TLS over an existing connected socket, which is closed along with the TLS
	        // socket when autoClose is true.
	        return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
	    }

	    @Override
	    public Socket createSocket() throws IOException {
	        return sslContext.getSocketFactory().createSocket();
	    }
	}
	
}
