package com.alnoto.nemo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric host setting: on SDK 35 ActivityThread asks the SDK sandbox about every activity it
 * launches itself (LocalActivityManager's child screens of MainActivity), which Robolectric's
 * package manager can't answer; the app uses no SDK sandbox, so the check is turned off.
 */
@Implements(className = "com.android.sdksandbox.flags.Flags", isInAndroidSdk = false)
public class ShadowSdkSandboxFlags {

    @Implementation
    protected static boolean sandboxActivitySdkBasedContext() {
        return false;
    }
}
