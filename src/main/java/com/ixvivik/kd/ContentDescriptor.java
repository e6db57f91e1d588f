package com.ixvivik.kd;

import android.content.Context;

import com.kd.util.FileUtil;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

import java.io.File;
import java.util.Comparator;

/**
 * One entry of a resource_files.xml list: a zip of content or manual pages, e.g.
 * {@code <Content id="1" version="2" file="motion.zip" size="52134" lastModified="1731456000000"
 * title="Motion" locale="en" subject="Physics" grade="7,8" tags="speed"/>}.
 * locale, subject, grade and tags may be left out; an entry without a locale is for every locale.
 * Each Type keeps its list, zips and unpacked folders in its own folder under
 * AppGlobalVar.DIR_EXT_CACHE and is downloaded from the folder of the same name under
 * DistOption.CONTENT_DOWNLOAD_URL.
 */
@Root(name = "Content")
public class ContentDescriptor {
	public enum Type {
		Manual,
		Content
	}

	public static String[] SUBJECT_STR = {"Physics", "Chemistry", "Biology", "Earth Science"};
	public static String[] FILTER_STR = {"By modify date", "Not downloaded"};

	private static final String LIST_SEPARATOR = ",";

	@Attribute(name = "id")
	int mId;

	/** An entry is up to date when id and version are the same; a larger version is newer. */
	@Attribute(name = "version")
	int mVersion;

	/** Name of the zip, on the server and, for the shipped manuals, in the assets. */
	@Attribute(name = "file")
	String mFileName;

	/** Zip size in bytes. */
	@Attribute(name = "size")
	long mSize;

	/** Milliseconds since the epoch. */
	@Attribute(name = "lastModified")
	long mLastModified;

	@Attribute(name = "title")
	String mTitle;

	/** Language code such as "en", "ko" or "ja". */
	@Attribute(name = "locale", required = false)
	String mLocale;

	/** Comma separated SUBJECT_STR values. */
	@Attribute(name = "subject", required = false)
	String mSubject;

	/** Comma separated grades. */
	@Attribute(name = "grade", required = false)
	String mGrade;

	@Attribute(name = "tags", required = false)
	String mTags;

	/** Not part of the XML; set by whoever knows a local copy exists or is being downloaded. */
	private boolean mDownloaded = false;

	/**
	 * Folder of one type under the app cache, e.g. <cacheDir>/sharpapp/manual.
	 */
	private static File getTypeDirectory(Type type) {
		return new File(AppGlobalVar.DIR_EXT_CACHE, getTypeFolderName(type));
	}

	private static String getTypeFolderName(Type type) {
		if (type == Type.Manual) {
			return "manual";
		}
		return "contents";
	}

	/**
	 * Server folder of one type, ending with "/".
	 */
	private static String getTypeDownloadUrl(Type type) {
		return DistOption.CONTENT_DOWNLOAD_URL + getTypeFolderName(type) + "/";
	}

	/**
	 * The local resource_files.xml of the type. The folder may not exist yet.
	 */
	public static File getListFile(Type type) {
		return new File(getTypeDirectory(type), DistOption.CONTENT_DOWNLOAD_LIST);
	}

	public static String getListFileDownloadUrl(Type type) {
		return getTypeDownloadUrl(type) + DistOption.CONTENT_DOWNLOAD_LIST;
	}

	public String getDownloadUrl(Type type) {
		return getTypeDownloadUrl(type) + mFileName;
	}

	public File getZipFile(Type type) {
		return new File(getTypeDirectory(type), mFileName);
	}

	/**
	 * The zip path without its extension, the folder IntroActivity unpacks a downloaded zip into:
	 * .../contents/motion.zip is unpacked into .../contents/motion.
	 */
	public File getUnpackDirectory(Type type) {
		return new File(FileUtil.getFilePathWithoutExtention(getZipFile(type).getPath()));
	}

	public String getFileName() {
		return mFileName;
	}

	public String getTitle() {
		return mTitle;
	}

	public int getId() {
		return mId;
	}

	/**
	 * Subjects, grades and tags as one comma separated line, in that order, for showing and
	 * searching. The XML holds plain text, so nothing is looked up in the context's resources.
	 */
	public String getTags(Context context) {
		StringBuilder sb = new StringBuilder();
		String[] parts = {mSubject, mGrade, mTags};
		for (String part : parts) {
			if (part == null) {
				continue;
			}
			for (String value : part.split(LIST_SEPARATOR)) {
				value = value.trim();
				if (value.length() == 0) {
					continue;
				}
				if (sb.length() > 0) {
					sb.append(", ");
				}
				sb.append(value);
			}
		}
		return sb.toString();
	}

	/**
	 * Case-insensitive match of one whole value of the subject list.
	 */
	public boolean isContainSubject(String subject) {
		return containsValue(mSubject, subject);
	}

	/**
	 * Case-insensitive match of one whole value of the grade list.
	 */
	public boolean isContainGrade(String grade) {
		return containsValue(mGrade, grade);
	}

	private static boolean containsValue(String list, String value) {
		if (list == null || value == null) {
			return false;
		}
		for (String item : list.split(LIST_SEPARATOR)) {
			if (item.trim().equalsIgnoreCase(value.trim())) {
				return true;
			}
		}
		return false;
	}

	public void setDownloaded() {
		mDownloaded = true;
	}

	public boolean getDownloaded() {
		return mDownloaded;
	}

	/**
	 * Same id and same version; the other fields do not count.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof ContentDescriptor)) {
			return false;
		}
		ContentDescriptor other = (ContentDescriptor) o;
		return mId == other.mId && mVersion == other.mVersion;
	}

	@Override
	public int hashCode() {
		return 31 * mId + mVersion;
	}

	/**
	 * Newest lastModified first.
	 */
	public static class ModifyDateDescCompare implements Comparator<ContentDescriptor> {
		@Override
		public int compare(ContentDescriptor a, ContentDescriptor b) {
			return Long.compare(b.mLastModified, a.mLastModified);
		}
	}
}
