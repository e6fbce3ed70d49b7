/*
 * Drives DownloadProcessor against a local HTTP server that serves a fixed body and counts
 * requests. The tests check that the file lands in the directory and its path is written to row 1
 * of files. An existing file of the stated size is left alone, a failed fetch leaves the stored
 * path empty, and a name climbing out of the directory is refused without any request.
 */
package com.brisaria.arvind.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.brisaria.client.db.Database;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloadProcessorTest {
	private static final byte[] BODY = "report body".getBytes(StandardCharsets.UTF_8);
	/**
	 * Tests assert zero here to prove nothing was fetched.
	 */
	private final AtomicInteger fetches = new AtomicInteger();
	private HttpServer server;
	private File dir;

	@Before
	public void startAppAndServer() throws Exception {
		Constants.isSqliteEnabled = true;
		// Building DemoActivity constructs the Database that the path update after a download
		// writes through.
		DemoActivity activity = Robolectric.buildActivity(DemoActivity.class).setup().get();
		Database.createNewTables("CREATE TABLE files (id TEXT, path TEXT)", false, null, "files", null);
		// The path starts empty, so recordedPath returning "" shows that no update happened.
		Database.insert("files", new JSONArray().put(new JSONObject().put("id", "1").put("path", "")));
		dir = new File(activity.getFilesDir(), "docs");
		dir.mkdirs();
		// Port 0 lets the system choose a free port, which download() reads back to build the URL.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/report.txt", exchange -> {
			fetches.incrementAndGet();
			exchange.sendResponseHeaders(200, BODY.length);
			try (OutputStream body = exchange.getResponseBody()) {
				body.write(BODY);
			}
		});
		server.start();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private File download(String fileName, String filesize) throws Exception {
		File target = new File(dir, fileName);
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/report.txt";
		FileDownloadData data = new FileDownloadData(url, dir.getPath(), fileName, filesize, true, "files",
				"WHERE id = '1'", new JSONObject().put("path", target.getPath()));
		// Waits for the job so the assertions see its outcome; a download taking over 30 seconds
		// fails the test with TimeoutException.
		DownloadProcessor.download(data).get(30, TimeUnit.SECONDS);
		return target;
	}

	private static String recordedPath() throws Exception {
		return Database.readRecords("files", "WHERE id = '1'").getJSONObject(0).getString("path");
	}

	@Test
	public void downloadLandsAndItsPathIsRecorded() throws Exception {
		// Shows that downloads still run after terminateAllThreads, because it swaps in a new
		// pool.
		DownloadProcessor.terminateAllThreads();
		File file = download("report.txt", null);
		assertEquals("report body", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		assertEquals(file.getPath(), recordedPath());
	}

	@Test
	public void fileAlreadyThereAtItsSizeIsNotFetchedAgain() throws Exception {
		File file = new File(dir, "report.txt");
		Files.write(file.toPath(), "kept".getBytes(StandardCharsets.UTF_8));
		// "kept" is 4 bytes and the declared size is "4", so the server must see no request.
		download("report.txt", "4");
		assertEquals(0, fetches.get());
		assertEquals("kept", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void failedDownloadRecordsNoPath() throws Exception {
		// With the server gone the fetch fails, and the path must stay empty.
		server.stop(0);
		download("report.txt", null);
		assertEquals("", recordedPath());
	}

	@Test
	public void nameLeavingTheDirectoryIsRefused() throws Exception {
		// "../escaped.txt" would resolve into dir's parent; nothing may be fetched or written
		// there or in dir.
		download("../escaped.txt", null);
		assertEquals(0, fetches.get());
		assertFalse(new File(dir.getParentFile(), "escaped.txt").exists());
		assertEquals(0, dir.list().length);
	}
}
