/*
 * Maps app-level permission kinds to Android permission strings and runs runtime permission
 * requests from an Activity. checkPermissionAndRequest asks only for the types not yet granted,
 * and it removes the granted ones from the caller's set. showRequestRationale shows an explanatory
 * dialog before a single request when the platform says one is warranted. RequestPermissionDialog
 * sends the user to the app's settings page. The outcome of each request arrives through the
 * Activity's onRequestPermissionsResult, keyed by one of the PERMISSION_CODE constants.
 */
package com.kd.util;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.main.kdtesla.R;
import com.ixvivik.kd.MainActivity;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

public class PermissionUtil {
    /**
     * Request codes handed to requestPermissions and returned in onRequestPermissionsResult, so
     * the activity can tell which flow asked: start-up, project save or open, CSV export,
     * Bluetooth search, or report save, open or share. The nine values from 0x1300 to 0x1308 are
     * all distinct.
     */
    public static final int PERMISSION_CODE_APP_INIT = 0x1300;
    public static final int PERMISSION_CODE_PROJECT_SAVE = 0x1301;
    public static final int PERMISSION_CODE_PROJECT_OPEN = 0x1302;
    public static final int PERMISSION_CODE_PROJECT_SAVE_CSV = 0x1303;
    public static final int PERMISSION_CODE_BLUETOOTH_SEARCH = 0x1304;
    public static final int PERMISSION_CODE_REPORT_SAVE = 0x1305;
    public static final int PERMISSION_CODE_REPORT_OPEN = 0x1306;
    public static final int PERMISSION_CODE_REPORT_SHARE = 0x1307;
    public static final int PERMISSION_CODE_PROJECT_SAVE_CSV_ZIP = 0x1308;

    /**
     * App-level permission kinds; getPermissionString turns each one into the manifest permission
     * string that the platform checks.
     */
    public enum PERMISSION_TYPE {
        PERMISSION_REQUEST_READ_MEDIA_AUDIO,
        PERMISSION_REQUEST_READ_MEDIA_IMAGES,
        PERMISSION_REQUEST_READ_MEDIA_VIDEO,
        PERMISSION_REQUEST_ACCESS_COARSE_LOCATION,
        PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE,
        PERMISSION_REQUEST_READ_EXTERNAL_STORAGE,
        PERMISSION_REQUEST_BLUETOOTH,
        PERMISSION_REQUEST_BLUETOOTH_CONNECT,
        PERMISSION_REQUEST_BLUETOOTH_SCAN,
        PERMISSION_REQUEST_ACCESS_FINE_LOCATION;

        /**
         * Returns the platform permission for this constant. Each of the ten constants has a case,
         * so the null default is not reached for them. The two storage entries depend on the
         * running SDK level.
         */
        public String getPermissionString() {
            String ret = null;
            switch (this) {
                case PERMISSION_REQUEST_READ_MEDIA_AUDIO:
                    ret = Manifest.permission.READ_MEDIA_AUDIO;
                    break;
                case PERMISSION_REQUEST_READ_MEDIA_IMAGES:
                    ret = Manifest.permission.READ_MEDIA_IMAGES;
                    break;
                case PERMISSION_REQUEST_READ_MEDIA_VIDEO:
                    ret = Manifest.permission.READ_MEDIA_VIDEO;
                    break;
                case PERMISSION_REQUEST_ACCESS_COARSE_LOCATION:
                    ret = Manifest.permission.ACCESS_COARSE_LOCATION;
                    break;
                case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE:
                    // Android 13 이상에서는 미디어 이미지 권한으로 대체
                    if(Build.VERSION.SDK_INT<Build.VERSION_CODES.TIRAMISU) ret = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                    else ret = Manifest.permission.READ_MEDIA_IMAGES;
                    break;
                // Same rule as the write case: below API 33 (TIRAMISU) it is
                // READ_EXTERNAL_STORAGE, and from API 33 on it is READ_MEDIA_IMAGES, so on newer
                // devices read and write storage resolve to the same string.
                case PERMISSION_REQUEST_READ_EXTERNAL_STORAGE:
                    if(Build.VERSION.SDK_INT<Build.VERSION_CODES.TIRAMISU) ret = Manifest.permission.READ_EXTERNAL_STORAGE;
                    else ret = Manifest.permission.READ_MEDIA_IMAGES;
                    break;
                case PERMISSION_REQUEST_ACCESS_FINE_LOCATION:
                    ret = Manifest.permission.ACCESS_FINE_LOCATION;
                    break;
                case PERMISSION_REQUEST_BLUETOOTH:
                    ret = Manifest.permission.BLUETOOTH;
                    break;
                case PERMISSION_REQUEST_BLUETOOTH_CONNECT:
                    ret = Manifest.permission.BLUETOOTH_CONNECT;
                    break;
                case PERMISSION_REQUEST_BLUETOOTH_SCAN:
                    ret = Manifest.permission.BLUETOOTH_SCAN;
                    break;

            }

            return ret;
        }
    }

    /**
     * Shows a dialog whose positive button opens this app's details page in system settings, so
     * the user can grant permissions there that can no longer be requested in-app. The negative
     * button only dismisses the dialog.
     */
    public static void RequestPermissionDialog(Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getString(R.string.alert_permission_settings));
        builder.setMessage(activity.getString(R.string.alert_permission_negative));
        builder.setPositiveButton(activity.getString(R.string.alert_permission_setting_up), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                try {
                    // The package: URI selects this app's details page. If no activity handles
                    // that action, the catch falls back to the general list of applications.
                    Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                            .setData(Uri.parse("package:" + activity.getPackageName()));
                    activity.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();

                    activity.startActivity(new Intent(android.provider.Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS));
                }
            }
        });
        builder.setNegativeButton(activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.create().show();
    }


    /**
     * Returns true only when every type in permissions is already granted. Otherwise it makes one
     * requestPermissions call for the missing types and returns false, and the outcome arrives
     * later in onRequestPermissionsResult with requestCode. The caller's set is changed: granted
     * types are removed, so afterwards it holds only the missing types, and it must be mutable.
     */
    public static boolean checkPermissionAndRequest(Activity activity, Set<PERMISSION_TYPE> permissions, int requestCode) {

        List<String> requestPermissions = new ArrayList<>();

        for (PERMISSION_TYPE permission_type : permissions) {
            String permission = permission_type.getPermissionString();

            // Ungranted permissions go into the request list, and granted ones are dropped from
            // the set, so the size check below counts only the missing ones.
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                Log.d("kbm", "checkPermissionAndRequest  granted: " + permission);
                requestPermissions.add(permission);
            } else {
                permissions.remove(permission_type);
                Log.d("kbm", "checkPermissionAndRequest not granted: " + permission);
            }
        }


        // Example: with five types of which two are granted, three remain, so one request for
        // three strings is made and false is returned. With all five granted the set is empty,
        // nothing is requested and true is returned.
        if (permissions.size() > 0) {
            activity.requestPermissions(requestPermissions.toArray(new String[0]), requestCode);
            return false;
        }

        return true;
    }

    /**
     * Requests a single permission. When the platform reports that a rationale should be shown, it
     * first shows a non-cancelable dialog with the given title and message resources; Allow then
     * makes the request and Deny does nothing. When no rationale is needed, the request is made
     * right away.
     */
    public static void showRequestRationale(Activity activity, PERMISSION_TYPE permission, int requestCode, int title, int msg) {

        if (activity.shouldShowRequestPermissionRationale(permission.getPermissionString())) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(title);
            builder.setMessage(msg);
            builder.setPositiveButton(R.string.allow, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    activity.requestPermissions(new String[]{permission.getPermissionString()}, requestCode);

                }
            });
            builder.setNegativeButton(R.string.deny, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            builder.setCancelable(false);
            builder.create().show();
        } else {
            activity.requestPermissions(new String[]{permission.getPermissionString()}, requestCode);
        }
    }


    /**
     * Start-up request for Bluetooth connect, both location levels and storage access, tagged with
     * PERMISSION_CODE_APP_INIT. The boolean result is dropped, so any follow-up happens in the
     * activity's result callback. On API 33 and later both storage types map to READ_MEDIA_IMAGES,
     * so that string can appear twice in the request.
     */
    public static void checkPermissions(MainActivity activity) {

        Set<PERMISSION_TYPE> permissions = EnumSet.of(
                PERMISSION_TYPE.PERMISSION_REQUEST_BLUETOOTH_CONNECT,
                PERMISSION_TYPE.PERMISSION_REQUEST_ACCESS_COARSE_LOCATION,
                PERMISSION_TYPE.PERMISSION_REQUEST_READ_EXTERNAL_STORAGE,
                PERMISSION_TYPE.PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE,
                PERMISSION_TYPE.PERMISSION_REQUEST_ACCESS_FINE_LOCATION);
        PermissionUtil.checkPermissionAndRequest(activity, permissions, PermissionUtil.PERMISSION_CODE_APP_INIT);
    }
}
