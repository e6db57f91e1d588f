package com.ixvivik.kd;

/**
 * One block of HTML inserted into a report between editbysharp start and end comments, as found by
 * ReportViewFragment.edit_htmltag.
 */
public class HtmltagInfo {
    /**
     * The whole block, start comment through end comment.
     */
    public String tagstringwithprefix;
    /**
     * Position of the start comment in the page text.
     */
    public int startpos;
    /**
     * Position of the last character of the end comment.
     */
    public int endpos;

    private String htmltagstr = "";

    /**
     * The HTML between the two comments.
     */
    public void setHtmltagstr(String htmltagstr) {
        this.htmltagstr = htmltagstr;
    }

    public String getHtmltagstr() {
        return htmltagstr;
    }
}
