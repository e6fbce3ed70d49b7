package com.brisaria.arvind.app;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Runs file downloads on background threads.
 */
public class DownloadProcessor {
	private static ExecutorService threads = Executors.newCachedThreadPool();

	public static synchronized Future<?> download(final FileDownloadData fileDownloadInfo) {
		return threads.submit(() -> new FileDownloader().downloadFile(fileDownloadInfo));
	}

	/**
	 * Stops all running downloads; downloads started later run on new threads.
	 */
	public static synchronized void terminateAllThreads() {
		threads.shutdownNow();
		threads = Executors.newCachedThreadPool();
	}
}
