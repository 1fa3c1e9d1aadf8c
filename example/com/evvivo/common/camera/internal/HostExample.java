/*
 * Drives the library end to end and prints, without assertions, what the engine side receives at
 * each step. It registers two cameras and a rotation-vector sensor, then walks a CAMERA permission
 * request through PermissionRequester. Next it starts device motion through ServiceManagerInternal
 * and waits until the EngineDeviceMotion object reports a changed rotation. Last it opens a
 * DeviceCamera from a StartupConfiguration and drives frames, torch, zoom, display rotation and a
 * switch to the front camera before stopping and destroying it. All steps share one activity and
 * its SensorManager, and the cameras are registered before DeviceCamera opens one.
 */
package com.evvivo.common.camera.internal;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.Surface;

import com.evvivo.common.PlatformService;
import com.evvivo.common.camera.CameraSettings;
import com.evvivo.common.engine.EngineCamera;
import com.evvivo.common.engine.EngineDeviceMotion;
import com.evvivo.common.engine.NativeEngine;
import com.evvivo.common.orientation.internal.DisplayRotationListener;
import com.evvivo.common.permission.PermissionManager;
import com.evvivo.common.permission.internal.PermissionRequester;
import com.evvivo.common.rendering.internal.GlobalTicker;
import com.evvivo.common.services.internal.ServiceFactory;
import com.evvivo.common.services.internal.ServiceManagerInternal;
import com.evvivo.common.services.sensors.internal.SensorService;
import com.evvivo.common.services.sensors.internal.SensorServiceListener;
import com.evvivo.common.startup.StartupConfiguration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

/**
 * The host around the library: Robolectric plays the device, this class the app and the engine.
 * Run it with: mvn -B test -Dtest=HostExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    /**
     * Each println reads a value back from an engine object or a shadow, so the output shows how
     * far each step got.
     */
    @Test
    public void run() throws Exception {
        // The device: a back and a front camera, a rotation-vector sensor and a gyroscope.
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90, "62.5", "48.1");
        // The front camera differs in orientation and view angles, so the later switch to it can
        // show a different field of view and mirroring.
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270, "70.0", "55.0");
        // setup() takes the activity through create, start and resume, so it has the window and
        // default display that DisplayRotationListener uses later.
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final Sensor rotationVector = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        final SensorManager sensorManager = activity.getSystemService(SensorManager.class);
        // Events sent later reach only listeners registered for this sensor on this SensorManager.
        shadowOf(sensorManager).addSensor(rotationVector);
        // Only the package feature flag is set; no gyroscope Sensor is added to the SensorManager.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_GYROSCOPE, true);

        // The app: a CAMERA permission check, answered by the system as granted.
        final PermissionRequester permissions = new PermissionRequester();
        final String[] camera = { Manifest.permission.CAMERA };
        // The same request code 1 and the same array go into onRequestPermissionsResult below,
        // which plays the system's answer to this check.
        permissions.checkPermissions(activity, camera, 1, new PermissionManager.PermissionManagerCallback() {
            public void permissionsGranted(int requestCode) {
                System.out.println("permission: granted for request " + requestCode);
            }

            public void permissionsDenied(String[] denied) {
                System.out.println("permission: denied " + Arrays.toString(denied));
            }

            public void showPermissionRationale(int requestCode, String[] rationale) {
                System.out.println("permission: show a rationale for " + Arrays.toString(rationale));
            }
        });
        System.out.println("permission: the system was asked for " + Arrays.toString(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        // The shadow grant is set before the result is delivered, so the activity's permission
        // state and the reported result agree.
        shadowOf(activity).grantPermissions(Manifest.permission.CAMERA);
        permissions.onRequestPermissionsResult(1, camera, new int[] { PackageManager.PERMISSION_GRANTED });

        // The engine: the render loop runs, device motion is a platform service.
        GlobalTicker.INSTANCE.start();
        // The factory answers only the DEVICE_MOTION name with a SensorService; any other name
        // gets null.
        final ServiceManagerInternal services = new ServiceManagerInternal(new ServiceFactory() {
            public PlatformService createService(String name) {
                return SensorService.DEVICE_MOTION.equals(name) ? new SensorService(activity, new SensorServiceListener() {
                    public void onSensorServiceStarted() {
                        System.out.println("motion: service started");
                    }

                    public void onSensorServiceStopped() {
                        System.out.println("motion: service stopped");
                    }
                }) : null;
            }
        });
        // The returned handle is what NativeEngine.get uses below to find the EngineDeviceMotion
        // object.
        final long motionHandle = services.initService(SensorService.DEVICE_MOTION, 0x51);
        System.out.println("motion: handle " + motionHandle);
        services.startService(SensorService.DEVICE_MOTION);
        final EngineDeviceMotion motion = NativeEngine.get(motionHandle, EngineDeviceMotion.class);
        // Polls every 10 ms, with no timeout, until the motion object holds its first rotation.
        while (motion.rotation == null) {
            Thread.sleep(10);
        }
        // Arrays.equals compares contents, so the loop below ends once motion.rotation holds
        // values other than these.
        final float[] atRest = motion.rotation;
        // A turn of 30 degrees about the x axis, as a rotation vector.
        final float[] quaternion = { 0.2588f, 0f, 0f, 0.9659f };
        // For 30 degrees about x, the vector part is sin(15°) ≈ 0.2588 on x and the scalar
        // cos(15°) ≈ 0.9659 comes last, in the order Android's rotation-vector values use.
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(rotationVector, quaternion).build());
        while (Arrays.equals(motion.rotation, atRest)) {
            Thread.sleep(10);
        }
        System.out.println("motion: event " + Arrays.toString(quaternion));
        System.out.println("motion: engine got rotation " + Arrays.toString(motion.rotation));
        System.out.println("motion: engine got orientation " + Arrays.toString(motion.orientation));
        services.stopService(SensorService.DEVICE_MOTION);
        // Prints whether any listener is still registered on the SensorManager after the service
        // was stopped.
        System.out.println("motion: sensor listened to after stop: " + !shadowOf(sensorManager).getListeners().isEmpty());
        GlobalTicker.INSTANCE.stop();

        // The engine's camera, opened as the app's start settings say.
        final StartupConfiguration startup = new StartupConfiguration();
        startup.setCameraPosition(CameraSettings.CameraPosition.BACK);
        // The last argument becomes the engine camera's textureId, as DeviceCameraTest asserts
        // with 5.
        final DeviceCamera deviceCamera = new DeviceCamera(activity, startup, new CameraStateListener() {
            public void onCameraOpen() {
                System.out.println("camera: open");
            }

            public void onCameraOpenAbort() {
                System.out.println("camera: open aborted");
            }

            public void onCameraReleased() {
                System.out.println("camera: released");
            }
        }, 7);
        // The value passed becomes the engine camera's cameraPtr, and the returned handle is the
        // key NativeEngine.get looks up.
        final long cameraHandle = deviceCamera.createNativeCamera(0xCA);
        final EngineCamera engineCamera = NativeEngine.get(cameraHandle, EngineCamera.class);
        System.out.println("camera: handle " + cameraHandle + " for engine camera " + engineCamera.cameraPtr + ", texture " + engineCamera.textureId);
        // Java evaluates the concatenation left to right, so startCamera runs before the position,
        // field of view and mirrored flag are read.
        System.out.println("camera: started " + deviceCamera.startCamera() + " at " + deviceCamera.getPosition() + ", field of view " + engineCamera.fieldOfView + ", mirrored " + engineCamera.mirrored);
        sendFrame(deviceCamera);
        // The frame size is the preview size PreviewConfigurator captured at start, not one taken
        // from the length of the byte array.
        System.out.println("camera: engine got " + engineCamera.frames + " frame of " + engineCamera.frameWidth + "x" + engineCamera.frameHeight);
        System.out.println("camera: focus " + deviceCamera.getFocusMode() + " of " + Arrays.toString(deviceCamera.getSupportedFocusModes()) + ", positions " + Arrays.toString(deviceCamera.getAvailablePositions()));
        deviceCamera.setTorch(true);
        System.out.println("camera: torch " + deviceCamera.isTorchOn());
        // A ratio of 2 matches the listed 200. The field of view narrows the way DeviceCameraTest
        // asserts for 60 degrees at 2x.
        deviceCamera.setZoomRatio(2f);
        System.out.println("camera: zoom " + deviceCamera.getZoomRatio() + " of " + deviceCamera.getMaxZoom() + ", field of view " + engineCamera.fieldOfView);
        deviceCamera.setZoomIndex(0);
        System.out.println("camera: zoom " + deviceCamera.getZoomRatio() + ", field of view " + engineCamera.fieldOfView);

        final DisplayRotationListener rotation = new DisplayRotationListener(activity, SensorManager.SENSOR_DELAY_NORMAL);
        rotation.addListener(deviceCamera);
        // The display's rotation is set before onOrientationChanged is called by hand, so anything
        // read from the display during that call already shows ROTATION_90.
        shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        rotation.onOrientationChanged(90);
        System.out.println("camera: display turned to rotation " + Surface.ROTATION_90 + ", field of view " + engineCamera.fieldOfView);

        // Switching releases the camera and opens the front one; DeviceCameraTest sees this as a
        // released then open pair of states.
        deviceCamera.setPosition(CameraSettings.CameraPosition.FRONT);
        System.out.println("camera: switched to " + deviceCamera.getPosition() + ", field of view " + engineCamera.fieldOfView + ", mirrored " + engineCamera.mirrored);
        // sendFrame reads the camera field again, so this frame goes through the newly opened
        // front camera.
        sendFrame(deviceCamera);
        System.out.println("camera: engine got " + engineCamera.frames + " frames");
        deviceCamera.stopCamera();
        System.out.println("camera: engine told to stop " + engineCamera.stopped);
        // DeviceCameraTest asserts that after destroy the handle no longer resolves, so the line
        // below prints false.
        deviceCamera.destroy();
        System.out.println("camera: handle live after destroy: " + (NativeEngine.get(cameraHandle, EngineCamera.class) != null));
    }

    /**
     * Registers a CameraInfo with the shadow, opens the camera once to store its parameters, then
     * releases it so DeviceCamera can open it later. Unlike DeviceCameraTest.addCamera, this
     * helper calls setParameters and also sets max-zoom.
     */
    private static void addCamera(int id, int facing, int orientation, String horizontalAngle, String verticalAngle) {
        final Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(id, info);
        final Camera camera = Camera.open(id);
        final Camera.Parameters parameters = camera.getParameters();
        parameters.set("horizontal-view-angle", horizontalAngle);
        parameters.set("vertical-view-angle", verticalAngle);
        parameters.set("zoom-supported", "true");
        // Ratios are in hundredths: 1, 1.5, 2 and 3. max-zoom 3 is the index of the last one.
        parameters.set("zoom-ratios", "100,150,200,300");
        parameters.set("max-zoom", "3");
        parameters.set("zoom", "0");
        parameters.set("flash-mode", "off");
        parameters.set("flash-mode-values", "off,torch");
        parameters.set("focus-mode-values", "auto,continuous-video,fixed");
        camera.setParameters(parameters);
        camera.release();
    }

    /**
     * Reads DeviceCamera's private camera field by reflection, so it reaches whichever camera is
     * open at the time of the call.
     */
    private static void sendFrame(DeviceCamera deviceCamera) {
        final Camera camera = ReflectionHelpers.getField(deviceCamera, "camera");
        // 640·480 = 307200 luma bytes plus half that again for interleaved chroma, 460800 in all,
        // the NV21 size for 640x480.
        final byte[] nv21 = new byte[640 * 480 * 3 / 2];
        Arrays.fill(nv21, (byte) 0x80);
        // Runs the callback that PreviewConfigurator.startPreview installed, which forwards the
        // bytes with the width and height it captured.
        shadowOf(camera).invokePreviewCallback(nv21);
    }
}
