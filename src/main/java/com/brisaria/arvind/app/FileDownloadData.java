/*
 * Holds everything one DownloadProcessor job needs, set once in the constructor: the source URL,
 * the target directory and file name, and the expected size. When updateFilePathAfterDownload is
 * true, it also carries the table, WHERE clause and column values that are written once the file
 * has arrived.
 */
package com.brisaria.arvind.app;

import org.json.JSONObject;

public class FileDownloadData {
	private String url;
	private String targetDirectory;
	private String fileName;
	/**
	 * Expected size as text, which may be null; a file already present at this size is not fetched
	 * again.
	 */
	private String filesize;
	private boolean updateFilePathAfterDownload;
	private String tableName;
	private String condition;
	private JSONObject filePathObj;

	public FileDownloadData(String url, String targetDirectory, String fileName, String filesize,
			boolean updateFilePathAfterDownload, String tableName, String condition, JSONObject filePathObj) {
		this.url = url;
		this.targetDirectory = targetDirectory;
		this.fileName = fileName;
		this.filesize = filesize;
		this.updateFilePathAfterDownload = updateFilePathAfterDownload;
		this.tableName = tableName;
		this.condition = condition;
		this.filePathObj = filePathObj;
	}

	public String getUrl() {
		return url;
	}

	public String getTargetDirectory() {
		return targetDirectory;
	}

	public String getFileName() {
		return fileName;
	}

	public String getFilesize() {
		return filesize;
	}

	public boolean isUpdateFilePathAfterDownload() {
		return updateFilePathAfterDownload;
	}

	public String getTableName() {
		return tableName;
	}

	public String getCondition() {
		return condition;
	}

	public JSONObject getFilePathObj() {
		return filePathObj;
	}
}
