/*
 * Checks the application Robolectric builds from the manifest. Its class must be
 * AdsRevenueMonitorApplication_ itself, its adsDao must store and find an AdsRevenue row by
 * provider and date, and its ads list must hold the five providers in a fixed order.
 */
package it.lannorio.adsrevenue;

import static org.junit.Assert.assertEquals;

import it.lannorio.adsrevenue.adsprovider.AdsProvider;
import it.lannorio.adsrevenue.revenues.AdsRevenue;
import it.lannorio.adsrevenue.revenues.AdsRevenueDao.Properties;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdsRevenueMonitorApplicationTest {
	@Test
	public void startsFromTheManifestWithItsStoreAndAllFiveProviders() {
		AdsRevenueMonitorApplication app = (AdsRevenueMonitorApplication) RuntimeEnvironment.getApplication();
		assertEquals(AdsRevenueMonitorApplication_.class, app.getClass());

		AdsRevenue row = new AdsRevenue();
		row.setAdprovider("AdMob");
		row.setDate(new Date(86400000L));
		row.setRevenue(1.5f);
		app.adsDao.insert(row);
		List<AdsRevenue> found = app.adsDao.queryBuilder()
				.where(Properties.Adprovider.eq("AdMob"), Properties.Date.eq(new Date(86400000L))).list();
		assertEquals(1, found.size());
		// Zero tolerance: the stored float must come back unchanged.
		assertEquals(1.5f, found.get(0).getRevenue(), 0f);

		List<String> names = new ArrayList<String>();
		for (AdsProvider p : app.ads)
			names.add(p.getName());
		// The order is part of the contract; DailyRevenueStoreTest pairs its expected amounts with
		// app.ads by index.
		assertEquals(Arrays.asList("AdMob", "InMobi", "MobFox", "MMedia", "TapJoy"), names);
	}
}
