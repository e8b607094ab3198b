/*
 * Holds a file name and a directory name, both null until set; getExtension returns ".zip"
 * whatever either holds.
 */
package com.cloud.reader.bookread.download;

public class DownloadArchive {
	private String fileName = null;
	private String dirName = null;

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getDirName() {
		return dirName;
	}

	public void setDirName(String dirName) {
		this.dirName = dirName;
	}

	public String getExtension() {
		return ".zip";
	}
}
