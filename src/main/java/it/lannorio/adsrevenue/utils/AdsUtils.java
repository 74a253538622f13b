/*
 * Shows an AdMob banner inside a given RelativeLayout and keeps one ad view per screen
 * orientation, so a rotation re-attaches the view already built instead of requesting a new ad.
 * updateAdMobView picks a banner size from the screen width in dp, builds and loads the view for
 * the current orientation, and registers this object as its listener. When a load fails,
 * onFailedToReceiveAd drops the cached view and calls updateAdMobView again one size smaller. Once
 * the smallest size fails, it shows a clickable house image tagged "OwnAds", which onReceiveAd
 * removes as soon as an ad arrives.
 */
package it.lannorio.adsrevenue.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.Resources.NotFoundException;
import android.location.LocationManager;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdRequest.ErrorCode;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import it.lannorio.adsrevenue.R;

import java.util.HashSet;
import java.util.Set;

public class AdsUtils implements AdListener {

	private AdRequest adr_landscape;
	private AdRequest adr_portrait;
	/**
	 * Size each orientation's view was built with; onFailedToReceiveAd reads it to choose the next
	 * smaller size.
	 */
	private AdSize adr_landscape_adsize;
	private AdSize adr_portrait_adsize;
	/**
	 * Cached views; null makes the next updateAdMobView call build and load a fresh view for that
	 * orientation.
	 */
	private AdView admob_portrait = null;
	private AdView admob_landscape = null;
	protected Activity mActivity;
	protected RelativeLayout admob_layout;
	protected String adMobID;

	public AdsUtils(Activity mActivity, RelativeLayout admob_layout,
			String adMobID) {
		super();
		this.mActivity = mActivity;
		this.admob_layout = admob_layout;
		this.adMobID = adMobID;
	}

	/**
	 * Passing null lets the screen width decide between IAB_BANNER and BANNER; IAB_LEADERBOARD is
	 * used only when a caller passes it.
	 */
	public void updateAdMobView(AdSize adSize) {
		AdSize mAdSize = AdSize.BANNER;
		View adview = null;
		// Only one view tagged "ADMOB" is kept in the layout, so the previous orientation's banner
		// is removed before another is attached.
		adview = admob_layout.findViewWithTag("ADMOB");
		if (adview != null)
			admob_layout.removeView(adview);

		DisplayMetrics dm = mActivity.getResources().getDisplayMetrics();
		mActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Width in density-independent pixels, e.g. 1080 px at density 2.0 gives 540, which
		// selects IAB_BANNER; 720 px at 2.0 gives 360 and selects BANNER.
		int dwidth = (int) (dm.widthPixels / dm.density);

		if (adSize == null) {
			if (dwidth >= 468) {
				mAdSize = com.google.ads.AdSize.IAB_BANNER;
			} else {
				mAdSize = com.google.ads.AdSize.BANNER;
			}
		} else {
			mAdSize = adSize;
		}

		Log.d("LANNORIO", "width: " + Integer.toString(dwidth) + " adSize: "
				+ mAdSize.toString());

		Configuration configuration = mActivity.getResources()
				.getConfiguration();

		switch (configuration.orientation) {
		case Configuration.ORIENTATION_PORTRAIT:
			// A size chosen while a view already exists is ignored; the cached view keeps the size
			// it was built with.
			if (admob_portrait == null) {
				Log.d("LANNORIO", "Creating ad Request adSize: "
						+ mAdSize.toString());
				adr_portrait_adsize = mAdSize;
				admob_portrait = new AdView(mActivity, mAdSize, this.adMobID);
				LayoutParams admob_layout_params = new RelativeLayout.LayoutParams(
						LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
				admob_layout_params.addRule(RelativeLayout.CENTER_HORIZONTAL);
				admob_portrait.setLayoutParams(admob_layout_params);
				admob_portrait.setTag("ADMOB");
				// Reserves about 20 dp before an ad loads, e.g. 40 px at density 2.0.
				admob_portrait.setMinimumHeight((int) (dm.density * 20));
				admob_layout.addView(admob_portrait);
				// Set AdListener for the AdView.
				admob_portrait.setAdListener(this);
				// Initiate a generic request to load it with an ad
				if (adr_portrait == null)
					adr_portrait = getAdMobAdRequest(this.mActivity);
				admob_portrait.loadAd(adr_portrait);
			} else {
				// Re-attaches the cached view without issuing a new ad request.
				admob_layout.addView(admob_portrait);
			}
			break;
		case Configuration.ORIENTATION_LANDSCAPE:
			if (admob_landscape == null) {
				Log.d("LANNORIO", "Creating ad Request adSize: "
						+ mAdSize.toString());
				adr_landscape_adsize = mAdSize;
				admob_landscape = new AdView(mActivity, mAdSize, this.adMobID);
				LayoutParams admob_layout_params = new RelativeLayout.LayoutParams(
						LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
				admob_layout_params.addRule(RelativeLayout.CENTER_HORIZONTAL);
				admob_landscape.setLayoutParams(admob_layout_params);
				admob_landscape.setTag("ADMOB");
				admob_landscape.setMinimumHeight((int) (dm.density * 20));
				admob_layout.addView(admob_landscape);
				// Set AdListener for the AdView.
				admob_landscape.setAdListener(this);
				// Initiate a generic request to load it with an ad
				if (adr_landscape == null)
					adr_landscape = getAdMobAdRequest(this.mActivity);
				admob_landscape.loadAd(adr_landscape);
			} else {
				admob_layout.addView(admob_landscape);
			}
			break;
		}
	}

	/**
	 * Builds the request with the network provider's last known location and with keywords taken
	 * from a "keywords" string resource looked up by name in the app's package.
	 */
	AdRequest getAdMobAdRequest(Context contx) {
		AdRequest adr = new AdRequest();
		try {
			// Any exception while reading the location is ignored, and the request is sent without
			// a location.
			LocationManager loc = (LocationManager) contx
					.getSystemService(Context.LOCATION_SERVICE);
			if (loc != null)
				adr.setLocation(loc
						.getLastKnownLocation(LocationManager.NETWORK_PROVIDER));
		} catch (Exception ex) {
		}

		Resources mR = contx.getResources();
		String pName = contx.getPackageName();
		try {
			// A missing resource makes getIdentifier return 0, so getString throws
			// NotFoundException and no keywords are set. The value is split on commas without
			// trimming, so "a, b" yields "a" and " b", and a HashSet collapses duplicates.
			String[] keywordsList = mR.getString(
					mR.getIdentifier("keywords", "string", pName)).split(",");
			Set<String> keywords = new HashSet<String>();
			for (String k : keywordsList)
				keywords.add(k);
			adr.setKeywords(keywords);
		} catch (NotFoundException e) {
			// we have no keywords
		}

		return adr;
	}

	@Override
	public void onDismissScreen(Ad ad) {
	}

	@Override
	public void onLeaveApplication(Ad ad) {
	}

	@Override
	public void onPresentScreen(Ad ad) {
	}

	/**
	 * A real ad replaces the fallback image added on failure.
	 */
	@Override
	public void onReceiveAd(Ad ad) {
		View v = admob_layout.findViewWithTag("OwnAds");
		if (v != null)
			admob_layout.removeView(v);

		Log.d("AdMob", "Ad Received: " + ad.toString());
	}

	/**
	 * Steps down IAB_LEADERBOARD to IAB_BANNER to BANNER for the current orientation. The cases
	 * deliberately fall through: a failed BANNER clears that orientation's cache and continues to
	 * the default branch.
	 */
	@Override
	public void onFailedToReceiveAd(Ad ad, ErrorCode errorCode) {
		Configuration configuration = mActivity.getResources()
				.getConfiguration();

		switch (configuration.orientation) {
		case Configuration.ORIENTATION_LANDSCAPE:
			// Nulling both fields forces updateAdMobView to build a new view at the smaller size
			// rather than re-attach the failed one.
			if (adr_landscape_adsize == AdSize.IAB_LEADERBOARD) {
				adr_landscape = null;
				admob_landscape = null;
				updateAdMobView(AdSize.IAB_BANNER);
				break;
			} else if (adr_landscape_adsize == AdSize.IAB_BANNER) {
				adr_landscape = null;
				admob_landscape = null;
				updateAdMobView(AdSize.BANNER);
				break;
			} else {
				adr_landscape = null;
				admob_landscape = null;
			}
		case Configuration.ORIENTATION_PORTRAIT:
			if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				// The landscape banner failed at its smallest size: on to the fallback, leaving the
				// portrait banner as it is.
			} else if (adr_portrait_adsize == AdSize.IAB_LEADERBOARD) {
				adr_portrait = null;
				admob_portrait = null;
				updateAdMobView(AdSize.IAB_BANNER);
				break;
			} else if (adr_portrait_adsize == AdSize.IAB_BANNER) {
				adr_portrait = null;
				admob_portrait = null;
				updateAdMobView(AdSize.BANNER);
				break;
			} else {
				adr_portrait = null;
				admob_portrait = null;
			}

		// Also reached by fall-through once the smallest size has failed in either orientation.
		default:
			Log.d("LANNORIO ADS", "FAILED TO RECEIVE: " + errorCode.toString());
			ImageView iv = new ImageView(mActivity);
			iv.setImageResource(R.drawable.our_apps1);
			iv.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Opens the configured store link; any failure, such as no app able to handle
					// the link, is ignored.
					try {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri
								.parse(mActivity
										.getString(R.string.config_all_apps_market_link)));
						mActivity.startActivity(intent);

					} catch (Throwable t) {
					}
				}
			});
			// The tag lets onReceiveAd find and remove this image.
			iv.setTag("OwnAds");
			LayoutParams admob_layout_params = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			admob_layout_params.addRule(RelativeLayout.CENTER_HORIZONTAL);
			iv.setLayoutParams(admob_layout_params);
			this.admob_layout.addView(iv);
		}
	}
}
