package com.kd.util;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Splits a URL into root ("http://host:port"), parent directory ("/dir/", with the trailing '/')
 * and name ("page.htm"); getRoot() + getParent() + getName() gives the URL back without its query.
 * Nothing here touches the network.
 */
public class UrlWrapper {
    private final URL mUrl;

    public UrlWrapper(String url) throws MalformedURLException {
        mUrl = new URL(url);
    }

    /**
     * True when the path names a file, that is, does not end in '/'.
     */
    public boolean isFile() {
        return getName().length() > 0;
    }

    /**
     * A file URL is checked on disk. Any other URL cannot be checked without network access, so
     * only its having a host is checked; a missing file shows up when it is downloaded.
     */
    public boolean exists() {
        if ("file".equals(mUrl.getProtocol()))
            return new File(mUrl.getPath()).exists();
        return mUrl.getHost().length() > 0;
    }

    public String getRoot() {
        return mUrl.getProtocol() + "://" + mUrl.getAuthority();
    }

    public String getParent() {
        String path = mUrl.getPath();
        int slash = path.lastIndexOf('/');
        if (slash < 0)
            return "/";
        return path.substring(0, slash + 1);
    }

    public String getName() {
        String path = mUrl.getPath();
        return path.substring(path.lastIndexOf('/') + 1);
    }
}
