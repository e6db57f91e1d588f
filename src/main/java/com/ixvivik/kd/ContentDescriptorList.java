package com.ixvivik.kd;

import android.util.Log;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.core.Persister;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A resource_files.xml list: {@code <ContentList><Content .../>...</ContentList>}, see
 * ContentDescriptor for one entry. The same form serves the shipped manual list, the local
 * content list and the server's list.
 */
@Root(name = "ContentList")
public class ContentDescriptorList {
	private static final String TAG = "ContentDescriptorList";

	@ElementList(inline = true, entry = "Content", required = false)
	private List<ContentDescriptor> mList = new ArrayList<ContentDescriptor>();

	/**
	 * Returns null when the file is missing or not a valid list.
	 */
	public static ContentDescriptorList deserialize(File file) {
		try {
			return new Persister().read(ContentDescriptorList.class, file);
		} catch (Exception e) {
			Log.e(TAG, "deserialize " + file + " : " + e.toString());
			return null;
		}
	}

	/**
	 * Writes the list to the file, making its folder when needed. Returns false on any failure.
	 */
	public boolean serialize(File file) {
		try {
			File parent = file.getParentFile();
			if (parent != null && !parent.exists()) {
				parent.mkdirs();
			}
			new Persister().write(this, file);
			return true;
		} catch (Exception e) {
			Log.e(TAG, "serialize " + file + " : " + e.toString());
			return false;
		}
	}

	public List<ContentDescriptor> getList() {
		return mList;
	}

	/**
	 * Entries whose locale has the language of the given locale, plus the entries without a
	 * locale, in list order. Never null; a null locale matches only entries without one.
	 */
	public List<ContentDescriptor> getElementByLocale(Locale locale) {
		List<ContentDescriptor> result = new ArrayList<ContentDescriptor>();
		for (ContentDescriptor desc : mList) {
			if (desc.mLocale == null || desc.mLocale.trim().length() == 0) {
				result.add(desc);
			} else if (locale != null) {
				String language = desc.mLocale.trim().split("[_-]")[0];
				if (language.equalsIgnoreCase(locale.getLanguage())) {
					result.add(desc);
				}
			}
		}
		return result;
	}

	/**
	 * The first entry with the id, or null.
	 */
	public ContentDescriptor get(int id) {
		for (ContentDescriptor desc : mList) {
			if (desc.mId == id) {
				return desc;
			}
		}
		return null;
	}

	/**
	 * Adds the entry in place of any entry with the same id. Only the list in memory changes.
	 */
	public void add(ContentDescriptor desc) {
		for (int i = mList.size() - 1; i >= 0; i--) {
			if (mList.get(i).mId == desc.mId) {
				mList.remove(i);
			}
		}
		mList.add(desc);
	}

	/**
	 * Entries of this (newer, e.g. the server's) list that have a local entry with the same id and
	 * a smaller version. Entries with no local copy are not updates and are left out.
	 */
	public List<ContentDescriptor> getUpdateList(List<ContentDescriptor> localList) {
		List<ContentDescriptor> result = new ArrayList<ContentDescriptor>();
		for (ContentDescriptor desc : mList) {
			for (ContentDescriptor local : localList) {
				if (local.mId == desc.mId && local.mVersion < desc.mVersion) {
					result.add(desc);
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Sum of the zip sizes in bytes.
	 */
	public static long getSizeSum(List<ContentDescriptor> list) {
		long sum = 0;
		for (ContentDescriptor desc : list) {
			sum += desc.mSize;
		}
		return sum;
	}

	/**
	 * The latest lastModified of the entries in milliseconds since the epoch, 0 for an empty
	 * list.
	 */
	public static long getLastModifiedTime(List<ContentDescriptor> list) {
		long last = 0;
		for (ContentDescriptor desc : list) {
			if (desc.mLastModified > last) {
				last = desc.mLastModified;
			}
		}
		return last;
	}
}
