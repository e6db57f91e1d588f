package com.ixvivik.kd;

import java.util.HashSet;
import java.util.Set;

/**
 * The content items being downloaded now, by id. It outlives the library screen, so a screen
 * opened again while a download runs still shows that item as in progress.
 */
public class ContentDownloadingState {
	private static ContentDownloadingState sInstance = null;

	private final Set<Integer> mDownloadingIds = new HashSet<Integer>();

	public static synchronized ContentDownloadingState getInstance() {
		if (sInstance == null) {
			sInstance = new ContentDownloadingState();
		}
		return sInstance;
	}

	/**
	 * Returns false when a download of the item is already running.
	 */
	public synchronized boolean add(ContentDescriptor desc) {
		return mDownloadingIds.add(desc.getId());
	}

	public synchronized void remove(ContentDescriptor desc) {
		mDownloadingIds.remove(desc.getId());
	}

	public synchronized boolean exist(ContentDescriptor desc) {
		return mDownloadingIds.contains(desc.getId());
	}
}
