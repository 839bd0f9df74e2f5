// Stand-in for the PermissionGen library's kr.co.namee.permissiongen.PermissionGen (not served by any
// registry): asks the system for the permissions still missing, and calls the activity's
// @PermissionSuccess or @PermissionFail method of the request code, found by its util.PermissionUtil.
package kr.co.namee.permissiongen;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.List;

import kr.co.namee.permissiongen.util.PermissionChecks;
import kr.co.namee.permissiongen.util.PermissionUtil;

public class PermissionGen {

    private final Object target;
    private int requestCode;
    private String[] permissions = new String[0];

    private PermissionGen(Object target) {
        this.target = target;
    }

    public static PermissionGen with(Activity activity) {
        return new PermissionGen(activity);
    }

    public static PermissionGen with(Fragment fragment) {
        return new PermissionGen(fragment);
    }

    public PermissionGen addRequestCode(int requestCode) {
        this.requestCode = requestCode;
        return this;
    }

    public PermissionGen permissions(String... permissions) {
        this.permissions = permissions;
        return this;
    }

    public void request() {
        Activity activity = PermissionUtil.getActivity(target);
        if (!PermissionUtil.isAboveM()) {
            callResult(target, requestCode, true);
            return;
        }
        List<String> denied = PermissionUtil.getDeniedPermissions(activity, permissions);
        if (denied.isEmpty()) {
            callResult(target, requestCode, true);
        } else if (target instanceof Fragment) {
            ((Fragment) target).requestPermissions(denied.toArray(new String[denied.size()]), requestCode);
        } else {
            activity.requestPermissions(denied.toArray(new String[denied.size()]), requestCode);
        }
    }

    public static void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions,
                                                  int[] grantResults) {
        callResult(activity, requestCode, grantResults.length > 0 && PermissionChecks.allGranted(grantResults));
    }

    public static void onRequestPermissionsResult(Fragment fragment, int requestCode, String[] permissions,
                                                  int[] grantResults) {
        callResult(fragment, requestCode, grantResults.length > 0 && PermissionChecks.allGranted(grantResults));
    }

    private static void callResult(Object target, int requestCode, boolean granted) {
        Method method = granted
                ? PermissionUtil.findMethodByEventCode(target.getClass(), PermissionSuccess.class, requestCode)
                : PermissionUtil.findMethodByCode(target.getClass(), PermissionFail.class, requestCode);
        if (method == null) {
            Log.w("PermissionGen", "no " + (granted ? "@PermissionSuccess" : "@PermissionFail")
                    + " method for request code " + requestCode + " in " + target.getClass().getName());
            return;
        }
        try {
            method.setAccessible(true);
            method.invoke(target);
        } catch (Exception e) {
            throw new RuntimeException("calling " + method + " failed", e);
        }
    }
}
