/*
 * Checks one runtime permission and, when it is missing, asks the system for it under the given
 * request code.
 */
package com.privavia.msafe.core;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.Collections;

public class PermissionHelper {

    /**
     * Request codes that let onRequestPermissionsResult tell which request is answering.
     */
    public static int requestCodeTagWrite = 1;
    public static int requestCodeTagRead  = 2;
    public static int requestCodeQrScan   = 3;

    /**
     * Requests permission given by the name param.
     * Returns true if the permission is already granted.
     */
    public static boolean requestPermission(Activity self, int requestCode, String name) {
        boolean hasPermission = true;
        // Below API 23 permissions are granted at install, so true is returned without a check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (self.checkSelfPermission(name) != PackageManager.PERMISSION_GRANTED) {
                // false means a request was started; its outcome arrives later in the activity's
                // callback.
                hasPermission = false;
                self.requestPermissions(Collections.singleton(name).toArray(new String[1]), requestCode);
            }
        }
        return hasPermission;
    }
}
