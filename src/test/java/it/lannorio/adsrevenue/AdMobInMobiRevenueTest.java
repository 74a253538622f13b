/*
 * Checks the "AdMob" and "InMobi" providers against StandIn through RevenueTestBase. It covers
 * sums over an inclusive range and a new login when the stored token or session is unknown to the
 * server. It also checks that a refused login surfaces as the Result error, and that a password
 * typed while a settings screen listens is used on the next fetch. Login state lives in the
 * default SharedPreferences under PrefAds-<provider>-… keys, which the stale-state tests plant and
 * read back.
 */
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
	/**
	 * Compared exactly by assertError, so each must match the text StandInServer sends on a
	 * refused login, word for word.
	 */
	private static final String ADMOB_REFUSED = "Invalid email, password or client key";
	private static final String INMOBI_REFUSED = "Invalid user name, password or secret key";

	@Test
	public void adMobSumsEverySiteOverTheDays() {
		// Both ends of the range are included, so three days each add both sites: 3 × 1.75 = 5.25.
		assertRevenue(3 * (1.25f + 0.50f), configured("AdMob").getRevenue2(day(2026, 11, 2), day(2026, 11, 4)));
	}

	@Test
	public void inMobiSumsTheDays() {
		assertRevenue(3 * 2.10f, configured("InMobi").getRevenue2(day(2026, 11, 2), day(2026, 11, 4)));
	}

	@Test
	public void aTokenOrSessionTheServerDoesNotKnowLeadsToANewLogin() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// StandInServer only accepts tokens and sessions it handed out since it started, so these
		// planted values are refused and force a fresh login.
		prefs.edit().putString("PrefAds-AdMob-token", "stale").putString("PrefAds-InMobi-sessionid", "stale")
				.putString("PrefAds-InMobi-accountid", "acc-31").commit();

		assertRevenue(1.75f, configured("AdMob").getRevenue2(day(2026, 11, 2), day(2026, 11, 2)));
		assertRevenue(2.10f, configured("InMobi").getRevenue2(day(2026, 11, 2), day(2026, 11, 2)));
		// The fresh login must overwrite the planted values in preferences, not just succeed once.
		assertNotEquals("stale", prefs.getString("PrefAds-AdMob-token", null));
		assertNotEquals("stale", prefs.getString("PrefAds-InMobi-sessionid", null));
	}

	@Test
	public void aRefusedLoginGivesTheServersMessage() {
		credentials.setProperty("PrefAds-AdMob-apipwd", "wrong");
		credentials.setProperty("PrefAds-InMobi-pwd", "wrong");
		assertError(ADMOB_REFUSED, configured("AdMob").getRevenue2(day(2026, 11, 2), day(2026, 11, 2)));
		assertError(INMOBI_REFUSED, configured("InMobi").getRevenue2(day(2026, 11, 2), day(2026, 11, 2)));
	}

	@Test
	public void aStoredTokenTheServerDoesNotKnowAndARefusedLoginGiveTheServersMessage() {
		// The stale token fails first, then the re-login is refused; the login's message is
		// expected, not the server's "Invalid token".
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("PrefAds-AdMob-token", "stale").commit();
		credentials.setProperty("PrefAds-AdMob-apipwd", "wrong");
		assertError(ADMOB_REFUSED, configured("AdMob").getRevenue2(day(2026, 11, 2), day(2026, 11, 2)));
	}

	@Test
	public void aCredentialChangeMakesTheNextFetchLogInWithIt() {
		AdsProvider adMob = configured("AdMob");
		AdsProvider inMobi = configured("InMobi");
		// These first fetches log in and keep their token and session, so the later refusal proves
		// a new login was made with the changed value.
		assertRevenue(1.75f, adMob.getRevenue2(day(2026, 11, 2), day(2026, 11, 2)));
		assertRevenue(2.10f, inMobi.getRevenue2(day(2026, 11, 2), day(2026, 11, 2)));

		changeWhileTheSettingsAreOpen(adMob, "PrefAds-AdMob-apipwd");
		changeWhileTheSettingsAreOpen(inMobi, "PrefAds-InMobi-pwd");
		assertError(ADMOB_REFUSED, adMob.getRevenue2(day(2026, 11, 3), day(2026, 11, 3)));
		assertError(INMOBI_REFUSED, inMobi.getRevenue2(day(2026, 11, 3), day(2026, 11, 3)));
	}

	/** A settings screen registers the provider as its listener while it is open. */
	private void changeWhileTheSettingsAreOpen(AdsProvider p, String key) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		prefs.registerOnSharedPreferenceChangeListener(p);
		Start.type(p, Collections.singletonMap(key, "changed"));
		// Runs the work the preference change queued on the main looper before the provider stops
		// listening.
		shadowOf(Looper.getMainLooper()).idle();
		prefs.unregisterOnSharedPreferenceChangeListener(p);
	}
}
