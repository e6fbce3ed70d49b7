/*
 * Downloads a URL into a file inside a target directory and, on success, can write a JSON path
 * value into a database table. downloadFile checks the target path through resolveTargetFile and
 * skips the transfer when the existing file already has the expected size. Otherwise it streams
 * the body in 4 KB chunks and calls updateFilePathToTable when the transfer ends. IOExceptions are
 * printed, not rethrown, so callers get no signal of failure.
 */
package com.brisaria.arvind.app;

import com.brisaria.client.db.Database;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import org.json.JSONObject;

public class FileDownloader {

	public void downloadFile(FileDownloadData fileDownloadInfo) {
	 int count;
	  OutputStream output = null;
	  InputStream input = null;
	  long total = 0;
	  long fileSize = 0;
	  boolean downloaded = false;
	 
	  try {
		  // Strips a "file:/" prefix so a URI-style directory becomes a plain path; a rejected
		  // name throws here and skips the download.
		  File targetFile = resolveTargetFile(fileDownloadInfo.getTargetDirectory().replace("file:/", ""), fileDownloadInfo.getFileName());
		  if(targetFile.exists()){
			total = targetFile.length();
		  }
		  
		  if(fileDownloadInfo.getFilesize() != null){
			  fileSize = Long.parseLong(fileDownloadInfo.getFilesize());
		  }
		  
		  // already downloaded completely
		  if(fileDownloadInfo.getFilesize() != null && total == fileSize){
			  downloaded = true;
			  return;
		  }
		 URL url = new URL(fileDownloadInfo.getUrl().replace(" ","%20"));
		 url.openConnection().connect();
		 input = new BufferedInputStream(url.openStream());
		 // FileOutputStream without append truncates, so a partial file is rewritten from byte
		 // zero.
		 output = new FileOutputStream(targetFile);
		 byte data[] = new byte[4096];
		 while ((count = input.read(data)) != -1) {
		    output.write(data, 0, count);
		 }
		 downloaded = true;
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
		  try {
			
			// The path is written only after the file is there in full, not after a failed download.
			if(downloaded && fileDownloadInfo.isUpdateFilePathAfterDownload()){
			  //update path to table
			  updateFilePathToTable(fileDownloadInfo);
			}
			  if (input != null)
			    input.close();
			  if (output != null){
				  output.flush();
				  output.close();
			  }
		  } catch (IOException e) {
		      e.printStackTrace();
		  }
		  
		}
	}

	/**
	 * Canonical paths resolve ".." and links, so "dir" plus "../x" lands outside "dir/" and is
	 * rejected; the trailing separator stops "/data/ab" passing as inside "/data/a".
	 */
	private static File resolveTargetFile(String directory, String fileName) throws IOException {
		File base = new File(directory + "/").getCanonicalFile();
		File target = new File(directory + "/" + fileName).getCanonicalFile();
		String basePath = base.getPath();
		if (!basePath.endsWith(File.separator)) {
			basePath = basePath + File.separator;
		}
		if (!target.getPath().startsWith(basePath)) {
			throw new IOException("File name outside target directory: " + fileName);
		}
		return target;
	}

	public void updateFilePathToTable(FileDownloadData fileDownloadInfo) {
		
		String condition = fileDownloadInfo.getCondition();
		String tableName = fileDownloadInfo.getTableName();
		JSONObject filePathObj = fileDownloadInfo.getFilePathObj();
		
		
		boolean isExist = Database.checkExistingTables(tableName);
		if(isExist){
		  Database.update(tableName,filePathObj,condition);
		}
	}
}
