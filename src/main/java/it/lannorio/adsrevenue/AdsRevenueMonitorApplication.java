/*
 * Builds the shared state once at startup: crash reporting, the local revenue database through the
 * generated DAO classes, one HTTP client and the five ad providers. Each provider gets this
 * application as both its app and its context, so all of them share one DAO, one preference store
 * and one connection manager.
 */
package it.lannorio.adsrevenue;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import com.googlecode.androidannotations.annotations.EApplication;

import it.lannorio.adsrevenue.adsprovider.AdsProvider;
import it.lannorio.adsrevenue.adsprovider.AdsProviderAdmob;
import it.lannorio.adsrevenue.adsprovider.AdsProviderInMobi;
import it.lannorio.adsrevenue.adsprovider.AdsProviderMMedia;
import it.lannorio.adsrevenue.adsprovider.AdsProviderMobFox;
import it.lannorio.adsrevenue.adsprovider.AdsProviderTapJoy;
import it.lannorio.adsrevenue.revenues.AdsRevenueDao;
import it.lannorio.adsrevenue.revenues.DaoMaster;
import it.lannorio.adsrevenue.revenues.DaoSession;

import java.util.ArrayList;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;

@ReportsCrashes(formKey = "",
formUri = "https://crash-reports.example/acrareport",
		formUriBasicAuthLogin = "ACRA_LOGIN_PLACEHOLDER",
		formUriBasicAuthPassword = "ACRA_PASSWORD_PLACEHOLDER",
		resDialogIcon = android.R.drawable.ic_dialog_info,
		resNotifIcon = android.R.drawable.stat_notify_error
)
@EApplication
public  class AdsRevenueMonitorApplication extends Application {
	public ArrayList<AdsProvider>  ads;
	public DaoMaster daoMaster;
	public DaoSession daoSession;
	public SQLiteDatabase db;
	public AdsRevenueDao adsDao;
	public DefaultHttpClient httpClient;
	
	public void onCreate() {
		// ACRA.init runs before the database and network setup, so it is already in place while
		// they run.
		ACRA.init(this);
		// The database file is named adsrevenue-db; getWritableDatabase opens it, and the master,
		// session and AdsRevenueDao all work on that one handle.
		DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(this,"adsrevenue-db",null);
		db = helper.getWritableDatabase();
		daoMaster = new DaoMaster(db);
		daoSession = daoMaster.newSession();
		adsDao = daoSession.getAdsRevenueDao();
		
	    HttpParams params = new BasicHttpParams();
	    SchemeRegistry registry = new SchemeRegistry();
	    registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
	    registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
	    // The thread-safe connection manager lets the providers share this client across threads;
	    // http and https use ports 80 and 443.
	    this.httpClient = new DefaultHttpClient(new ThreadSafeClientConnManager(params, registry), params);
	    this.httpClient.getParams().setParameter("http.socket.receivebuffer", 16384);
				
		ads = new ArrayList<AdsProvider>(3);
		ads.add(new AdsProviderAdmob());
		ads.add(new AdsProviderInMobi());
		ads.add(new AdsProviderMobFox());
		ads.add(new AdsProviderMMedia());
		ads.add(new AdsProviderTapJoy());
		
		for (AdsProvider p: ads) {
			// The providers are built with no-argument constructors, so this call is what gives
			// them the app, client and context before any revenue call.
			p.setConstructorValues(this,this.httpClient,this);
		}
		super.onCreate();
	}
}
