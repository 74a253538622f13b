/*
 * Stand-in for the AdMob SDK, which no registry serves: only the members the app calls.
 */
package com.google.ads;

/** An ad that an AdListener hears about. */
public interface Ad {
}
