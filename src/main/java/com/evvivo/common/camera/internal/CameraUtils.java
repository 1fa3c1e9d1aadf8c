/*
 * Static helpers answer camera questions for both camera APIs: display shape, view angles,
 * hardware level, manual focus support and which preview size to use. resolveCameraResolution
 * turns a requested preset into a target size, limited by the CPU ABI, then finds that size or the
 * nearest one the device offers. It reads Camera2 stream sizes, or on the legacy path opens each
 * camera and keeps results in a per-position cache shared across calls. getCameraHorizontalFov
 * chains that resolver with sensor data, computeViewAngle and calculateFieldOfView. Because the
 * legacy path opens every camera itself, a camera already in use makes it log and return null.
 */
package com.evvivo.common.camera.internal;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SizeF;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.evvivo.common.camera.CameraSettings;
import com.evvivo.common.camera.CameraSize;

import java.io.InputStream;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * CameraUtils is a utility class that hold all the methods that can be used to query for information on device camera capabilities.
 */
public class CameraUtils {

    static final int PORTRAIT_ROTATION  = 0;
    static final int LANDSCAPE_ROTATION = 1;

    /**
     * Fallback horizontal angle in degrees, used by calculateFieldOfView when an input angle is
     * out of range; the vertical fallback there is derived from it and the preview aspect, not
     * taken from DEFAULT_VERTICAL_FOV.
     */
    static final float DEFAULT_HORIZONTAL_FOV = 54.f;
    static final float DEFAULT_VERTICAL_FOV = 42.f;

    /**
     * Inclusive range, in degrees, that both input angles must fall in for calculateFieldOfView to
     * keep them.
     */
    private static final float MIN_ANGLE_FOV  = 1.0f;
    private static final float MAX_ANGLE_FOV  = 179.0f;
    private static final float MIN_VIEW_ANGLE = 1.0f;
    private static final float MAX_VIEW_ANGLE = 179.0f;

    /**
     * Nearest legacy preview size for each camera position, filled for every position in one pass
     * and reused only while cachedResolution equals the requested resolution.
     */
    private static Map<CameraSettings.CameraPosition, CameraSize>  sizeCache      = new HashMap<>();
    /**
     * Requested resolution the cache was built for; it is compared by identity with the next
     * request.
     */
    private static CameraSettings.CameraResolution cachedResolution = null;

    public static boolean isDeviceLandscape(Context activityContext) {
        WindowManager windowManager      = (WindowManager) activityContext.getSystemService(Context.WINDOW_SERVICE);
        Display       currentDisplay     = windowManager.getDefaultDisplay();
        DisplayMetrics displayMetrics    = new DisplayMetrics();
        int            rotation          = currentDisplay.getRotation();

        currentDisplay.getMetrics(displayMetrics);
        // XORs "turned a quarter turn" with "wider than tall", so the result reflects the
        // display's natural shape rather than its current one: a display taller than wide at
        // rotation 0 gives false at rotation 0 and also at rotation 90, when it is wider; one
        // wider than tall at rotation 0 gives true in both cases.
        return (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) ^ displayMetrics.widthPixels > displayMetrics.heightPixels;
    }

    /**
     * @param horizontalViewAngle       The camera's horizontal field of view (in degrees).
     * @param verticalViewAngle         The camera's vertical field of view (in degrees).
     * @param zoom                      Account for preview zoom level.
     * @param previewInfo               The previewInfo for the camera's preview.
     * @param pictureInfo               The pictureInfo for the camera's preview.
     * @return float[] containing the <code>{horizontalViewAngle, verticalViewAngle}</code>
     *         calculated/adjusted based on the current camera picture and preview sizes. If the initial values are above {
     *         MIN_ANGLE_FOV, MAX_ANGLE_FOV}
     *         interval or the <code>returnValue[1] == -1</code> then default
     *         value are set.
     */
    @NonNull
    static float[]
    calculateFieldOfView( float horizontalViewAngle, float verticalViewAngle, float zoom, final CameraSize previewInfo, final CameraSize pictureInfo ) {
        // -1 marks an angle not computed, which the fallback check below looks for.
        float fieldOfViewHorizontal = -1;
        float fieldOfViewVertical   = -1;
        // Zoom is scaled so that 100 leaves the angle alone: the tangent of the half angle is
        // multiplied by 100/zoom. For example, 60 degrees at zoom 200 becomes 2*atan(tan 30 / 2),
        // about 32.2 degrees. Zero or negative zoom takes the angles as given.
        if (zoom > 0) {
            try {
                fieldOfViewHorizontal = (float) Math.toDegrees(2 * Math.atan((100 * Math.tan(Math.toRadians(horizontalViewAngle) / 2)) / zoom));
                fieldOfViewVertical = (float) Math.toDegrees(2 * Math.atan((100 * Math.tan(Math.toRadians(verticalViewAngle) / 2)) / zoom));
            } catch (Exception ignore) {}
        } else {
            fieldOfViewHorizontal = horizontalViewAngle;
            fieldOfViewVertical = verticalViewAngle;
        }
        // The range test looks at the input angles, not the zoomed ones. On failure the horizontal
        // angle becomes 54 and the vertical follows the preview aspect, e.g. 54*480/640 = 40.5 for
        // a 640x480 preview, so previewInfo must be non-null here and below.
        if ((horizontalViewAngle < MIN_ANGLE_FOV || horizontalViewAngle > MAX_ANGLE_FOV) || (verticalViewAngle < MIN_ANGLE_FOV || verticalViewAngle > MAX_ANGLE_FOV) || fieldOfViewHorizontal == -1 || fieldOfViewVertical == -1) {
            fieldOfViewHorizontal = DEFAULT_HORIZONTAL_FOV;
            fieldOfViewVertical = (fieldOfViewHorizontal * previewInfo.getHeight()) / previewInfo.getWidth();
        }

        // Float division: a zero height gives an infinite or NaN ratio instead of an exception,
        // and a NaN comparison sends control to the unadjusted return.
        final float pictureRatio = (float) pictureInfo.getWidth() / pictureInfo.getHeight();
        final float previewRatio = (float) previewInfo.getWidth() / previewInfo.getHeight();
        boolean     shouldAdjust = true;
        // Reads a properties resource from the class path; when its build.hardware value is one of
        // the two listed names, the aspect adjustment is skipped. A missing resource, a missing
        // key or a read error is swallowed and leaves the adjustment on.
        try (InputStream stream = CameraUtils.class.getClassLoader().getResourceAsStream("assets/sdk.properties")) {
            Properties properties = new Properties();
            properties.load(stream);
            String hardware = properties.getProperty("build.hardware");
            if (hardware.equals("epson") || hardware.equals("odg")) {
                shouldAdjust = false;
            }
        } catch (Exception ignore) {}

        // When the picture is wider than the preview, the preview is a crop of the sensor, so the
        // tangent of the half horizontal angle shrinks by the ratio of the two aspects; the
        // vertical angle is left as is.
        if (pictureRatio > previewRatio && shouldAdjust) {
            // the adjustment is based on the horizontal angle after zoom and fallback
            return new float[] {
                (float) (2 * Math.atan(previewRatio / pictureRatio * Math.tan(((fieldOfViewHorizontal / 2.f) * Math.PI) / 180.f)) * 180.f / Math.PI),
                fieldOfViewVertical
            };
        } else {
            // Reached when the picture is no wider than the preview or the adjustment is off.
            // Otherwise, e.g. a 16:9 picture over a 4:3 preview at 54 degrees, the branch above
            // scales tan 27 by 0.75, giving about 41.8 degrees.
            return new float[] { fieldOfViewHorizontal, fieldOfViewVertical };
        }
    }

    /**
     * Computes the view angle.
     *
     * @param dimension         the dimension of the camera sensor
     * @param focalLength       the focal length of the camera
     * @return                  the computed angle
     */
    static float computeViewAngle( final float dimension, final float focalLength ) {
        // Pinhole model, with dimension and focal length in the same unit: e.g. 4.8 and 4.0 give
        // 2*atan(0.6), about 61.9 degrees. A positive dimension over a zero focal length gives 180
        // degrees.
        return (float) Math.toDegrees(2.0 * Math.atan(0.5 * dimension / focalLength));
    }

    /**
     * Source-only marker for a hardware-level parameter; it adds no runtime check.
     */
    @Retention(RetentionPolicy.SOURCE)
    @TargetApi( Build.VERSION_CODES.LOLLIPOP )
    @interface RequiresCamera2 {}

    /**
     * Check if the selected hardware level is supported on this device. It will return true if the supported level is greater or equal to selected level,
     * and false otherwise.
     *
     * @param level  The hardware level to check
     * @param characteristics  The characteristics of the camera
     */
    @TargetApi( Build.VERSION_CODES.LOLLIPOP )
    static boolean supportsHardwareLevel( @RequiresCamera2 final int level, @NonNull final CameraCharacteristics characteristics ) {
        final Integer deviceLevel = characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
        // LEGACY has a larger constant than FULL although it is the most limited level, so it is
        // handled apart. A LEGACY device satisfies only a LEGACY request; any other device
        // satisfies each level whose constant is at most its own, so a FULL request on a LIMITED
        // device fails.
        return deviceLevel == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY ? level == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY : level <= deviceLevel;
    }

    /**
     * Checks if the manual camera focus distance is supported by the device.
     *
     * @param context with which the hardware characteristics of the camera is queried
     * @param cameraPosition the cameraPosition for which we need the hardware characteristics
     * @param targetCamera2 if Camera2 API should be used (if available) to consider manual camera focus distance
     * @return true if it is supported, false otherwise
     */
    @SuppressLint("NewApi")
    public static boolean isManualFocusAvailable( @NonNull final Context context, @NonNull final CameraSettings.CameraPosition cameraPosition, final boolean targetCamera2 ) {
        boolean manualFocusSupported = false;
        // Camera2 is consulted only from API 22 up and only when asked; otherwise the result stays
        // false. A FULL hardware level is taken as support.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1 && targetCamera2) {
            final CameraManager cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
            try {
                final CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(CameraUtils.getCameraIdForPosition(cameraManager, cameraPosition));
                manualFocusSupported = CameraUtils.supportsHardwareLevel(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL, characteristics);
            } catch (CameraAccessException | NullPointerException e) {
                // Access failures and null pointers are logged and leave the result false.
                Log.e("CameraUtils", "isCameraManualFocusAvailable: ", e);
            }
        }
        return manualFocusSupported;
    }

    /**
     * Returns the target preset when the camera offers it exactly, otherwise the nearest offered
     * size, or null when no size could be read.
     */
    @SuppressLint("NewApi")
    public static CameraSize resolveCameraResolution(@NonNull final Context context, @NonNull final CameraSettings.CameraResolution resolution, @NonNull final CameraSettings.CameraPosition cameraPosition, final boolean targetCamera2 ) {
        final String selectedCpuArch = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? Build.SUPPORTED_ABIS[0] : Build.CPU_ABI;
        // Only a device whose primary ABI is arm64-v8a gets the requested resolution; every other
        // device is held to 640x480.
        final CameraSettings.CameraResolution targetResolution = (selectedCpuArch.equals("arm64-v8a")) ? resolution : CameraSettings.CameraResolution.SD_640x480;
        CameraSize safePreview;
        switch (targetResolution) {
            case SD_640x480:
                safePreview = new CameraSize(640, 480);
                break;
            case HD_1280x720:
                safePreview = new CameraSize(1280, 720);
                break;
            case FULL_HD_1920x1080:
                safePreview = new CameraSize(1920, 1080);
                break;
            // AUTO aims at the same 1920x1080 size as full HD.
            case AUTO:
                safePreview = new CameraSize(1920, 1080);
                break;
            default:
                safePreview = new CameraSize(640, 480);
        }

        CameraSize closestSize = null;
        // Camera2 path: scans the YUV_420_888 output sizes, returns the preset on an exact match
        // and otherwise keeps the nearest size seen; nothing is cached here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1 && targetCamera2) {
            final CameraManager cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
            try {
                final CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(CameraUtils.getCameraIdForPosition(cameraManager, cameraPosition));
                final StreamConfigurationMap streamConfig = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                if (streamConfig == null) {
                    throw new NullPointerException("StreamConfigurationMap is not available.");
                }
                for (android.util.Size size : streamConfig.getOutputSizes(ImageFormat.YUV_420_888)) {
                    if (size.getWidth() == safePreview.getWidth() && size.getHeight() == safePreview.getHeight()) {
                        return safePreview;
                    }
                    // The first size seeds the search; a later size replaces it only when strictly
                    // closer.
                    closestSize = closestSize == null ? new CameraSize(size.getWidth(), size.getHeight()) : closerSize(closestSize, safePreview, new CameraSize(size.getWidth(), size.getHeight()));
                }
            } catch (CameraAccessException | NullPointerException e) {
                Log.e("CameraUtils", "resolveCameraResolution: ", e);
            }
        } else {
            try {
                // Legacy path: the cache is rebuilt for every position when it is empty, has no
                // size for this position, or was built for another requested resolution. The key
                // is the requested value, not the ABI-limited one.
                if (sizeCache.isEmpty() || sizeCache.get(cameraPosition) == null || cachedResolution != resolution) {
                    sizeCache.clear();
                    for (CameraSettings.CameraPosition position : CameraSettings.CameraPosition.values()) {
                        // Each position's camera is opened in turn, which throws if it is in use;
                        // positions that map to the same id open that camera again.
                        Camera cameraSession  = Camera.open(getCameraId(position));
                        Camera.Parameters parameters     = cameraSession.getParameters();
                        List<Camera.Size> previewSizesList = parameters.getSupportedPreviewSizes();
                        if (previewSizesList != null) {
                            for (Camera.Size size : previewSizesList) {
                                // An exact match ends the scan for this camera, with the preset as
                                // its size.
                                if (size.width == safePreview.getWidth() && size.height == safePreview.getHeight()) {
                                    cameraSession.release();
                                    closestSize = safePreview;
                                    break;
                                }
                                closestSize = closestSize == null ? new CameraSize(size.width, size.height) : closerSize(closestSize, safePreview, new CameraSize(size.width, size.height));
                            }
                        }
                        sizeCache.put(position, closestSize);
                        // Reset so the next position starts its own search.
                        closestSize = null;
                        cameraSession.release();
                    }
                    cachedResolution = resolution;
                }
                closestSize = sizeCache.get(cameraPosition);
            } catch (RuntimeException e) {
                // The failure is logged and null is returned; by then the cache may be cleared or
                // only partly filled.
                Log.e("CameraUtil", "resolveCameraResolution: This method may not be called when the camera is already running.", e);
            }
        }
        return closestSize;
    }

    /**
     * Compares sizes by the sum of width and height differences and keeps size1 on ties. For a
     * 1280x720 target, 1280x960 (240) beats 1024x768 (304).
     */
    private static CameraSize closerSize( CameraSize size1, CameraSize target, CameraSize size2 ) {
        int deltaWidth  = Math.abs(size2.getWidth() - target.getWidth());
        int deltaHeight = Math.abs(size2.getHeight() - target.getHeight());
        return deltaWidth + deltaHeight < Math.abs(size1.getWidth() - target.getWidth()) + Math.abs(size1.getHeight() - target.getHeight()) ? new CameraSize(size2.getWidth(), size2.getHeight()) : size1;
    }

    /**
     * Returns 0 for DEFAULT or on a single-camera device; otherwise the first camera facing the
     * wanted way, or 0 if none does.
     */
    private static int getCameraId( CameraSettings.CameraPosition cameraPosition ) {
        int deviceCameraCount = Camera.getNumberOfCameras();
        if (cameraPosition == CameraSettings.CameraPosition.DEFAULT || deviceCameraCount <= 1) {
            return 0;
        }
        int cameraFacing = (cameraPosition == CameraSettings.CameraPosition.BACK) ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
        for (int i = 0; i < deviceCameraCount; i++) {
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == cameraFacing) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Returns the cameraId that matches the camera position.
     *
     * @param manager        {@link CameraManager}
     * @param cameraPosition {@link com.evvivo.common.camera.CameraSettings.CameraPosition}
     * @return the cameraId for the position.
     * @throws CameraAccessException the exception which is thrown.
     */
    @TargetApi( Build.VERSION_CODES.LOLLIPOP )
    @Nullable
    static String getCameraIdForPosition( CameraManager manager, CameraSettings.CameraPosition cameraPosition ) throws CameraAccessException {
        // Walks ids in the manager's order: DEFAULT takes the first id, BACK and FRONT take the
        // first with a matching lens facing. Null when nothing matches, including an empty list.
        for (final String cameraId : manager.getCameraIdList()) {
            CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
            if (cameraPosition == CameraSettings.CameraPosition.BACK) {
                if (characteristics.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_BACK) {
                    return cameraId;
                }
            } else if (cameraPosition == CameraSettings.CameraPosition.FRONT) {
                if (characteristics.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT) {
                    return cameraId;
                }
            } else if (cameraPosition == CameraSettings.CameraPosition.DEFAULT) {
                return cameraId;
            }
        }
        return null;
    }

    /**
     * Horizontal view angle of the back camera from Camera2 data, or 0 below API 21 or on any
     * failure, such as a null resolved size or a missing characteristic.
     */
    public static float getCameraHorizontalFov(@NonNull final Context context, @NonNull final CameraSettings.CameraResolution cameraResolution) {
        float horizontalViewAngle = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                // The resolved size acts as previewInfo and the first YUV output size as
                // pictureInfo. On API 21 the resolver takes its legacy path and opens the cameras.
                CameraSize selectedResolution = resolveCameraResolution(context, cameraResolution, CameraSettings.CameraPosition.BACK, true);

                CameraManager cameraManager           = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
                CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(CameraUtils.getCameraIdForPosition(cameraManager, CameraSettings.CameraPosition.BACK));
                SizeF sensorPhysicalSize              = characteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
                StreamConfigurationMap streamConfigMap= characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                float[]       focus                   = characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
                float[]       fieldOfView = {0, 0};
                // Angles come from the physical sensor size and the first listed focal length.
                fieldOfView[0] = CameraUtils.computeViewAngle(sensorPhysicalSize.getWidth(), focus[0]);
                fieldOfView[1] = CameraUtils.computeViewAngle(sensorPhysicalSize.getHeight(), focus[0]);
                android.util.Size captureSize = streamConfigMap.getOutputSizes(ImageFormat.YUV_420_888)[0];
                CameraSize fullSized = new CameraSize(captureSize.getWidth(), captureSize.getHeight());

                // Zoom 0 skips zoom scaling, so the sensor angles go straight to the range check
                // and the aspect adjustment.
                float[] fieldOfViewSized = CameraUtils.calculateFieldOfView(fieldOfView[0], fieldOfView[1], 0, selectedResolution, fullSized);
                horizontalViewAngle = fieldOfViewSized[0];
            } catch (Exception ignore) {}
        }
        return horizontalViewAngle;
    }

}
