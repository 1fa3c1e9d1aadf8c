/*
 * Checks a batch of runtime permissions, tracks each request by its request code and reports the
 * outcome to the caller's callback. checkPermissions stores a PendingRequest and reports success
 * at once when nothing is missing. Otherwise, on API 23 and above, permissions that need a
 * rationale go to showPermissionRationale, and positiveRationaleResult later requests them. The
 * rest are requested from the platform, or emulated below API 23. onRequestPermissionsResult
 * matches the code, reports granted or the denied list, and drops the entry.
 */
package com.evvivo.common.permission.internal;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import com.evvivo.common.permission.PermissionManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public final class PermissionRequester implements PermissionManager {

    /**
     * Keyed by request code. Reusing a code replaces the earlier entry, and an entry stays until a
     * result arrives for its code.
     */
    private Map<Integer, PendingRequest> pendingRequests = new HashMap<>();

    @Override
    public void checkPermissions(@NonNull final Activity activity, @NonNull final String[] permissions, final int requestCode, @NonNull final PermissionManagerCallback permissionManagerCallback) {
        pendingRequests.put( requestCode, new PendingRequest( activity, permissionManagerCallback ) );
        final Set<String> ungrantedPermissions = new HashSet<>();
        for ( final String permission : permissions ) {
            // Checks each permission against this process's own pid and uid.
            if ( activity.checkPermission( permission, android.os.Process.myPid(), android.os.Process.myUid() ) != PackageManager.PERMISSION_GRANTED ) {
                ungrantedPermissions.add( permission );
            }
        }

        if ( ungrantedPermissions.isEmpty() ) {
            // all good
            permissionManagerCallback.permissionsGranted( requestCode );
        }
        else {
            final Set<String> explanations = new HashSet<>();
            final Set<String> permissionsToRequest = new HashSet<>();
            for ( final String permission : ungrantedPermissions ) {
                // Rationales exist only from API 23, so below that every missing permission goes
                // to the request path.
                if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && activity.shouldShowRequestPermissionRationale( permission ) ) {
                    explanations.add( permission );
                }
                else {
                    permissionsToRequest.add( permission );
                }
            }

            if ( !explanations.isEmpty() ) {
                permissionManagerCallback.showPermissionRationale( requestCode, explanations.toArray( new String[explanations.size()] ) );
            }

            if ( !permissionsToRequest.isEmpty() ) {
                if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
                    // Requests the full original array, not only permissionsToRequest, so granted
                    // and rationale permissions are included too.
                    activity.requestPermissions( permissions, requestCode );
                }
                else {
                    // Below API 23 there is no runtime prompt, so install-time grant states are
                    // read from PackageManager. They are fed into the normal result handler,
                    // posted to the main looper so the callback arrives asynchronously.
                    new Handler( Looper.getMainLooper() ).post( new Runnable() {
                        @Override
                        public void run() {
                            final int[] permissionResultsEmulated = new int[permissions.length];

                            final PackageManager pm = activity.getPackageManager();
                            final String packageName = activity.getPackageName();

                            for ( int i = 0; i < permissions.length; ++i ) {
                                permissionResultsEmulated[i] = pm.checkPermission( permissions[i], packageName );
                            }

                            onRequestPermissionsResult( requestCode, permissions, permissionResultsEmulated );
                        }
                    } );
                }
            }
        }
    }

    @Override
    public void positiveRationaleResult( int requestCode, @NonNull String[] permissions ) {
        final PendingRequest pendingRequest = pendingRequests.get( requestCode );
        if ( null != pendingRequest && permissions.length > 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
            pendingRequest.activity.requestPermissions( permissions, requestCode );
        }
    }

    @Override
    public void onRequestPermissionsResult( int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults ) {
        final Iterator<Map.Entry<Integer, PendingRequest>> iterator = pendingRequests.entrySet().iterator();
        while ( iterator.hasNext() ) {
            final Map.Entry<Integer, PendingRequest> entry = iterator.next();
            // Keys are unique, so at most one entry matches and is removed through the iterator.
            if ( requestCode == entry.getKey() ) {

                final Set<String> permissionsDenied = new HashSet<>();
                for ( int i = 0; i < permissions.length; ++i ) {
                    // grantResults might be empty for cancelled permission requests, which deny them
                    if ( grantResults.length == 0 || grantResults[i] != PackageManager.PERMISSION_GRANTED ) {
                        permissionsDenied.add( permissions[i] );
                    }
                }

                // Empty grantResults never counts as success. For example, a cancelled request
                // with no permissions reports permissionsDenied with an empty array.
                if ( permissionsDenied.isEmpty() && grantResults.length > 0 ) {
                    entry.getValue().callback.permissionsGranted( requestCode );
                }
                else {
                    entry.getValue().callback.permissionsDenied( permissionsDenied.toArray( new String[permissionsDenied.size()]) );
                }

                iterator.remove();
            }
        }
    }

    /**
     * Non-static inner class holding the activity used for later requests and the callback that
     * receives the outcome.
     */
    class PendingRequest {
        private Activity activity;
        private PermissionManagerCallback callback;

        PendingRequest(final Activity activity, final PermissionManagerCallback callback) {
            super();
            this.activity = activity;
            this.callback = callback;
        }
    }
}
