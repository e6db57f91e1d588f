package com.kd.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Blocking HTTP helpers; call them off the UI thread.
 */
public class WebUtil {
    private static final int BUFSIZE = 8192;

    /**
     * Downloads url into dst. pn, which may be null, gets the bytes written and the length the
     * server announced (-1 when it announced none). Any failure, including an HTTP status other
     * than 200, throws IOException.
     */
    public static void fileDownloadViaHttp(String url, File dst, boolean overwrite, FileUtil.ProgressNotifier pn) throws IOException {
        URLConnection conn = openChecked(url);
        try {
            InputStream in = conn.getInputStream();
            try {
                FileUtil.writeFile(in, dst, overwrite, pn, conn.getContentLength());
            } finally {
                in.close();
            }
        } finally {
            if (conn instanceof HttpURLConnection)
                ((HttpURLConnection) conn).disconnect();
        }
    }

    /**
     * Returns the page text in the charset the server names (UTF-8 when it names none), or null
     * when the page cannot be fetched.
     */
    public static String getWebPageAsString(String url) {
        URLConnection conn = null;
        try {
            conn = openChecked(url);
            String charset = "UTF-8";
            String contentType = conn.getContentType();
            if (contentType != null) {
                for (String param : contentType.split(";")) {
                    param = param.trim();
                    if (param.toLowerCase().startsWith("charset="))
                        charset = param.substring(8).replace("\"", "").trim();
                }
            }

            InputStream in = conn.getInputStream();
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[BUFSIZE];
                int size;
                while ((size = in.read(buffer)) != -1) {
                    out.write(buffer, 0, size);
                }
                return out.toString(charset);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return null;
        } finally {
            if (conn instanceof HttpURLConnection)
                ((HttpURLConnection) conn).disconnect();
        }
    }

    private static URLConnection openChecked(String url) throws IOException {
        URLConnection conn = new URL(url).openConnection();
        if (conn instanceof HttpURLConnection) {
            HttpURLConnection http = (HttpURLConnection) conn;
            int code = http.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                http.disconnect();
                throw new IOException("HTTP " + code + " : " + url);
            }
        }
        return conn;
    }
}
