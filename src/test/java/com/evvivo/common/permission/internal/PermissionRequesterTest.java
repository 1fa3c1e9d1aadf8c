/*
 * Drives PermissionRequester against a Robolectric activity whose grants and rationale flags are
 * set per test, and records every callback as a string in answers. checkPermissions answers at
 * once when all permissions are granted, asks for a rationale first when one should be shown, and
 * otherwise sends a system request. onRequestPermissionsResult and positiveRationaleResult then
 * finish a pending request by its code, and that code gets no further answer.
 */
package com.evvivo.common.permission.internal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import com.evvivo.common.permission.PermissionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PermissionRequesterTest {
    private static final String CAMERA = Manifest.permission.CAMERA;
    private static final String AUDIO = Manifest.permission.RECORD_AUDIO;

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final PermissionRequester requester = new PermissionRequester();
    private final List<String> answers = new ArrayList<>();
    /**
     * Each callback appends one line with its method, code and permissions, so an extra or missing
     * call changes the compared list.
     */
    private final PermissionManager.PermissionManagerCallback callback = new PermissionManager.PermissionManagerCallback() {
        public void permissionsGranted(int requestCode) {
            answers.add("granted " + requestCode);
        }

        public void permissionsDenied(String[] permissions) {
            answers.add("denied " + Arrays.toString(permissions));
        }

        public void showPermissionRationale(int requestCode, String[] permissions) {
            answers.add("rationale " + requestCode + " " + Arrays.toString(permissions));
        }
    };

    @Test
    public void grantedPermissionsAnswerAtOnce() {
        shadowOf(activity).grantPermissions(CAMERA, AUDIO);
        requester.checkPermissions(activity, new String[] { CAMERA, AUDIO }, 3, callback);
        assertEquals(List.of("granted 3"), answers);
        // No system request was made, since nothing was missing.
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void aPermissionWithARationaleAsksTheCallerFirst() {
        // CAMERA is not granted and is flagged for a rationale, so the caller is asked first and
        // the system is not yet.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, true);
        requester.checkPermissions(activity, new String[] { CAMERA }, 4, callback);
        assertEquals(List.of("rationale 4 [" + CAMERA + "]"), answers);
        assertNull(shadowOf(activity).getLastRequestedPermission());

        // positiveRationaleResult takes no activity, so the requester uses the one from
        // checkPermissions to send the request for code 4.
        requester.positiveRationaleResult(4, new String[] { CAMERA });
        assertArrayEquals(new String[] { CAMERA }, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        requester.onRequestPermissionsResult(4, new String[] { CAMERA }, new int[] { PackageManager.PERMISSION_GRANTED });
        assertEquals("granted 4", answers.get(1));
        // Code 4 was already answered, so a repeated rationale result adds no callback.
        requester.positiveRationaleResult(4, new String[] { CAMERA });
        assertEquals(2, answers.size());
    }

    @Test
    public void otherwiseTheSystemIsAskedAndItsResultMapped() {
        shadowOf(activity).grantPermissions(CAMERA);
        final String[] permissions = { CAMERA, AUDIO };
        requester.checkPermissions(activity, permissions, 5, callback);
        final ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(5, request.requestCode);
        // Every requested permission goes to the system, including CAMERA, which was already
        // granted.
        assertArrayEquals(permissions, request.requestedPermissions);
        assertEquals(List.of(), answers);

        requester.onRequestPermissionsResult(5, permissions, new int[] { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED });
        // Only permissions whose result is denied are reported: AUDIO out of [CAMERA, AUDIO].
        assertEquals(List.of("denied [" + AUDIO + "]"), answers);
        requester.onRequestPermissionsResult(5, permissions, new int[] { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED });
        assertEquals("an answered request is not answered again", 1, answers.size());
    }

    @Test
    public void aCancelledRequestIsDenied() {
        requester.checkPermissions(activity, new String[] { CAMERA }, 6, callback);
        // Empty result arrays, as Android sends for a cancelled request, count as a denial of the
        // permissions passed in; with no permissions either, the denied list is empty.
        requester.onRequestPermissionsResult(6, new String[] { CAMERA }, new int[0]);
        requester.checkPermissions(activity, new String[] { CAMERA }, 7, callback);
        requester.onRequestPermissionsResult(7, new String[0], new int[0]);
        assertEquals(List.of("denied [" + CAMERA + "]", "denied []"), answers);
    }

    @Test
    public void aRequestStaysPendingWhateverItsCode() {
        requester.checkPermissions(activity, new String[] { CAMERA }, 1000, callback);
        // A forced collection between request and result checks that the pending callback stays
        // reachable while waiting; code 1000 must match like any other.
        System.gc();
        requester.onRequestPermissionsResult(1000, new String[] { CAMERA }, new int[] { PackageManager.PERMISSION_GRANTED });
        assertEquals(List.of("granted 1000"), answers);
    }
}
