/*
 * Runs as a JUnit test that drives the app by hand, and also holds the helpers load and type,
 * which RevenueTestBase and AdMobInMobiRevenueTest reuse. In run, credentials are typed and the
 * enabled flags committed before any isEnabled or getRevenue2 call, since the providers read both
 * from preferences.
 */
package it.lannorio.adsrevenue;

import android.content.SharedPreferences;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import it.lannorio.adsrevenue.adsprovider.AdsProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start: the stand-in server, then the app under Robolectric, then a caller's part.
 * It types the credentials from -Dcredentials into each provider's settings fields, enables the
 * providers that file enables, and prints each enabled provider's revenue from -Dfrom to -Dto.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void run() throws Exception {
		// Uses the shipped accounts file directly, not the copy StandIn.start makes; it does
		// nothing if a server already started in this JVM.
		StandIn.run(new File("stubs/accounts.properties"));
		Properties values = load(System.getProperty("credentials"));
		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
		// Parsed as local midnight; a missing -Dfrom or -Dto makes parse throw.
		Date from = day.parse(System.getProperty("from"));
		Date to = day.parse(System.getProperty("to"));

		AdsRevenueMonitorApplication app = (AdsRevenueMonitorApplication) RuntimeEnvironment.getApplication();
		SharedPreferences.Editor enabled = PreferenceManager.getDefaultSharedPreferences(app).edit();
		for (AdsProvider p : app.ads) {
			type(p, values);
			String key = "PrefEnabled-" + p.getName();
			// A missing key parses to false, so a provider not named in the file is disabled.
			enabled.putBoolean(key, Boolean.parseBoolean(values.getProperty(key)));
		}
		// A single commit after the loop, before isEnabled is read below.
		enabled.commit();

		System.out.println("Revenue from " + day.format(from) + " to " + day.format(to) + ":");
		for (AdsProvider p : app.ads) {
			if (p.isEnabled()) {
				AdsProvider.Result r = p.getRevenue2(from, to);
				// Two decimals on success, otherwise the numeric status and the error text.
				System.out.println(p.getName() + ": " + (r.status == AdsProvider.Result.ResultNoError
						? String.format("%.2f", r.revenue) : "status " + r.status + ", " + r.error));
			}
		}
	}

	/**
	 * The path is relative to the working directory; a missing file throws FileNotFoundException.
	 */
	static Properties load(String file) throws IOException {
		Properties values = new Properties();
		try (InputStream in = new FileInputStream(file)) {
			values.load(in);
		}
		return values;
	}

	/** A settings screen, as a caller of the providers would have. */
	public static class Settings extends PreferenceActivity {
	}

	/**
	 * Types values, by preference key, into the fields that the provider's getPreferences puts on
	 * a settings screen; fields without a value are left as they are.
	 */
	static void type(AdsProvider provider, Map<?, ?> values) {
		// Each call builds a fresh activity and screen. setText persists through the activity's
		// PreferenceManager into the default SharedPreferences, which is what providers and
		// registered listeners see.
		PreferenceActivity settings = Robolectric.buildActivity(Settings.class).create().get();
		PreferenceScreen screen = settings.getPreferenceManager().createPreferenceScreen(settings);
		provider.getPreferences(screen, settings);
		for (int i = 0; i < screen.getPreferenceCount(); i++) {
			// The cast assumes getPreferences adds only EditTextPreference fields; any other kind
			// throws ClassCastException.
			EditTextPreference field = (EditTextPreference) screen.getPreference(i);
			// Values must be Strings; a key with any other value type throws ClassCastException
			// here.
			if (values.containsKey(field.getKey()))
				field.setText((String) values.get(field.getKey()));
		}
	}
}
