package it.lannorio.adsrevenue;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
