/*
 * Pins CameraUtils' results on Robolectric devices: the field of view from view angles, a zoom
 * ratio and two sizes; the resolution picked from legacy preview sizes or camera2 YUV output
 * sizes; a horizontal field of view from sensor width and focal length; and whether manual focus
 * is available. Legacy cameras come from DeviceCameraTest.addCamera and camera2 ones from
 * addCamera2.
 */
package com.evvivo.common.camera.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.util.Size;
import android.util.SizeF;

import com.evvivo.common.camera.CameraSettings;
import com.evvivo.common.camera.CameraSize;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CameraUtilsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void startWithoutCachedSizes() {
        // Clears CameraUtils' static cachedResolution before each test, so a value stored by an
        // earlier test does not carry over.
        ReflectionHelpers.setStaticField(CameraUtils.class, "cachedResolution", null);
    }

    /**
     * Registers a camera2 device under id with the given facing, hardware level and YUV_420_888
     * output sizes, plus a 4.8 x 3.6 physical sensor and a single 4.0 focal length. The
     * characteristics are returned so a test can change them afterwards.
     */
    private static CameraCharacteristics addCamera2(String id, int facing, int level, Size... yuvSizes) {
        final CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        final ShadowCameraCharacteristics shadow = shadowOf(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, facing);
        shadow.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, level);
        final StreamConfigurationMapBuilder streams = StreamConfigurationMapBuilder.newBuilder();
        for (Size size : yuvSizes) {
            streams.addOutputSize(ImageFormat.YUV_420_888, size);
        }
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, streams.build());
        shadow.set(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE, new SizeF(4.8f, 3.6f));
        shadow.set(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, new float[] { 4.0f });
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(CameraManager.class)).addCamera(id, characteristics);
        return characteristics;
    }

    @Test
    public void fieldOfViewScalesWithZoomFallsBackAndAdjustsForCrop() {
        final CameraSize vga = new CameraSize(640, 480);
        // 200 is a 2x ratio: 2·atan(tan(30°)/2) = 32.20 and 2·atan(tan(22.5°)/2) = 23.40.
        float[] fov = CameraUtils.calculateFieldOfView(60, 45, 200, vga, vga);
        assertEquals(32.20f, fov[0], 0.01f);
        assertEquals(23.40f, fov[1], 0.01f);
        // A zoom of 0 leaves the 60 degree angle as given.
        fov = CameraUtils.calculateFieldOfView(60, 45, 0, vga, vga);
        assertEquals(60f, fov[0], 0f);

        // An out-of-range angle, 0.5 horizontally here or 180 vertically below, yields 54
        // horizontally instead of the given value, and 40.5 vertically in this case.
        fov = CameraUtils.calculateFieldOfView(0.5f, 45, 100, vga, vga);
        assertEquals(54f, fov[0], 0f);
        assertEquals(40.5f, fov[1], 0f);
        fov = CameraUtils.calculateFieldOfView(60, 180, 100, vga, vga);
        assertEquals(54f, fov[0], 0f);

        // With 1920x1080 as the last size, the horizontal tangent is scaled by (4/3)/(16/9) =
        // 0.75, giving 2·atan(0.2887·0.75) = 24.43. The vertical stays 23.40.
        fov = CameraUtils.calculateFieldOfView(60, 45, 200, vga, new CameraSize(1920, 1080));
        assertEquals(24.43f, fov[0], 0.01f);
        assertEquals(23.40f, fov[1], 0.01f);
    }

    @Test
    public void legacyResolutionTakesTheExactOrTheClosestPreviewSize() {
        DeviceCameraTest.addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, "60");
        // The returned Parameters are edited after addCamera released the camera, so the front
        // list lacks 640x480. The back camera keeps its default sizes and resolves to exactly
        // 640x480.
        DeviceCameraTest.addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, "60").set("preview-size-values", "320x240,800x600,1280x720");
        final CameraSize back = CameraUtils.resolveCameraResolution(context, CameraSettings.CameraResolution.SD_640x480, CameraSettings.CameraPosition.BACK, false);
        assertEquals(640, back.getWidth());
        assertEquals(480, back.getHeight());
        final CameraSize front = CameraUtils.resolveCameraResolution(context, CameraSettings.CameraResolution.SD_640x480, CameraSettings.CameraPosition.FRONT, false);
        // 800x600 is nearer to 640x480 than 320x240 both in width (160 against 320) and in area
        // (172800 against 230400 pixels).
        assertEquals(800, front.getWidth());
        assertEquals(600, front.getHeight());
    }

    @Test
    public void camera2ResolutionTakesTheExactOrTheClosestOutputSize() {
        // These cameras exist only through CameraManager, and the last argument here is true where
        // the legacy test passes false.
        addCamera2("0", CameraCharacteristics.LENS_FACING_BACK, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL, new Size(640, 480), new Size(1920, 1080));
        addCamera2("1", CameraCharacteristics.LENS_FACING_FRONT, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL, new Size(1280, 720), new Size(352, 288));
        final CameraSize back = CameraUtils.resolveCameraResolution(context, CameraSettings.CameraResolution.SD_640x480, CameraSettings.CameraPosition.BACK, true);
        assertEquals(640, back.getWidth());
        final CameraSize front = CameraUtils.resolveCameraResolution(context, CameraSettings.CameraResolution.SD_640x480, CameraSettings.CameraPosition.FRONT, true);
        // The front camera has no 640x480. 352x288 is nearer than 1280x720 both in width (288
        // against 640) and in area.
        assertEquals(352, front.getWidth());
        assertEquals(288, front.getHeight());
        // 61.93 is 2·atan((4.8 / 2) / 4.0) = 2·atan(0.6), from the physical width and focal length
        // set in addCamera2.
        assertEquals(61.93f, CameraUtils.getCameraHorizontalFov(context, CameraSettings.CameraResolution.SD_640x480), 0.01f);
    }

    @Test
    public void manualFocusNeedsTheFullHardwareLevel() {
        final CameraCharacteristics back = addCamera2("0", CameraCharacteristics.LENS_FACING_BACK, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL, new Size(640, 480));
        // Only the registered back camera at FULL level with the last argument true passes. FRONT,
        // for which no camera was added, is false, and lowering the level to LIMITED or LEGACY
        // below turns the answer false.
        assertTrue(CameraUtils.isManualFocusAvailable(context, CameraSettings.CameraPosition.BACK, true));
        assertFalse(CameraUtils.isManualFocusAvailable(context, CameraSettings.CameraPosition.BACK, false));
        assertFalse(CameraUtils.isManualFocusAvailable(context, CameraSettings.CameraPosition.FRONT, true));
        shadowOf(back).set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED);
        assertFalse(CameraUtils.isManualFocusAvailable(context, CameraSettings.CameraPosition.BACK, true));
        shadowOf(back).set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY);
        assertFalse(CameraUtils.isManualFocusAvailable(context, CameraSettings.CameraPosition.BACK, true));
    }
}
