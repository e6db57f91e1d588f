/*
 * Stand-in for the file dialog library the app was written against, which no registry serves: a
 * small replacement written from the app's callers (ReportViewFragment, ContentViewPage), not taken
 * from any published source. It opens the system's document picker instead of a file list of its
 * own.
 */
package com.lamerman;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.webkit.MimeTypeMap;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Each helper starts the system document picker with startActivityForResult under the caller's
 * request code. The chosen document comes back to the activity's onActivityResult as
 * data.getData(), a content URI that can be read or written through the content resolver; a
 * cancelled picker returns no data.
 */
public class FileDialog {
    public static final String PATH_SDCARD = Environment.getExternalStorageDirectory().getPath();
    private static final String EXTERNAL_STORAGE_DOCUMENTS = "com.android.externalstorage.documents";

    /**
     * Picks an existing document of any type.
     */
    public static void openFileDialogIntent(Activity activity, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Asks where to create a new document. extension (".zip", ".jpg", ".html") sets the MIME type
     * and ends the suggested name, which is the current date and time.
     */
    public static void saveFileDialogIntent(Activity activity, int requestCode, String extension) {
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(getMimeType(extension));
        String name = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        intent.putExtra(Intent.EXTRA_TITLE, name + extension);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Picks an existing document, starting in startPath when it lies on the shared storage (the
     * picker takes a start folder from API 26 on). The callers pass 7 as option; what it chose in the
     * original dialog is not known here and the system picker offers nothing like it, so it is not
     * used.
     */
    public static void sendFileDialogIntent(Activity activity, String startPath, int option, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        if (startPath != null && startPath.startsWith(PATH_SDCARD)) {
            String relative = startPath.substring(PATH_SDCARD.length());
            if (relative.startsWith("/")) {
                relative = relative.substring(1);
            }
            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI,
                    DocumentsContract.buildDocumentUri(EXTERNAL_STORAGE_DOCUMENTS, "primary:" + relative));
        }
        activity.startActivityForResult(intent, requestCode);
    }

    private static String getMimeType(String extension) {
        String ext = extension.startsWith(".") ? extension.substring(1) : extension;
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase(Locale.US));
        return mime != null ? mime : "application/octet-stream";
    }
}
