package com.contentsauthoring;

/**
 * What an edit link added to a report stands for: its kind ("text", "image"; a kind containing
 * "number" edits the text as a number) and, for an image, its size in pixels. SharpURL writes it
 * into the link and reads it back when the link is clicked.
 */
public class reportaddedit {
    public String edittype = "text";
    public int image_width = 0;
    public int image_height = 0;
}
