/*
 * Shared setup for the revenue tests: each test starts StandIn, loads the credentials and takes
 * the manifest's application, and helpers find, configure and check providers. StandIn copies its
 * data file only before the first start in a JVM, so changes made with StandIn.set stay for later
 * tests in the same JVM.
 */
package it.lannorio.adsrevenue;

import static org.junit.Assert.assertEquals;

import it.lannorio.adsrevenue.adsprovider.AdsProvider;

import java.util.Date;
import java.util.Properties;

import org.joda.time.DateMidnight;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app from its manifest, with the stand-in server running on the tests' copy of its data. */
@RunWith(RobolectricTestRunner.class)
public abstract class RevenueTestBase {
	/** The credentials that match the stand-in's accounts, by preference key. */
	protected Properties credentials;
	protected AdsRevenueMonitorApplication app;

	@Before
	public void startApp() throws Exception {
		StandIn.start();
		credentials = Start.load("stubs/start.properties");
		app = (AdsRevenueMonitorApplication) RuntimeEnvironment.getApplication();
	}

	protected AdsProvider provider(String name) {
		for (AdsProvider p : app.ads)
			if (p.getName().equals(name))
				return p;
		// An unknown name fails the test with that name as the message.
		throw new AssertionError(name);
	}

	/** The provider, with the right credentials typed into its settings fields. */
	protected AdsProvider configured(String name) {
		AdsProvider p = provider(name);
		Start.type(p, credentials);
		return p;
	}

	protected static Date day(int year, int month, int day) {
		// Joda months start at 1; the result is midnight in the default time zone, the same form
		// the provider tests compare stored dates against.
		return new DateMidnight(year, month, day).toDate();
	}

	protected static void assertRevenue(float expected, AdsProvider.Result r) {
		// The Result's error text is the assertion message, so an unexpected status shows why.
		assertEquals(r.error, AdsProvider.Result.ResultNoError, r.status);
		// A 0.001 tolerance absorbs float rounding in sums such as 3 × 450.20.
		assertEquals(expected, r.revenue, 0.001f);
	}

	protected static void assertError(String expected, AdsProvider.Result r) {
		assertEquals(AdsProvider.Result.ResultError, r.status);
		assertEquals(expected, r.error);
	}
}
