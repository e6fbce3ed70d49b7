/*
 * Calls GPSPlugin through Cordova's JavaScript bridge as a page would. Setup reports the page as
 * loaded, performs the gap_init prompt to get the bridge secret and takes the _cordovaNative
 * interface. Each test then toggles the shadow GPS provider and reads the answer sent to callback
 * cb1. For promptGPS this includes the round trip through GPSActivity and the settings screen.
 */
package com.brisaria.arvind.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import org.apache.cordova.ExposedJsApi;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class GPSPluginTest {
	private static final String PAGE = "https://localhost/index.html";
	private DemoActivity activity;
	private ExposedJsApi js;
	/**
	 * Every exec and retrieveJsMessages call must pass this value, taken from the gap_init prompt.
	 */
	private int secret;
	private ShadowLocationManager location;

	@Before
	public void launchAndStartBridge() {
		Constants.isSqliteEnabled = true;
		activity = Robolectric.buildActivity(DemoActivity.class).setup().get();
		WebView wv = DemoActivityTest.webView(activity);
		ShadowWebView sw = shadowOf(wv);
		sw.getWebViewClient().onPageFinished(wv, PAGE);
		JsPromptResult r = new JsPromptResult(x -> { });
		// The "gap_init:0" prompt answers with the secret as the prompt result's text.
		sw.getWebChromeClient().onJsPrompt(wv, PAGE, "", "gap_init:0", r);
		secret = Integer.parseInt(r.getStringResult());
		js = (ExposedJsApi) sw.getJavascriptInterface("_cordovaNative");
		location = shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
	}

	/** The message the page's callback cb1 gets, as the bridge encodes it. */
	private static String message(String encoded) {
		// Drops everything up to and including " cb1 ", leaving a value such as "sOK", whose
		// leading s marks a string.
		return encoded.substring(encoded.indexOf(" cb1 ") + 5);
	}

	private String exec(String action) throws Exception {
		// "[]" passes no arguments; exec hands back the messages queued for the page.
		return message(js.exec(secret, "GPSPlugin", action, "cb1", "[]"));
	}

	@Test
	public void gpsModeAnswersOkOrTheLocationMode() throws Exception {
		location.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		assertEquals("sOK", exec("gpsMode"));

		location.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		// With GPS off, gpsMode answers the current LOCATION_MODE setting, so the expected value
		// is read rather than fixed.
		int mode = Settings.Secure.getInt(activity.getContentResolver(), Settings.Secure.LOCATION_MODE);
		assertEquals("s" + mode, exec("gpsMode"));

		// A device with no GPS provider at all also answers OK.
		location.removeProvider(LocationManager.GPS_PROVIDER);
		assertEquals("sOK", exec("gpsMode"));
	}

	@Test
	public void checkGPSEnabledAnswersTheSource() throws Exception {
		location.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		assertEquals("sGPS", exec("checkGPSEnabled"));
		location.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		// With GPS off, the reported source falls back to NETWORK.
		assertEquals("sNETWORK", exec("checkGPSEnabled"));
	}

	private String promptGPS(boolean userTurnsGpsOn) throws Exception {
		location.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		js.exec(secret, "GPSPlugin", "promptGPS", "cb1", "[]");
		// promptGPS answers nothing at once; it starts GPSActivity for a result.
		Intent gpsIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(GPSActivity.class.getName(), gpsIntent.getComponent().getClassName());

		GPSActivity gps = Robolectric.buildActivity(GPSActivity.class, gpsIntent).setup().get();
		ShadowActivity shadowGps = shadowOf(gps);
		Intent settings = shadowGps.getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());
		// The user's choice is simulated by setting the provider before the settings result
		// arrives; RESULT_CANCELED shows that this code doesn't matter.
		location.setProviderEnabled(LocationManager.GPS_PROVIDER, userTurnsGpsOn);
		shadowGps.receiveResult(settings, Activity.RESULT_CANCELED, null);
		assertTrue(gps.isFinishing());

		// Hands GPSActivity's result back to DemoActivity; the plugin's answer is then queued and
		// read with retrieveJsMessages.
		shadowOf(activity).receiveResult(gpsIntent, shadowGps.getResultCode(), shadowGps.getResultIntent());
		return message(js.retrieveJsMessages(secret, false));
	}

	@Test
	public void promptGPSAnswersYWhenTheUserTurnsGpsOn() throws Exception {
		assertEquals("sY", promptGPS(true));
	}

	@Test
	public void promptGPSAnswersNWhenGpsStaysOff() throws Exception {
		assertEquals("sN", promptGPS(false));
	}
}
