/*
 * Helpers for runtime permissions: an API level test, a filter listing permissions not yet
 * granted, and resolving an Activity from an Activity or support Fragment. Reflective lookups find
 * methods annotated with PermissionSuccess or PermissionFail whose requestCode matches. They scan
 * only getDeclaredMethods of the given class, so inherited methods are not found, and they return
 * the first match in that array's order or null.
 */
package kr.co.namee.permissiongen.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.Fragment;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import kr.co.namee.permissiongen.PermissionFail;
import kr.co.namee.permissiongen.PermissionSuccess;

public final class PermissionUtil {


    /**
     * The private constructor keeps this static-only class from being instantiated.
     */
    private PermissionUtil() {
    }

    public static boolean isAboveM() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * Context.checkSelfPermission exists from API 23, so callers check isAboveM first; the result
     * keeps the input order and any duplicates.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static List<String> getDeniedPermissions(Activity context, String... permissions) {
        List<String> deniedPermissions = new ArrayList<>();
        for (String permission : permissions) {
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                deniedPermissions.add(permission);
            }
        }
        return deniedPermissions;
    }

    /**
     * Returns every declared method carrying the annotation, in reflection order, or an empty list
     * when none do.
     */
    public static List<Method> getAnnotatedMethods(Class clazz, Class<? extends Annotation> annotationClass) {
        List<Method> methods = new ArrayList<>();
        Method[] foundMethods = clazz.getDeclaredMethods();
        for (Method method : foundMethods) {
            if (!method.isAnnotationPresent(annotationClass)) continue;
            methods.add(method);
        }
        return methods;
    }

    /**
     * Filters by the given annotation but always compares against the PermissionFail requestCode,
     * so PermissionFail must be present on each method that passes the filter.
     */
    public static <A extends Annotation> Method findMethodByCode(Class clazz, Class<A> annotation, int requestCode) {
        Method[] foundMethods = clazz.getDeclaredMethods();
        for (Method method : foundMethods) {

            if (!method.isAnnotationPresent(annotation)) continue;
            PermissionFail abstractCheckable = method.getAnnotation(PermissionFail.class);
            if (requestCode == abstractCheckable.requestCode()) {
                return method;
            }
        }
        return null;
    }

    /**
     * Picks which annotation to read; any type other than PermissionFail or PermissionSuccess
     * yields false, so findRequestMethod then returns null.
     */
    public static boolean matchesRequestCode(Method method, Class annotation, int requestCode) {

        if (annotation.equals(PermissionFail.class)) {
            PermissionFail checkable = method.getAnnotation(PermissionFail.class);
            return requestCode == checkable.requestCode();

        } else if (annotation.equals(PermissionSuccess.class)) {
            PermissionSuccess checkable = method.getAnnotation(PermissionSuccess.class);
            return requestCode == checkable.requestCode();
        }
        return false;
    }

    public static <A extends Annotation> Method findRequestMethod(Class clazz, Class<A> annotation, int requestCode) {

        Method[] foundMethods = clazz.getDeclaredMethods();
        for (Method method : foundMethods) {

            if (!method.isAnnotationPresent(annotation)) continue;

            if (matchesRequestCode(method, annotation, requestCode)) {
                return method;
            }
        }
        return null;
    }

    /**
     * Counterpart of findMethodByCode that compares against the PermissionSuccess requestCode.
     */
    public static <A extends Annotation> Method findMethodByEventCode(Class clazz, Class<A> annotation, int requestCode) {
        Method[] foundMethods = clazz.getDeclaredMethods();
        for (Method method : foundMethods) {

            if (!method.isAnnotationPresent(annotation)) continue;

            PermissionSuccess permissionGen = method.getAnnotation(PermissionSuccess.class);
            if (requestCode == permissionGen.requestCode()) {
                return method;
            }
        }
        return null;
    }

    /**
     * Returns null for other source types, and also for a support Fragment that is not attached to
     * an activity.
     */
    public static Activity getActivity(Object source) {
        if (source instanceof Fragment) {
            return ((Fragment) source).getActivity();
        } else if (source instanceof Activity) {
            return (Activity) source;
        }
        return null;
    }


}
