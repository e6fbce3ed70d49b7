/*
 * Checks that the package's launcher intent resolves to DemoActivity. It also checks that starting
 * it loads the local start page into Cordova's web view and leaves Database ready for use.
 */
package com.brisaria.arvind.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.brisaria.client.db.Database;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DemoActivityTest {

	/**
	 * Takes the web view to be the content view's first child; GPSPluginTest reuses this helper.
	 */
	static WebView webView(DemoActivity activity) {
		return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	@Test
	public void launcherOpensStartPageAndDatabase() {
		Constants.isSqliteEnabled = true;
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.brisaria.arvind.app");
		assertEquals(DemoActivity.class.getName(), launch.getComponent().getClassName());
		DemoActivity activity = Robolectric.buildActivity(DemoActivity.class, launch).setup().get();
		// Runs work posted to the main thread so the loaded URL is recorded before it is checked.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("https://localhost/index.html", shadowOf(webView(activity)).getLastLoadedUrl());
		// Creating a table succeeds because onCreate has already constructed the Database.
		assertTrue(Database.createNewTables("CREATE TABLE started (id TEXT)", false, null, "started", null));
	}
}
