/*
 * Receives the outcome of an update check: a newer build, no update, or failure.
 */
package com.cloud.reader.update;

public interface UpdateCallback {
	public void onUpdateFound(String type, String url, String note, String fileName);
	public void onAlreadyLatest();
	public void onCheckFailed();
}
