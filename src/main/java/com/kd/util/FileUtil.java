package com.kd.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;

public class FileUtil {
    private static final int BUFSIZE = 8192;
    private static final String EXTERNAL_STORAGE_DOCUMENTS = "com.android.externalstorage.documents";

    /**
     * Reports bytes written so far and the expected total; a total of 0 or less means unknown.
     */
    public interface ProgressNotifier {
        void onProgress(int current, int total);
    }

    public static Object readObjectDumpFile(File src) throws IOException, ClassNotFoundException {
        ObjectInputStream in = new ObjectInputStream(new FileInputStream(src));
        try {
            return in.readObject();
        } finally {
            in.close();
        }
    }

    public static void writeObjectDumpFile(Serializable obj, File dst, boolean overwrite) throws IOException {
        checkOverwrite(dst, overwrite);
        ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(dst));
        try {
            out.writeObject(obj);
        } finally {
            out.close();
        }
    }

    /**
     * The bytes of in are text in the platform default charset; they are written re-encoded in
     * encoding. With a uri the text goes to that content descriptor and dst is not used.
     * in is read to its end and left open. totalSize is passed to pn as the total.
     */
    public static void writeTextFile(InputStream in, File dst, boolean overwrite, String encoding, ProgressNotifier pn, int totalSize, Activity activity, Uri uri) throws IOException {
        byte[] encoded = new String(readAll(in)).getBytes(encoding);

        if (uri != null) {
            ParcelFileDescriptor pfd = activity.getContentResolver().openFileDescriptor(uri, "w");
            try {
                FileOutputStream out = new FileOutputStream(pfd.getFileDescriptor());
                try {
                    copy(new ByteArrayInputStream(encoded), out, pn, totalSize);
                } finally {
                    out.close();
                }
            } finally {
                pfd.close();
            }
        } else {
            writeFile(new ByteArrayInputStream(encoded), dst, overwrite, pn, totalSize);
        }
    }

    /**
     * Copies in to dst. in is read to its end and left open; totalSize is passed to pn as the
     * total. Throws CantOverwriteFileException when dst exists and overwrite is false.
     */
    public static void writeFile(InputStream in, File dst, boolean overwrite, ProgressNotifier pn, int totalSize) throws IOException {
        checkOverwrite(dst, overwrite);
        FileOutputStream out = new FileOutputStream(dst);
        try {
            copy(in, out, pn, totalSize);
        } finally {
            out.close();
        }
    }

    public static void copyFile(File src, File dst, boolean overwrite, ProgressNotifier pn) throws IOException {
        FileInputStream in = new FileInputStream(src);
        try {
            writeFile(in, dst, overwrite, pn, (int) src.length());
        } finally {
            in.close();
        }
    }

    /**
     * Deletes a file, or a directory with everything in it. Returns false when it is not gone.
     */
    public static boolean delete(File file) {
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    delete(child);
                }
            }
        }
        return file.delete();
    }

    /**
     * Deletes a directory with everything in it. Returns false when dir is not a directory or
     * could not be removed.
     */
    public static boolean deleteDirectory(File dir) {
        if (!dir.isDirectory())
            return false;
        return delete(dir);
    }

    public static boolean isHtmlFile(File file) {
        String name = file.getName().toLowerCase();
        return name.endsWith(".htm") || name.endsWith(".html");
    }

    /**
     * Removes the extension of the last path segment: "/a/b.c/d.zip" gives "/a/b.c/d", "x.htm"
     * gives "x". A path whose last segment has no '.' is returned as it is.
     */
    public static String getFilePathWithoutExtention(String path) {
        int dot = path.lastIndexOf('.');
        if (dot <= path.lastIndexOf(File.separatorChar))
            return path;
        return path.substring(0, dot);
    }

    /**
     * Reads the file as text in the platform default charset.
     */
    public static String readFileAsString(File file) throws IOException {
        FileInputStream in = new FileInputStream(file);
        try {
            return new String(readAll(in));
        } finally {
            in.close();
        }
    }

    /**
     * Returns the file system path of a file or content uri, or null when it has none.
     * External storage documents map to their path under the primary storage; other content uris
     * are asked for their data column.
     */
    public static String getUriPath(Context context, Uri uri) {
        if (uri == null)
            return null;

        String scheme = uri.getScheme();
        if (scheme == null || ContentResolver.SCHEME_FILE.equals(scheme))
            return uri.getPath();
        if (!ContentResolver.SCHEME_CONTENT.equals(scheme))
            return null;

        if (EXTERNAL_STORAGE_DOCUMENTS.equals(uri.getAuthority()) && DocumentsContract.isDocumentUri(context, uri)) {
            String[] split = DocumentsContract.getDocumentId(uri).split(":", 2);
            if (split.length == 2 && "primary".equalsIgnoreCase(split[0]))
                return Environment.getExternalStorageDirectory().getPath() + File.separator + split[1];
            return null;
        }

        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                if (index >= 0)
                    return cursor.getString(index);
            }
        } catch (IllegalArgumentException e) {
            // The provider has no data column.
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return null;
    }

    /**
     * Adds every file under dir, not the directories, as a path relative to dir joined with
     * File.separator and preceded by prefix.
     */
    public static void getWholeFileList(File dir, String prefix, ArrayList<String> fileList) {
        File[] children = dir.listFiles();
        if (children == null)
            return;
        for (File child : children) {
            if (child.isDirectory()) {
                getWholeFileList(child, prefix + child.getName() + File.separator, fileList);
            } else {
                fileList.add(prefix + child.getName());
            }
        }
    }

    private static void checkOverwrite(File dst, boolean overwrite) throws CantOverwriteFileException {
        if (!overwrite && dst.exists())
            throw new CantOverwriteFileException(dst.getPath());
    }

    private static void copy(InputStream in, OutputStream out, ProgressNotifier pn, int totalSize) throws IOException {
        byte[] buffer = new byte[BUFSIZE];
        int current = 0;
        int size;
        while ((size = in.read(buffer)) != -1) {
            out.write(buffer, 0, size);
            current += size;
            if (pn != null)
                pn.onProgress(current, totalSize);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(in, out, null, 0);
        return out.toByteArray();
    }
}
