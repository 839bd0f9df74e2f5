// Stand-in for the PermissionGen library's kr.co.namee.permissiongen.PermissionFail annotation (not served by
// any registry): marks the method PermissionGen calls when the permissions of a request code are
// refused.
package kr.co.namee.permissiongen;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface PermissionFail {
    int requestCode();
}
