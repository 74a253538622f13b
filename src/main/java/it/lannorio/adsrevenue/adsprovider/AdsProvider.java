package it.lannorio.adsrevenue.adsprovider;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceScreen;

import it.lannorio.adsrevenue.AdsRevenueMonitorApplication;

import java.util.Date;

import org.apache.http.impl.client.DefaultHttpClient;

public interface  AdsProvider extends SharedPreferences.OnSharedPreferenceChangeListener {
	/**
	 * Values returned by getStatus().
	 */
	public static int AdsProviderStatusOff = 0; 
	public static int AdsProviderStatusInitializing = 1;
	public static int AdsProviderStatusOk = 2;
	
	public class Result {
		/**
		 * Values for Result.status. ResultNotInCache is set only by getCachedRevenue on a miss.
		 */
		public static final int ResultNoError = 0;
		public static final int ResultError = 1;
		public static final int ResultNotInCache = 2;
		
		/**
		 * Revenue is 0 when not set; getRevenue2 sums it over days.
		 */
		public float revenue;
		public int status;
		public String error;
	}
	public String getName();
	public void getPreferences(PreferenceScreen pf,Context con);
	public Result getRevenue(Date startDate,Date endDate);
	public Result getCachedRevenue(Date startDate,Date endDate);
	
	/*
	 * Get the revenue from the local db, if the data is older than it fetch the new one
	 */
	public Result getRevenue2(Date startDate,Date endDate);
	
	/*
	 * Fetch revenue for a date.
	 */
	public Result fetchRevenue(Date start);
	/**
	 * Reads the boolean "PrefEnabled-<name>" and defaults to false.
	 */
	public boolean isEnabled();
	public int getStatus();
	
	/*
	 * Set values coming from the application class
	 */
	public void setConstructorValues(AdsRevenueMonitorApplication app,DefaultHttpClient httpClient,Context context);

}
