/*
 * Stand-in for the AdMob SDK, which no registry serves: only the members the app calls.
 */
package com.google.ads;

import android.location.Location;

import java.util.Set;

/** What to ask for when loading an ad: where the user is and what the app is about. */
public class AdRequest {
	/**
	 * Only NO_FILL here, unlike the SDK's other error codes.
	 */
	public enum ErrorCode {
		NO_FILL
	}

	private Location location;
	private Set<String> keywords;

	public AdRequest setLocation(Location location) {
		this.location = location;
		return this;
	}

	public AdRequest setKeywords(Set<String> keywords) {
		this.keywords = keywords;
		return this;
	}
}
