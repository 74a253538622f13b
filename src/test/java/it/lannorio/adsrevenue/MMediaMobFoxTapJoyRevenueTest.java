/*
 * Checks the "MMedia", "MobFox" and "TapJoy" providers against StandIn over an inclusive three-day
 * range, plus the error text each gives for bad credentials. MMedia reports its own "Unable to
 * login", while the other two pass on the server's message.
 */
package it.lannorio.adsrevenue;

import it.lannorio.adsrevenue.adsprovider.AdsProvider;

import org.junit.Test;

public class MMediaMobFoxTapJoyRevenueTest extends RevenueTestBase {
	@Test
	public void mMediaReadsTheTotalRowOfTheExport() {
		// StandInServer's export has only a TOTAL row with a dollar sign and thousands separators:
		// 3 × 450.20 = 1350.60 arrives as "$1,350.60".
		assertRevenue(3 * 450.20f, configured("MMedia").getRevenue2(day(2026, 11, 2), day(2026, 11, 4)));
	}

	@Test
	public void mobFoxSumsTheDays() {
		assertRevenue(3 * 0.75f, configured("MobFox").getRevenue2(day(2026, 11, 2), day(2026, 11, 4)));
	}

	@Test
	public void tapJoySumsTheDays() {
		assertRevenue(3 * 1.05f, configured("TapJoy").getRevenue2(day(2026, 11, 2), day(2026, 11, 4)));
	}

	@Test
	public void mMediaWithAWrongPasswordIsUnableToLogin() {
		credentials.setProperty("PrefAds-MMedia-pwd", "wrong");
		assertError("Unable to login", configured("MMedia").getRevenue2(day(2026, 11, 2), day(2026, 11, 2)));
	}

	@Test
	public void mMediaLogsInAgainAfterTheServerRefusedALogin() throws Exception {
		AdsProvider mMedia = configured("MMedia");
		// Changing the account password in StandIn's data refuses the next login; restoring it
		// must let the following fetch log in again.
		StandIn.set("mmedia.password", "changed");
		assertError("Unable to login", mMedia.getRevenue2(day(2026, 11, 2), day(2026, 11, 2)));
		StandIn.set("mmedia.password", credentials.getProperty("PrefAds-MMedia-pwd"));
		assertRevenue(450.20f, mMedia.getRevenue2(day(2026, 11, 2), day(2026, 11, 2)));
	}

	@Test
	public void mobFoxAndTapJoyWithAWrongKeyGiveTheServersMessage() {
		credentials.setProperty("PrefAds-MobFox-apikey", "wrong");
		credentials.setProperty("PrefAds-TapJoy-apikey", "wrong");
		assertError("Invalid account id or API key", configured("MobFox").getRevenue2(day(2026, 11, 2), day(2026, 11, 2)));
		assertError("Invalid email or API key", configured("TapJoy").getRevenue2(day(2026, 11, 2), day(2026, 11, 2)));
	}
}
