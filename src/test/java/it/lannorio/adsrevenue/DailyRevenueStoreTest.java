/*
 * Checks how providers keep daily amounts in adsDao: one row per fetched day, stored rows answered
 * without asking StandIn, and a recent day fetched again once its lastAccessed is two hours old.
 * It also checks that failures are not kept as amounts and that a failing day ends a range sum.
 * StandIn.set changes what the server would answer, so an unchanged result proves the database
 * answered.
 */
package it.lannorio.adsrevenue;

import static org.junit.Assert.assertEquals;

import it.lannorio.adsrevenue.adsprovider.AdsProvider;
import it.lannorio.adsrevenue.revenues.AdsRevenue;
import it.lannorio.adsrevenue.revenues.AdsRevenueDao.Properties;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.joda.time.DateMidnight;
import org.joda.time.DateTime;
import org.junit.Test;

public class DailyRevenueStoreTest extends RevenueTestBase {
	private List<AdsRevenue> rows(String provider) {
		return app.adsDao.queryBuilder().where(Properties.Adprovider.eq(provider)).list();
	}

	@Test
	public void aRangeOfDaysGivesTheServersSumAndOneRowADay() {
		// Four days inclusive: 4 × 0.75 = 3.00, stored as four rows.
		assertRevenue(4 * 0.75f, configured("MobFox").getRevenue2(day(2026, 10, 5), day(2026, 10, 8)));
		assertEquals(4, rows("MobFox").size());
	}

	@Test
	public void storedDaysAreServedFromTheDatabaseUntilAnIncompleteOneIsTwoHoursOld() throws Exception {
		AdsProvider mobFox = configured("MobFox");
		Date old = day(2026, 10, 12);
		// Yesterday's midnight, the recent day whose stored row the test ages below; the old day's
		// row is never aged.
		Date recent = new DateMidnight().minusDays(1).toDate();
		String recentKey = "mobfox.daily." + new SimpleDateFormat("yyyy-MM-dd").format(recent);
		assertRevenue(0.75f, mobFox.getRevenue2(old, old));
		assertRevenue(0.75f, mobFox.getRevenue2(recent, recent));

		StandIn.set("mobfox.daily.2026-10-12", "9.00");
		StandIn.set(recentKey, "9.00");
		// The server now says 9.00 for both days, yet both still give 0.75 from their rows.
		assertRevenue(0.75f, mobFox.getRevenue2(old, old));
		assertRevenue(0.75f, mobFox.getRevenue2(recent, recent));

		AdsRevenue row = app.adsDao.queryBuilder().where(Properties.Date.eq(recent)).unique();
		// Backdating lastAccessed by two hours makes the next fetch go to the server, so 9.00
		// replaces the stored 0.75.
		row.setLastAccessed(new DateTime().minusHours(2).toDate());
		app.adsDao.update(row);
		assertRevenue(9.00f, mobFox.getRevenue2(recent, recent));

		StandIn.set(recentKey, "12.00");
		// The refetch reset the row's age, so the new 12.00 is not seen; two rows in all shows the
		// refetch updated the row instead of adding one.
		assertRevenue(9.00f, mobFox.getRevenue2(recent, recent));
		assertEquals(2, rows("MobFox").size());
	}

	@Test
	public void aDayThatFailedGivesItsRealAmountOnceTheCredentialsAreSet() {
		Date old = day(2026, 10, 15);
		// Indexed like app.ads (AdMob, InMobi, MobFox, MMedia, TapJoy); AdMob's 1.75 is its two
		// sites together.
		float[] amounts = { 1.75f, 2.10f, 0.75f, 450.20f, 1.05f };
		for (int i = 0; i < app.ads.size(); i++) {
			AdsProvider p = app.ads.get(i);
			// The unconfigured attempt must leave nothing that answers for the day, or the
			// configured retry would not give the real amount.
			assertError("Not Configured", p.getRevenue2(old, old));
			assertRevenue(amounts[i], configured(p.getName()).getRevenue2(old, old));
		}
	}

	@Test
	public void theFirstFailingDayStopsTheSumWithItsError() {
		// A stored row for the first day only, so that day is answered from the database and the
		// next one reaches the unconfigured provider.
		AdsRevenue stored = new AdsRevenue(null, "MobFox", day(2026, 10, 20), 5f, null, true, new Date());
		app.adsDao.insert(stored);
		AdsProvider.Result r = provider("MobFox").getRevenue2(day(2026, 10, 20), day(2026, 10, 22));
		assertError("Not Configured", r);
		// The 5 summed before the failure is kept in revenue, and the failing day adds no row.
		assertEquals(5f, r.revenue, 0f);
		assertEquals(1, rows("MobFox").size());
	}
}
