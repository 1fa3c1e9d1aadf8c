/*
 * Drives DeviceCamera through an engine's full use on two Robolectric cameras. It checks what
 * reaches the engine through the EngineCamera object and the CameraStateListener calls collected
 * in states. The checks cover pointer and texture, frames, field of view, mirroring, zoom,
 * recovery after a camera error, a switch to the front camera, stop and destroy.
 */
package com.evvivo.common.camera.internal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;

import com.evvivo.common.camera.CameraSettings;
import com.evvivo.common.engine.EngineCamera;
import com.evvivo.common.engine.NativeEngine;
import com.evvivo.common.startup.StartupConfiguration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeviceCameraTest {

    /** Adds a device camera whose parameters carry view angles, zoom ratios, torch and focus modes. */
    static Camera.Parameters addCamera(int id, int facing, String horizontalAngle) {
        final Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = facing == Camera.CameraInfo.CAMERA_FACING_BACK ? 90 : 270;
        ShadowCamera.addCameraInfo(id, info);
        final Camera camera = Camera.open(id);
        final Camera.Parameters parameters = camera.getParameters();
        parameters.set("horizontal-view-angle", horizontalAngle);
        parameters.set("vertical-view-angle", "45");
        parameters.set("zoom-supported", "true");
        parameters.set("zoom-ratios", "100,150,200,300");
        parameters.set("zoom", "0");
        parameters.set("flash-mode", "off");
        parameters.set("flash-mode-values", "off,torch");
        parameters.set("focus-mode-values", "auto,continuous-video,fixed");
        // The camera is released but its Parameters are returned, and callers edit them later and
        // expect the edits when the camera is opened again. Unlike HostExample's helper, this one
        // calls no setParameters and sets no max-zoom.
        camera.release();
        return parameters;
    }

    @Test
    public void engineRunsTheCameraThroughItsPreviewAndControls() {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, "60");
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, "70");
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<String> states = new ArrayList<>();
        final StartupConfiguration startup = new StartupConfiguration();
        startup.setCameraPosition(CameraSettings.CameraPosition.BACK);
        startup.setCameraFocusMode(CameraSettings.CameraFocusMode.OFF);
        final DeviceCamera deviceCamera = new DeviceCamera(activity, startup, new CameraStateListener() {
            public void onCameraOpen() {
                states.add("open");
            }

            public void onCameraOpenAbort() {
                states.add("abort");
            }

            public void onCameraReleased() {
                states.add("released");
            }
        }, 5);
        // 77 comes back as the engine camera's cameraPtr and the constructor's 5 as its textureId.
        final long handle = deviceCamera.createNativeCamera(77);
        final EngineCamera engine = NativeEngine.get(handle, EngineCamera.class);
        assertEquals(77, engine.cameraPtr);
        assertEquals(5, engine.textureId);

        // startCamera opens the back camera, reports open once, and starts its preview 640 wide
        // from the default SD_640x480 resolution.
        assertTrue(deviceCamera.startCamera());
        assertEquals(List.of("open"), states);
        final Camera camera = ReflectionHelpers.getField(deviceCamera, "camera");
        assertTrue(shadowOf(camera).isPreviewing());
        assertEquals(640, camera.getParameters().getPreviewSize().width);
        // The bytes reach the engine unchanged and are counted once.
        shadowOf(camera).invokePreviewCallback(new byte[] { 1, 2, 3 });
        assertEquals(1, engine.frames);
        assertArrayEquals(new byte[] { 1, 2, 3 }, engine.lastFrame);
        // At 1x the field of view is the back camera's horizontal angle, 60. Focus is OFF because
        // the startup configuration asked for it.
        assertEquals(60f, engine.fieldOfView, 0.01f);
        assertTrue(engine.coreRendering);
        assertFalse(engine.mirrored);
        assertEquals(CameraSettings.CameraFocusMode.OFF, deviceCamera.getFocusMode());

        deviceCamera.setTorch(true);
        assertTrue(deviceCamera.isTorchOn());
        assertTrue(deviceCamera.isZoomSupported());
        deviceCamera.setZoomRatio(2f);
        assertEquals(2f, deviceCamera.getZoomRatio(), 0f);
        // 2·atan(tan(30°)/2) ≈ 32.20, within the 0.01 tolerance of 32.21.
        assertEquals(32.21f, engine.fieldOfView, 0.01f);
        deviceCamera.setZoomIndex(1);
        assertEquals(1.5f, deviceCamera.getZoom(), 0f);
        // Index 1 is the listed 150, so 1.5x: 2·atan(tan(30°)/1.5) = 42.10.
        assertEquals(42.10f, engine.fieldOfView, 0.01f);

        // A server-died error releases the camera and reports released.
        deviceCamera.onError(Camera.CAMERA_ERROR_SERVER_DIED, camera);
        assertEquals(List.of("open", "released"), states);
        // The camera is read from the field again, since the local reference is the one the error
        // released, and the restart adds a second open.
        assertTrue(deviceCamera.startCamera());
        assertFalse(shadowOf(ReflectionHelpers.<Camera>getField(deviceCamera, "camera")).isReleased());

        deviceCamera.setPosition(CameraSettings.CameraPosition.FRONT);
        // The switch releases the restarted camera and opens id 1. The front camera is mirrored
        // and reports its own 70 degree angle.
        assertEquals(List.of("open", "released", "open", "released", "open"), states);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertTrue(engine.mirrored);
        assertEquals(70f, engine.fieldOfView, 0.01f);

        deviceCamera.stopCamera();
        // Stopping adds a sixth state, released, and tells the engine camera to stop.
        assertEquals("released", states.get(5));
        assertTrue(engine.stopped);
        deviceCamera.destroy();
        // After destroy, the handle no longer resolves to an engine camera.
        assertNull(NativeEngine.get(handle, EngineCamera.class));
    }
}
