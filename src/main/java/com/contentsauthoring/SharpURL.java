package com.contentsauthoring;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Edit links of a report. makeSharpURL writes a link such as "sharpedit_202411131205304?text,0,0":
 * the link header (LINK_HEADER_PREFIX and a unique time stamp), then the edit kind, image width and
 * height. The link is written without quotes, so it holds no space, quote or '>'. The WebView hands
 * a clicked relative link over as an absolute file URL; parseString finds the header inside it, and
 * the report finds the link in its page text by that header, which also prefixes the file names of
 * replaced images, so it holds no '/'.
 */
public class SharpURL {
    public static final String LINK_HEADER_PREFIX = "sharpedit_";

    private static long sLastStamp = 0;

    /**
     * Header of the link, unique in the report; starts with LINK_HEADER_PREFIX.
     */
    public String mLinkHeader;
    /**
     * What the link edits; null when the link carries no readable edit part.
     */
    public reportaddedit mReportAddEdit;

    /**
     * Returns null when url is not an edit link.
     */
    public static SharpURL parseString(String url) {
        if (url == null) {
            return null;
        }
        int start = url.indexOf(LINK_HEADER_PREFIX);
        if (start < 0) {
            return null;
        }
        SharpURL sharpURL = new SharpURL();
        int query = url.indexOf('?', start);
        if (query < 0) {
            sharpURL.mLinkHeader = url.substring(start);
            return sharpURL;
        }
        sharpURL.mLinkHeader = url.substring(start, query);
        String[] values = url.substring(query + 1).split(",");
        if (values.length == 3) {
            try {
                reportaddedit reportAddEdit = new reportaddedit();
                reportAddEdit.edittype = values[0];
                reportAddEdit.image_width = Integer.parseInt(values[1]);
                reportAddEdit.image_height = Integer.parseInt(values[2]);
                sharpURL.mReportAddEdit = reportAddEdit;
            } catch (NumberFormatException e) {
                // The header alone is kept; the click is then ignored.
            }
        }
        return sharpURL;
    }

    /**
     * A new edit link with a header of its own.
     */
    public static String makeSharpURL(reportaddedit reportAddEdit) {
        return LINK_HEADER_PREFIX + getTimeStrNow() + "?" + reportAddEdit.edittype + ","
                + reportAddEdit.image_width + "," + reportAddEdit.image_height;
    }

    /**
     * 15 digits, "yyyyMMddHHmmss" and tenths of a second. Each call returns a larger value than the
     * one before, so two items added in the same tenth still get different stamps.
     */
    public static synchronized String getTimeStrNow() {
        Calendar now = Calendar.getInstance();
        String seconds = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(now.getTime());
        long stamp = Long.parseLong(seconds) * 10 + now.get(Calendar.MILLISECOND) / 100;
        if (stamp <= sLastStamp) {
            stamp = sLastStamp + 1;
        }
        sLastStamp = stamp;
        return String.valueOf(stamp);
    }
}
