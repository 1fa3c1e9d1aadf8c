/*
 * Declares a permission check for an activity and the two calls that feed its outcome back:
 * positiveRationaleResult and onRequestPermissionsResult. The callback reports a grant by request
 * code, a denial by permission names, or a rationale to show.
 */
package com.evvivo.common.permission;

import android.app.Activity;
import android.support.annotation.NonNull;

public interface PermissionManager {

    void checkPermissions(@NonNull final Activity activity, @NonNull final String[] permissions, final int requestCode, @NonNull final PermissionManagerCallback permissionManagerCallback);

    void positiveRationaleResult(int requestCode, @NonNull String[] permissions);

    void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults);

    interface PermissionManagerCallback {
        void permissionsGranted(int requestCode);

        void permissionsDenied(@NonNull String[] permissions);

        void showPermissionRationale(int requestCode, @NonNull String[] permissions);
    }
}
