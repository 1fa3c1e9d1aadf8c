/*
 * Checks CameraSettingsHolder against a camera built by DeviceCameraTest.addCamera. Zoom snaps to
 * the nearest listed ratio and is ignored once zoom is off. Each CameraFocusMode maps to one
 * legacy focus mode, limited by the modes the camera lists.
 */
package com.evvivo.common.camera.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;

import com.evvivo.common.camera.CameraSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CameraSettingsHolderTest {
    /**
     * JUnit makes a new test instance per test, so each test gets its own holder built for BACK.
     */
    private final CameraSettingsHolder holder = new CameraSettingsHolder(CameraSettings.CameraPosition.BACK);

    @Test
    public void zoomTakesTheClosestRatioOnlyWhereSupported() {
        DeviceCameraTest.addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, "60");
        final Camera camera = Camera.open(0);
        // Listed ratios are 1, 1.5, 2 and 3. 1.8 is 0.2 from 2 and 0.3 from 1.5, so 2; 2.6 is 0.4
        // from 3, so 3; 1.2 is 0.2 from 1, so 1. The maximum is the largest, 3.
        holder.setZoom(camera, 1.8f);
        assertEquals(2f, holder.getZoom(camera), 0f);
        holder.setZoom(camera, 2.6f);
        assertEquals(3f, holder.getZoom(camera), 0f);
        holder.setZoom(camera, 1.2f);
        assertEquals(1f, holder.getZoom(camera), 0f);
        assertEquals(3f, holder.getMaxZoom(camera), 0f);

        // The Parameters are edited without setParameters, and the assertions expect the holder to
        // see the edits. With zoom off, neither set shows in getZoom, which reports 1. With no
        // ratios listed, the maximum is 1.
        camera.getParameters().set("zoom-supported", "false");
        holder.setZoom(camera, 2f);
        holder.setZoomIndex(camera, 2);
        assertFalse(holder.isZoomSupported(camera));
        assertEquals(1f, holder.getZoom(camera), 0f);
        camera.getParameters().remove("zoom-ratios");
        assertEquals(1f, holder.getMaxZoom(camera), 0f);
    }

    @Test
    public void focusModesMapToTheCameraModes() {
        DeviceCameraTest.addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, "60");
        final Camera camera = Camera.open(0);
        // ONCE selects auto mode and also asks the camera to autofocus. CONTINUOUS then maps to
        // continuous-video and leaves no autofocus request recorded.
        holder.setFocusMode(camera, CameraSettings.CameraFocusMode.ONCE);
        assertEquals(Camera.Parameters.FOCUS_MODE_AUTO, camera.getParameters().getFocusMode());
        assertTrue(shadowOf(camera).hasRequestedAutoFocus());
        assertEquals(CameraSettings.CameraFocusMode.ONCE, holder.getFocusMode(camera));
        holder.setFocusMode(camera, CameraSettings.CameraFocusMode.CONTINUOUS);
        assertEquals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO, camera.getParameters().getFocusMode());
        assertFalse(shadowOf(camera).hasRequestedAutoFocus());
        assertEquals(CameraSettings.CameraFocusMode.CONTINUOUS, holder.getFocusMode(camera));
        holder.setFocusMode(camera, CameraSettings.CameraFocusMode.OFF);
        assertEquals(Camera.Parameters.FOCUS_MODE_FIXED, camera.getParameters().getFocusMode());
        assertEquals(CameraSettings.CameraFocusMode.OFF, holder.getFocusMode(camera));

        // With only fixed listed, asking for CONTINUOUS leaves the mode at OFF, and exactly one
        // supported mode is reported.
        camera.getParameters().set("focus-mode-values", "fixed");
        holder.setFocusMode(camera, CameraSettings.CameraFocusMode.CONTINUOUS);
        assertEquals(CameraSettings.CameraFocusMode.OFF, holder.getFocusMode(camera));
        assertEquals(1, holder.getSupportedFocusModes(camera).length);
    }
}
