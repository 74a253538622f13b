/*
 * Gives the ad providers their shared behaviour: a per-day revenue store in the local database, a
 * range total built from it, an in-memory range cache and an enabled flag read from preferences.
 * getRevenue2 splits a range into days and asks getRevenue(Date) for each one. That method answers
 * from the database row, or calls the subclass's fetchRevenue and writes the result back. The app,
 * HTTP client and context must be set, by the three-argument constructor or by
 * setConstructorValues, before any of these run.
 */
package it.lannorio.adsrevenue.adsprovider;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import de.greenrobot.dao.query.QueryBuilder;

import it.lannorio.adsrevenue.AdsRevenueMonitorApplication;
import it.lannorio.adsrevenue.revenues.AdsRevenue;
import it.lannorio.adsrevenue.revenues.AdsRevenueDao;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.http.impl.client.DefaultHttpClient;
import org.joda.time.DateMidnight;
import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.DurationFieldType;
import org.joda.time.Hours;

public abstract class AdsProviderBase implements AdsProvider,
		SharedPreferences.OnSharedPreferenceChangeListener {
	protected Context context;
	protected AdsRevenueMonitorApplication app;
	protected int adapterStatus = AdsProvider.AdsProviderStatusOff;
	DefaultHttpClient httpClient;
	//in-memory revenue cache keyed by date range
	HashMap<String, Float> cache;
	
	public AdsProviderBase() {
		super();
	}

	/**
	 * Only this constructor creates the cache; after the no-argument one, cache stays null, and
	 * the cache methods then miss every time.
	 */
	public AdsProviderBase(AdsRevenueMonitorApplication app,
			DefaultHttpClient httpClient, Context context) {
		this.httpClient = httpClient;
		this.context = context;
		this.app = app;
		cache = new HashMap<String, Float>();
		Log.d("LANNORIO ", "Ads Base Constructor called " + this.getName());
	}

	@Override
	public boolean isEnabled() {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		// A provider is off until the preference PrefEnabled- followed by its name is set to true.
		return prefs.getBoolean("PrefEnabled-" + this.getName(), false);
	}

	public Result getRevenue(Date date) {

		Result r;

		SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd");

		Log.d("LANNORIO", "get Revenue db date " + dt.format(date));

		QueryBuilder<AdsRevenue> qb = app.adsDao.queryBuilder();
		qb.where(AdsRevenueDao.Properties.Adprovider.eq(this.getName()),
				AdsRevenueDao.Properties.Date.eq(date));
		// Rows are matched by provider name and the exact date value; getRevenue2 passes local
		// midnights, so the same day always maps to the same row.
		List<AdsRevenue> revenues = qb.list();

		if (revenues.size() < 1) {
			Log.d("LANNORIO", "get Revenue db date not found in db"
					+ dt.format(date));
			r = this.fetchRevenue(date);
			// Only what a fetch returned without error is stored.
			if (r.status != AdsProvider.Result.ResultNoError)
				return r;

			AdsRevenue adsrev = new AdsRevenue();
			adsrev.setAdprovider(this.getName());
			adsrev.setDate(date);
			adsrev.setRevenue(r.revenue);
			adsrev.setLastAccessed(new Date());
			// A day counts as complete once it is at least five days before today: for a day three
			// days back, d0 is 3, so the row stays incomplete and may be refetched later.
			Days d0 = Days.daysBetween(new DateMidnight(date),
					new DateMidnight());
			if (d0.getDays() < 5)
				adsrev.setComplete(false);
			else
				adsrev.setComplete(true);

			app.adsDao.insert(adsrev);

			Log.d("LANNORIO",
					"DAO INSERT with complete : "
							+ Boolean.toString(adsrev.getComplete()));
		} else {
			Log.d("LANNORIO", "getrev db found in db date " + dt.format(date));
			r = new Result();

			AdsRevenue adsrev = revenues.get(0);
			DateTime datenow = new DateTime();
			// An incomplete row is refetched once its last fetch is two or more hours old;
			// complete rows and recently fetched ones are served from the database.
			if (!adsrev.getComplete()
					&& Hours.hoursBetween(
							new DateTime(adsrev.getLastAccessed()), datenow)
							.getHours() >= 2) {
				Log.d("LANNORIO", "getrev db found in db NOT within 2 hours date " + dt.format(date));
				r = this.fetchRevenue(date);
				if (r.status != AdsProvider.Result.ResultNoError)
					return r;

				adsrev.setRevenue(r.revenue);
				adsrev.setLastAccessed(new Date());
				Days d0 = Days.daysBetween(new DateMidnight(date),
						new DateMidnight());
				if (d0.getDays() < 5)
					adsrev.setComplete(false);
				else
					adsrev.setComplete(true);
				// The refetched figures update the row that was read.
				app.adsDao.update(adsrev);
				Log.d("LANNORIO", "DAO UPDATE");
			} else {
				Log.d("LANNORIO", "getrev db found in db within 2 hours date " + dt.format(date));
				try {
					r.revenue = adsrev.getRevenue();
				} catch (Exception e) {
					// If reading the stored revenue throws, the row is deleted, and the result
					// keeps revenue 0 with status ResultNoError.
					app.adsDao.delete(adsrev);
				}
				r.status = AdsProvider.Result.ResultNoError;
			}
		}
		return r;
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
	}

	@Override
	public AdsProvider.Result getRevenue2(Date startDate, Date endDate) {

		SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd");

		Log.d("LANNORIO", "get revenue 2 " + dt.format(startDate) + " - "
				+ dt.format(endDate));

		List<DateMidnight> dates = new ArrayList<DateMidnight>();
		DateMidnight sd = new DateMidnight(startDate);
		Days d = Days.daysBetween(sd, new DateMidnight(endDate));

		int daysInt = d.getDays();
		// Both ends are included: a start and end three days apart give four days, i from 0 to 3,
		// while an end before the start gives no days and a total of 0.
		for (int i = 0; i <= daysInt; i++) {
			DateMidnight d1 = sd.withFieldAdded(DurationFieldType.days(), i);
			dates.add(d1);
		}

		Result r = new Result();
		r.status = Result.ResultNoError;
		r.revenue = 0;
		for (DateMidnight d1 : dates) {
			Log.d("LANNORIO",
					this.getName() + ": DAO get rev date" + dt.format(d1.toDate()));
			Result res = this.getRevenue(d1.toDate());
			// The first failing day stops the loop, and its status and error are returned with the
			// revenue summed up to that point.
			if (res.status != Result.ResultNoError) {
				r.status = res.status;
				r.error = res.error;
				break;
			}
			r.revenue += res.revenue;
		}
		return r;
	}

	@Override
	public int getStatus() {
		return adapterStatus;
	}

	@Override
	public Result getCachedRevenue(Date startDate, Date endDate) {
		SimpleDateFormat dt1 = new SimpleDateFormat("MM/dd/yyyy");
		// The key holds both ends as MM/dd/yyyy, so only the identical range hits, and
		// setCacheRevenue must build its key the same way.
		String key = "Rev-" + dt1.format(startDate) + "-" + dt1.format(endDate);
		Result res = new Result();
		res.error = null;
		
		if (cache != null && cache.containsKey(key)) {
			res.revenue = cache.get(key);
			res.status = Result.ResultNoError;
		} else {
			res.revenue = 0;
			res.status = Result.ResultNotInCache;
		}
		return res;
	}

	protected void setCacheRevenue(Date startDate, Date endDate,
			float revenue) {
		if (cache != null) {
			SimpleDateFormat dt1 = new SimpleDateFormat("MM/dd/yyyy");
			String key = "Rev-" + dt1.format(startDate) + "-"
					+ dt1.format(endDate);
			cache.put(key, revenue);
		}
	}

	@Override
	public void setConstructorValues(
			AdsRevenueMonitorApplication adsRevenueMonitorApplication,
			DefaultHttpClient httpClient, Context context) {
		// The application calls this for each provider right after creating it; only these three
		// references are set.
		this.app = adsRevenueMonitorApplication;
		this.httpClient = httpClient;
		this.context = context;
	}
}
