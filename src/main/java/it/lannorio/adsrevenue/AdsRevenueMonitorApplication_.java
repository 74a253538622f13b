/*
 * Runs the empty init_ hook, then the parent onCreate startup.
 */
package it.lannorio.adsrevenue;

public  final class AdsRevenueMonitorApplication_ extends AdsRevenueMonitorApplication {
	private void init_() {
	}
	public void onCreate() {
		init_();
		super.onCreate();
	}
}
