package com.zenvetec.jetscanlite;

import android.content.Context;
import android.os.Handler;
import android.os.UserHandle;

import com.android.internal.content.PackageMonitor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric's package manager does not take package-monitor callbacks, which the framework's
 * ActivityChooserModel (behind every share widget) registers; on this host there are no package
 * changes to hear of, so registering does nothing. Named in robolectric.properties.
 */
@Implements(value = PackageMonitor.class, isInAndroidSdk = false)
public class ShadowPackageMonitor {
    @Implementation
    protected void register(Context context, UserHandle user, Handler handler) {
    }
}
