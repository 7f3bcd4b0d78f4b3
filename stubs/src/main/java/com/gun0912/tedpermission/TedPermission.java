// Stands in for TedPermission 2.x's entry class (TedPermission.with(Context)...check()), which the served
// tedpermission 3.3.0 core no longer has; it builds on 3.3.0's own PermissionBuilder and TedPermissionActivity.
package com.gun0912.tedpermission;

import android.content.Context;

import com.gun0912.tedpermission.provider.TedPermissionProvider;

public class TedPermission extends PermissionBuilder<TedPermission> {

    public static TedPermission with(Context context) {
        // 3.x takes its Context from TedPermissionProvider, which this build's manifest does not run
        if (context != null) TedPermissionProvider.context = context.getApplicationContext();
        return new TedPermission();
    }

    public void check() {
        checkPermissions();
    }
}
