/*
 * Checks AdsUtils' banner handling in a Robolectric activity. The setup builds a RelativeLayout,
 * creates AdsUtils on it and calls updateAdMobView(null), which puts a view tagged "ADMOB" in the
 * layout. Each idle of the main looper lets queued work run, which the tests expect to step the
 * banner down or add the "OwnAds" view. Screen width and orientation come from the @Config
 * qualifiers.
 */
package it.lannorio.adsrevenue.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import it.lannorio.adsrevenue.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class AdsUtilsTest {
	private Activity activity;
	private RelativeLayout layout;
	private AdsUtils ads;

	@Before
	public void showTheBanner() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		layout = new RelativeLayout(activity);
		activity.setContentView(layout);
		// Runs the queued setup work so the content view is in place before AdsUtils is built on
		// the layout.
		shadowOf(Looper.getMainLooper()).idle();
		ads = new AdsUtils(activity, layout, "test-unit");
		// With no size given, AdsUtils picks one from the screen: 50 dp on the 320 dp screen, 60
		// dp on the 600 dp one.
		ads.updateAdMobView(null);
	}

	/** The height in dp of the banner in the layout. */
	private int bannerHeight() {
		View banner = layout.findViewWithTag("ADMOB");
		banner.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		// Pixels divided by density and rounded: 100 px at density 2.0 gives 50 dp.
		return Math.round(banner.getMeasuredHeight() / activity.getResources().getDisplayMetrics().density);
	}

	@Test
	@Config(qualifiers = "w320dp-h640dp-port")
	public void aFailedBannerOnANarrowScreenGivesWayToOurAppsWhichOpensTheMarket() {
		// Before any idle, the banner is shown and the fallback is not there yet.
		assertEquals(50, bannerHeight());
		assertNull(layout.findViewWithTag("OwnAds"));

		shadowOf(Looper.getMainLooper()).idle();
		// Once the looper has run, the fallback exists, and clicking it must start a VIEW intent.
		layout.findViewWithTag("OwnAds").performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		// The target comes from the app's R.string resource, not a literal in AdsUtils.
		assertEquals(Uri.parse(activity.getString(R.string.config_all_apps_market_link)), intent.getData());
	}

	@Test
	@Config(qualifiers = "w600dp-h960dp-port")
	public void onAWideScreenTheBannerStepsDownBeforeTheFallback() {
		// 60 dp at first, then after one idle 50 dp together with the fallback: the larger size is
		// given up before "OwnAds" appears.
		assertEquals(60, bannerHeight());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(50, bannerHeight());
		assertNotNull(layout.findViewWithTag("OwnAds"));
	}

	@Test
	@Config(qualifiers = "w320dp-h640dp-port")
	public void anAdServedAfterTheFallbackRemovesIt() {
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(layout.findViewWithTag("OwnAds"));
		// A served ad on the "ADMOB" view must take the fallback away again.
		ads.onReceiveAd((AdView) layout.findViewWithTag("ADMOB"));
		assertNull(layout.findViewWithTag("OwnAds"));
	}

	@Test
	@Config(qualifiers = "w600dp-h960dp-port")
	public void aLandscapeBannerFailingAtTheSmallestSizeGivesWayToOurAppsWhileThePortraitOneIsLarger() {
		// The device turns before the portrait banner's answer has come.
		Configuration turned = new Configuration(activity.getResources().getConfiguration());
		turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
		// The landscape configuration is in place before the banner is rebuilt at AdSize.BANNER,
		// so the failure below is judged for that size.
		activity.getResources().updateConfiguration(turned, null);
		ads.updateAdMobView(AdSize.BANNER);
		// NO_FILL at the smallest size gives the fallback at once, without any idle, even though
		// the portrait banner was larger.
		ads.onFailedToReceiveAd((AdView) layout.findViewWithTag("ADMOB"), AdRequest.ErrorCode.NO_FILL);
		assertNotNull(layout.findViewWithTag("OwnAds"));
	}
}
