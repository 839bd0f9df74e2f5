/*
 * Checks a batch of permission grant results, reporting true only when each one is
 * PERMISSION_GRANTED.
 */
package kr.co.namee.permissiongen.util;

import android.content.pm.PackageManager;

public class PermissionChecks {

    /**
     * A zero-length argument list has nothing to reject and returns true.
     */
    public static boolean allGranted(int... grantResults) {
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
