/*
 * Delivers push messages to GcmMessageHandler as the push service would, with DemoActivity never
 * started. JSON with isInsert is stored in latestUpdate and shown with a tap intent back to
 * DemoActivity. Raw text is shown as big text and not stored, and an empty user shows nothing. A
 * message with a picture URL in blobKey gets big-picture style.
 */
package com.brisaria.arvind.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;

import com.brisaria.client.db.Database;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GcmMessageHandlerTest {

	@Before
	public void appNotStarted() {
		Constants.isSqliteEnabled = true;
		// Clearing dbHelper simulates a process where DemoActivity never ran, so the handler has
		// to open the database itself.
		Database.dbHelper = null;
	}

	/** The push service delivers a message to the app's service. */
	private static List<Notification> deliver(String user, String info) {
		// The stubbed GcmListenerService passes "from" and all extras, including userName, info
		// and category, to onMessageReceived.
		Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("from", "12345")
				.putExtra("userName", user).putExtra("info", info).putExtra("category", "news")
				.setPackage("com.brisaria.arvind.app");
		// Resolving the intent proves the manifest routes this action to GcmMessageHandler.
		ResolveInfo service = RuntimeEnvironment.getApplication().getPackageManager().resolveService(intent, 0);
		assertEquals(GcmMessageHandler.class.getName(), service.serviceInfo.name);
		// startCommand calls onMessageReceived on this thread, so notifications are posted before
		// they are read.
		Robolectric.buildService(GcmMessageHandler.class, intent).create().startCommand(0, 1);
		return shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class))
				.getAllNotifications();
	}

	private static String extra(Notification n, String key) {
		return n.extras.getCharSequence(key).toString();
	}

	@Test
	public void insertMessageIsStoredAndShown() throws Exception {
		JSONObject info = new JSONObject().put("isInsert", "true").put("description", "Sale starts today")
				.put("userName", "shop").put("subcategory", "offers").put("blobKey", "");
		List<Notification> shown = deliver("asha", info.toString());

		JSONArray rows = Database.readRecords("latestUpdate", "");
		assertEquals(1, rows.length());
		// recipient comes from the intent's userName extra, not from the JSON's userName.
		assertEquals("asha", rows.getJSONObject(0).getString("recipient"));
		assertEquals("Sale starts today", rows.getJSONObject(0).getString("description"));
		assertEquals(1, shown.size());
		Notification n = shown.get(0);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.app_notificationName),
				extra(n, Notification.EXTRA_TITLE));
		assertEquals("Sale starts today", extra(n, Notification.EXTRA_TEXT));
		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(DemoActivity.class.getName(), tap.getComponent().getClassName());
		// The tap intent's sender is the JSON's userName, and its message extra carries the JSON,
		// so subcategory survives.
		assertEquals("shop", tap.getStringExtra("sender"));
		assertEquals("offers", new JSONObject(tap.getStringExtra("message")).getString("subcategory"));
	}

	@Test
	public void rawTextIsShownAsBigText() {
		List<Notification> shown = deliver("asha", "Plain words");
		assertEquals(1, shown.size());
		assertEquals("Plain words", extra(shown.get(0), Notification.EXTRA_TEXT));
		assertEquals("Plain words", extra(shown.get(0), Notification.EXTRA_BIG_TEXT));
		// Text that isn't JSON is only shown; nothing goes into latestUpdate.
		assertEquals(0, Database.getCount("latestUpdate", ""));
	}

	@Test
	public void emptyUserShowsNothing() {
		// An empty userName extra yields no notification at all.
		assertTrue(deliver("", "Plain words").isEmpty());
	}

	@Test
	public void shortMessageWithPictureGetsBigPicture() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// An 8x8 PNG served locally as the picture behind blobKey.
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/pic.png", exchange -> {
			exchange.sendResponseHeaders(200, png.size());
			try (OutputStream body = exchange.getResponseBody()) {
				body.write(png.toByteArray());
			}
		});
		server.start();
		try {
			String blobKey = "http://127.0.0.1:" + server.getAddress().getPort() + "/pic.png";
			JSONObject info = new JSONObject().put("isInsert", "true").put("description", "New photo")
					.put("userName", "shop").put("subcategory", "gallery").put("blobKey", blobKey);
			Notification n = deliver("asha", info.toString()).get(0);
			// With a picture, the short description "New photo" becomes the summary beside
			// EXTRA_PICTURE.
			assertEquals("New photo", extra(n, Notification.EXTRA_SUMMARY_TEXT));
			assertNotNull(n.extras.getParcelable(Notification.EXTRA_PICTURE));
		} finally {
			server.stop(0);
		}
	}
}
