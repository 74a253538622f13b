/*
 * Sends a silent ACRA report and polls StandIn's log, up to 300 × 100 ms, until its unique
 * nanoTime marker appears. It then checks that the printed stack trace names this exception and
 * this test method.
 */
package it.lannorio.adsrevenue;

import static org.junit.Assert.assertTrue;

import org.acra.ACRA;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {
	@Test
	public void aSilentReportReachesTheServerWithItsStackTrace() throws Exception {
		StandIn.start();
		String marker = "silent-" + System.nanoTime();
		ACRA.getErrorReporter().handleSilentException(new IllegalStateException(marker));
		for (int i = 0; i < 300 && !StandIn.log().contains(marker); i++)
			Thread.sleep(100);
		String log = StandIn.log();
		assertTrue(log, log.contains("java.lang.IllegalStateException: " + marker));
		assertTrue(log, log.contains("at it.lannorio.adsrevenue.CrashReportTest.aSilentReportReachesTheServerWithItsStackTrace"));
	}
}
