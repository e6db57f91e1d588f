/*
 * Decodes the image behind a content uri and turns it upright by its EXIF orientation tag. The uri
 * is opened twice, once to decode the pixels and once to read the EXIF data, so each read starts
 * at the stream's beginning. Any read failure before decoding gives null; an EXIF failure only
 * skips the rotation.
 */
package com.kd.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

public class BitmapHelper {

    /**
     * Decodes the image at uri and turns it upright as its EXIF orientation says (90, 180 or 270
     * degrees). Returns null when the image cannot be read.
     */
    public static Bitmap getBitmapFixedOrientation(Activity activity, Uri uri) {
        ContentResolver resolver = activity.getContentResolver();
        Bitmap bitmap;
        try {
            InputStream in = resolver.openInputStream(uri);
            if (in == null)
                return null;
            try {
                bitmap = BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return null;
        }
        if (bitmap == null)
            return null;

        int orientation = ExifInterface.ORIENTATION_NORMAL;
        try {
            // A fresh stream is needed because the first one was read through and closed by the
            // decode.
            InputStream in = resolver.openInputStream(uri);
            if (in != null) {
                try {
                    orientation = new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                } finally {
                    in.close();
                }
            }
        } catch (IOException e) {
            // No readable EXIF data: the image is taken as upright.
        }

        int degrees;
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                degrees = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                degrees = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                degrees = 270;
                break;
            // Normal, undefined and the mirrored orientation values all leave the bitmap as
            // decoded.
            default:
                return bitmap;
        }

        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // For 90 or 270 degrees width and height swap: a 4000x3000 image becomes 3000x4000.
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        // The source is recycled only when a new bitmap was made, so the returned one stays
        // usable.
        if (rotated != bitmap)
            bitmap.recycle();
        return rotated;
    }
}
