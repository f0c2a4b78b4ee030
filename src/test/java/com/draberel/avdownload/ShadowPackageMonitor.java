package com.draberel.avdownload;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.UserHandle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Fills a gap of the host: on SDK 35 the framework's PackageMonitor registers through a package
 * manager call that Robolectric does not implement, which the action bar's ShareActionProvider
 * reaches. Registering is a no-op here.
 */
@Implements(className = "com.android.internal.content.PackageMonitor", isInAndroidSdk = false)
public class ShadowPackageMonitor {

    @Implementation
    protected void register(Context context, Looper thread, UserHandle user, boolean externalStorage) {
    }

    @Implementation
    protected void register(Context context, UserHandle user, Handler handler) {
    }

    @Implementation
    protected void unregister() {
    }
}
