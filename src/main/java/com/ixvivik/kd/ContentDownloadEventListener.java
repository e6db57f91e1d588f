package com.ixvivik.kd;

/**
 * Told when the download of a content item has ended. It may be called off the UI thread.
 */
public interface ContentDownloadEventListener {
	void onDownloadEvent(int descriptorId, boolean success);
}
