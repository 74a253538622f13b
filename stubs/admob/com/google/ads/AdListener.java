/*
 * Stand-in for the AdMob SDK, which no registry serves: only the members the app calls.
 */
package com.google.ads;

import com.google.ads.AdRequest.ErrorCode;

/** Told what becomes of an ad. */
public interface AdListener {
	void onReceiveAd(Ad ad);

	void onFailedToReceiveAd(Ad ad, ErrorCode error);

	void onPresentScreen(Ad ad);

	void onDismissScreen(Ad ad);

	void onLeaveApplication(Ad ad);
}
