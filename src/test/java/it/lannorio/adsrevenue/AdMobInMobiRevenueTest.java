package it.lannorio.adsrevenue;

import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import it.lannorio.adsrevenue.adsprovider.AdsProvider;

import java.util.Collections;

import org.junit.Test;

public class AdMobInMobiRevenueTest extends RevenueTestBase {
	@Test
	public void adMobSumsEverySiteOverTheDays() {
		assertRevenue(3 * (1.25f + 0.50f), configured("AdMob").getRevenue2(day(2026, 11, 2), day(2026, 11, 4)));
	}

	@Test
	public void inMobiSumsTheDays() {
		assertRevenue(3 * 2.10f, configured("InMobi").getRevenue2(day(2026, 11, 2), day(2026, 11, 4)));
	}

	@Test
	public void aTokenOrSessionTheServerDoesNotKnowLeadsToANewLogin() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		prefs.edit().putString("PrefAds-AdMob-token", "stale").putString("PrefAds-InMobi-sessionid", "stale")
				.putString("PrefAds-InMobi-accountid", "acc-31").commit();

		assertRevenue(1.75f, configured("AdMob").getRevenue2(day(2026, 11, 2), day(2026, 11, 2)));
		assertRevenue(2.10f, configured("InMobi").getRevenue2(day(2026, 11, 2), day(2026, 11, 2)));
		assertNotEquals("stale", prefs.getString("PrefAds-AdMob-token", null));
		assertNotEquals("stale", prefs.getString("PrefAds-InMobi-sessionid", null));
	}

	@Test
	public void aRefusedLoginGivesTheServersMessage() {
		credentials.setProperty("PrefAds-AdMob-apipwd", "wrong");
		credentials.setProperty("PrefAds-InMobi-pwd", "wrong");
		assertError("Invalid email, password or client key",
				configured("AdMob").getRevenue2(day(2026, 11, 2), day(2026, 11, 2)));
		assertError("Invalid user name, password or secret key",
				configured("InMobi").getRevenue2(day(2026, 11, 2), day(2026, 11, 2)));
	}

	@Test
	public void aCredentialChangeMakesTheNextFetchLogInWithIt() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		for (String[] change : new String[][] { { "AdMob", "PrefAds-AdMob-apipwd", "Invalid email, password or client key" },
				{ "InMobi", "PrefAds-InMobi-pwd", "Invalid user name, password or secret key" } }) {
			AdsProvider p = configured(change[0]);
			assertRevenue(p.getName().equals("AdMob") ? 1.75f : 2.10f, p.getRevenue2(day(2026, 11, 2), day(2026, 11, 2)));

			// A settings screen listens while it is open.
			prefs.registerOnSharedPreferenceChangeListener(p);
			Start.type(p, Collections.singletonMap(change[1], "changed"));
			shadowOf(Looper.getMainLooper()).idle();
			prefs.unregisterOnSharedPreferenceChangeListener(p);

			assertError(change[2], p.getRevenue2(day(2026, 11, 3), day(2026, 11, 3)));
		}
	}
}
