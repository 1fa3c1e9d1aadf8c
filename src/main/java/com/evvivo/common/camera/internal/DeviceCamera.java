/*
 * Drives the legacy android.hardware.Camera for a native renderer. It opens the camera for the
 * chosen position, starts a preview through PreviewConfigurator, and sends field of view,
 * landscape, mirroring and sensor flip flags to the AndroidCameraInterface that wraps the native
 * pointer. createNativeCamera must run before startCamera and destroy, since both use that
 * interface. startCamera opens the camera on the UI thread while the caller blocks for the
 * outcome; the camera field then holds the session until stopCamera, onError or destroy releases
 * it. Torch, zoom and focus settings go through CameraSettingsHolder with the current camera.
 */
package com.evvivo.common.camera.internal;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.util.Log;

import com.evvivo.common.camera.CameraSettings;
import com.evvivo.common.camera.CameraSize;
import com.evvivo.common.orientation.internal.OrientationListener;
import com.evvivo.common.startup.StartupConfiguration;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

@SuppressWarnings( "deprecation" )
@Deprecated
class DeviceCamera implements Camera.ErrorCallback, NativeCameraBridge, CameraControl, OrientationListener {

    private static String TAG             = "DeviceCamera";
    /**
     * Last rotation value passed to onRotationChanged; -1 until the first call.
     */
    private        int    orientation     = -1;

    /**
     * Texture id handed to the native interface when it is created; setTextureId can retarget the
     * interface later.
     */
    private final int    textureId;

    private Context     context;
    private CameraStateListener listener;
    /**
     * camera is the session in use. openedCamera is set only after its preview has started, and
     * getOrOpenCamera reuses it instead of opening a new one.
     */
    private Camera               camera              = null;
    private Camera               openedCamera        = null;
    /**
     * Set as soon as a start is attempted with an Activity, even if opening then fails; destroy
     * and setPosition use it to decide whether to stop or restart.
     */
    private boolean              cameraStarted       = false;

    private final StartupConfiguration startupConfiguration;
    private PreviewConfigurator  previewConfig;
    private CameraSettingsHolder cameraSettings;
    private AndroidCameraInterface cameraInterface;

    /**
     * The initial preview size comes from the legacy resolver, which opens every camera, so it is
     * null if a camera is busy; startCamera resolves the size again.
     */
    DeviceCamera( Context context, final StartupConfiguration startupConfiguration, CameraStateListener listener, int textureId ) {
        cameraSettings  = new CameraSettingsHolder(startupConfiguration.getCameraPosition());
        previewConfig   = new PreviewConfigurator();
        previewConfig.setPreviewSize(CameraUtils.resolveCameraResolution(context, startupConfiguration.getCameraResolution(), startupConfiguration.getCameraPosition(), false));
        this.context     = context;
        this.listener   = listener;
        this.textureId = textureId;
        this.startupConfiguration = startupConfiguration;
    }

    /**
     * Wraps the native pointer, points it at the texture and hands it to the preview configurator;
     * the returned pointer is the one the interface reports.
     */
    @Override
    public long createNativeCamera( long nativePtr ) {
        cameraInterface = new AndroidCameraInterface(nativePtr);
        cameraInterface.setTargetTextureId(textureId);
        previewConfig.setCameraInterface(cameraInterface);
        return cameraInterface.getNativePtr();
    }

    /**
     * Returns true only when a camera opened and its preview started. It returns false at once if
     * a camera is already held; after posting, any false result also triggers onCameraOpenAbort.
     */
    @Override
    public boolean startCamera() {
        boolean isCameraStartInitiated = false;
        if (camera != null) {
            return false;
        }
        // Opening needs an Activity, to post to its UI thread; any other context only logs and
        // returns false.
        if (context instanceof Activity) {
            cameraStarted = true;
            Activity activity          = (Activity) context;
            final AtomicBoolean finished = new AtomicBoolean(false);
            final AtomicBoolean result = new AtomicBoolean(false);
            Runnable openingRunnable = new Runnable() {
                @Override
                public void run() {
                    // this is the runnable itself, so this lock and the waiter's lock on
                    // openingRunnable are one monitor; every exit path sets finished and notifies
                    // under it.
                    synchronized (this) {
                        try {
                            CameraSize cameraSize = CameraUtils.resolveCameraResolution(context, startupConfiguration.getCameraResolution(), cameraSettings.getPosition(), false);
                            previewConfig.setPreviewSize(cameraSize);
                            // A camera still in openedCamera is reused. openedCamera is then
                            // cleared until the new preview has started.
                            camera = getOrOpenCamera();
                            openedCamera = null;

                            if (camera != null) {
                                camera.setErrorCallback(DeviceCamera.this);
                                previewConfig.startPreview(camera);
                                openedCamera = camera;
                                // Antibanding is set to auto only when it is listed; a null list
                                // means the setting is not offered.
                                List<String> modes = camera.getParameters().getSupportedAntibanding();
                                if (modes != null) {
                                    if (modes.contains("auto")) {
                                        Camera.Parameters parameters = camera.getParameters();
                                        parameters.setAntibanding("auto");
                                        camera.setParameters(parameters);
                                    }
                                }

                                // These steps need both camera and cameraInterface; an exception
                                // in any of them lands in the catch, which releases the camera and
                                // reports false.
                                updateFieldOfView();
                                cameraInterface.setCoreRendering(true);
                                cameraInterface.setCameraLandscape(CameraUtils.isDeviceLandscape(context));
                                cameraInterface.setCameraMirrored(cameraSettings.getPosition() == CameraSettings.CameraPosition.FRONT);
                                setSensorPositioning();
                                setFocusMode(startupConfiguration.getCameraFocusMode());
                                setManualFocusDistance(startupConfiguration.getCameraManualFocusDistance());
                                // The listener runs on the UI thread before the waiting thread
                                // wakes, while startCamera is still blocked.
                                listener.onCameraOpen();
                                finished.set(true);
                                result.set(true);
                                this.notifyAll();
                            } else {
                                Log.e(TAG, "startCamera: opened camera is null.");
                                finished.set(true);
                                result.set(false);
                                this.notifyAll();
                            }
                        } catch (Exception e) {
                            // Releasing and clearing camera lets the next startCamera pass its
                            // null check instead of returning false at once.
                            if (camera != null) {
                                camera.release();
                            }
                            camera = null;
                            Log.e(TAG, "startCamera: Exception while up Camera: " + e.getMessage() + ".");
                            finished.set(true);
                            result.set(false);
                            this.notifyAll();
                        }
                    }
                }
            };
            // If startCamera runs on the UI thread itself, the runnable executes at once, so
            // finished is already true and no wait happens.
            activity.runOnUiThread(openingRunnable);

            boolean interrupted = false;
            synchronized ( openingRunnable ) {
                // The flag guards against spurious wakeups and against the runnable finishing
                // before wait is reached; an interrupt still waits for the flag, whose runnable
                // sets the result, and is restored after the wait.
                while (!finished.get()) {
                    try {
                        openingRunnable.wait();
                    } catch (InterruptedException e) {
                        result.set(false);
                        interrupted = true;
                    }
                }
            }
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
            if (!result.get()) {
                listener.onCameraOpenAbort();
            }
            isCameraStartInitiated = result.get();
        } else {
            Log.e(TAG, "startCamera: mActivityContext is not an activity context.");
        }
        return isCameraStartInitiated;
    }

    @Override
    public void stopCamera() {
        // Does nothing when no camera is held, so repeated calls and calls after onError have no
        // effect.
        if (camera != null) {
            previewConfig.stopPreview(camera);
            camera.release();

            openedCamera = null;
            camera = null;
            cameraStarted = false;
            listener.onCameraReleased();
            cameraInterface.stopCamera();
        }
    }

    @Override
    public void destroy() {
        if (cameraStarted) {
            stopCamera();
        }
        // Uses the interface created in createNativeCamera.
        cameraInterface.destroyNative();
    }

    @Override
    public void setTorch( final boolean enabled ) {
        cameraSettings.setTorch(camera, enabled);
    }

    @Override
    public boolean isTorchOn() {
        return cameraSettings.isTorchOn(camera);
    }

    @Override
    public void setZoom( float zoom ) {
        // Every zoom change recomputes the field of view, since zoom narrows the angle sent to the
        // native side.
        cameraSettings.setZoom(camera, zoom);
        updateFieldOfView();
    }

    @Override
    public float getZoom() {
        return cameraSettings.getZoom(camera);
    }

    @Override
    public float getMaxZoom() {
        return cameraSettings.getMaxZoom(camera);
    }

    @Override
    public void setZoomRatio( float ratio ) {
        // Ratio and zoom are one value here; the ratio is passed through unchanged.
        setZoom(ratio);
    }

    @Override
    public float getZoomRatio() {
        return getZoom();
    }

    @Override
    public void setZoomIndex( int index ) {
        cameraSettings.setZoomIndex(camera, index);
        updateFieldOfView();
    }

    @Override
    public boolean isZoomSupported() {
        return cameraSettings.isZoomSupported(camera);
    }

    @Override
    public void setPosition( CameraSettings.CameraPosition cameraPosition ) {
        // By Java precedence this reads: (new differs from current and is not DEFAULT) or (current
        // differs from secondary). openCamera sets both to the same facing, so after an open only
        // a change to a different BACK or FRONT passes. A restart happens only if a start was
        // attempted.
        if (cameraSettings.getPosition() != cameraPosition && cameraPosition != CameraSettings.CameraPosition.DEFAULT || cameraSettings.getPosition() != cameraSettings.getSecondaryPosition()) {
            cameraSettings.setPosition(cameraPosition);
            if (cameraStarted) {
                stopCamera();
                startCamera();
            }
        }
    }

    @Override
    public String[] getAvailablePositions() {
        return cameraSettings.getAvailablePositions();
    }

    @Override
    public CameraSettings.CameraPosition getPosition() {
        return cameraSettings.getPosition();
    }

    @Override
    public void setFocusMode( CameraSettings.CameraFocusMode cameraFocusMode ) {
        cameraSettings.setFocusMode(camera, cameraFocusMode);
    }

    /**
     * The legacy API offers no manual focus distance here; the getter returns 0, and both it and
     * the setter only log.
     */
    @Override
    public boolean supportsManualFocusDistance() {
        return false;
    }

    @Override
    public float getManualFocusDistance() {
        Log.i(TAG, "Only Camera2 supports setting the camera focus distance manually.");
        return 0;
    }

    @Override
    public void setManualFocusDistance( float diopters ) {
        Log.i(TAG, "Only Camera2 supports setting the camera focus distance manually.");
    }

    @Override
    public CameraSettings.CameraFocusMode getFocusMode() {
        return cameraSettings.getFocusMode(camera);
    }

    @Override
    public String[] getSupportedFocusModes() {
        return cameraSettings.getSupportedFocusModes(camera);
    }

    @Override
    public void setTextureId( int textureId ) {
        if (cameraInterface != null) {
            cameraInterface.setTargetTextureId(textureId);
        }
    }

    @Override
    public void onError( int error, Camera camera ) {
        // Releases the camera after a hardware error, so the next start opens it anew;
        // cameraStarted stays true, so destroy still calls stopCamera, which does nothing while
        // camera is null.
        if(this.camera != null) {
            this.camera.release();
            this.camera = null;
            openedCamera = null;
            listener.onCameraReleased();
            cameraInterface.stopCamera();
        }
    }

    private Camera getOrOpenCamera() {
        return openedCamera != null ? openedCamera : openCamera();
    }

    /**
     * Picks the first camera facing the requested way, else id 0, then records that camera's
     * actual facing as both position and secondary position, so DEFAULT or an absent facing is
     * replaced by what was opened. A busy camera makes Camera.open throw, which startCamera
     * catches.
     */
    private Camera openCamera() {
        CameraSettings.CameraPosition position = cameraSettings.getPosition();
        int                           cameraId = 0;
        int deviceCameraCount = Camera.getNumberOfCameras();
        if (position != CameraSettings.CameraPosition.DEFAULT && deviceCameraCount > 1) {
            int cameraFacing = (position == CameraSettings.CameraPosition.BACK) ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
            for (int i = 0; i < deviceCameraCount; i++) {
                Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
                Camera.getCameraInfo(i, cameraInfo);
                if (cameraInfo.facing == cameraFacing) {
                    cameraId = i;
                    break;
                }
            }
        }

        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, cameraInfo);
        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            cameraSettings.setSecondaryPosition(CameraSettings.CameraPosition.FRONT);
            cameraSettings.setPosition(CameraSettings.CameraPosition.FRONT);
        } else {
            cameraSettings.setSecondaryPosition(CameraSettings.CameraPosition.BACK);
            cameraSettings.setPosition(CameraSettings.CameraPosition.BACK);
        }
        return Camera.open(cameraId);
    }

    /**
     * Flags the rear camera as flipped when its sensor orientation is 270 and the front camera
     * when it is 90; with several cameras facing one way, any match sets the flag.
     */
    private void setSensorPositioning() {
        boolean rearFlipped  = false;
        boolean frontFlipped = false;
        int     numberOfCameras = Camera.getNumberOfCameras();
        Camera.CameraInfo info  = new Camera.CameraInfo();
        for (int i = 0; i < numberOfCameras; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                if (info.orientation == 270) {
                    rearFlipped = true;
                }
            }
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                if (info.orientation == 90) {
                    frontFlipped = true;
                }
            }
        }
        cameraInterface.setSensorPositioning(rearFlipped, frontFlipped);
    }

    private void updateFieldOfView() {
        // Does nothing before createNativeCamera or while no camera is open.
        if (cameraInterface == null || camera == null) {
            return ;
        }
        CameraSize pictureInfo = null;
        // The first supported picture size is the aspect reference; the preview size stands in
        // when none is listed.
        if (camera.getParameters().getSupportedPictureSizes() == null) {
            pictureInfo = previewConfig.getPreviewSize();
        } else {
            Camera.Size size = camera.getParameters().getSupportedPictureSizes().get(0);
            pictureInfo = new CameraSize(size.width, size.height);
        }
        // getZoom is multiplied by 100 to fit calculateFieldOfView's scale, where 100 leaves the
        // angle alone: 1 becomes 100, and 2 becomes 200, which halves the tangent of the half
        // angle. Only the horizontal angle is sent.
        float[] fieldOfView = CameraUtils.calculateFieldOfView(camera.getParameters().getHorizontalViewAngle(), camera.getParameters().getVerticalViewAngle(), getZoom() * 100, previewConfig.getPreviewSize(), pictureInfo);
        cameraInterface.updateCameraFieldOfView(fieldOfView[0]);
    }

    @Override
    public void onRotationChanged( int deviceOrientation ) {
        // Recomputes on the first report and whenever the new value differs from the last by an
        // odd amount, e.g. 0 to 1 but not 0 to 2. Java's % keeps the sign, so 1 to 0 gives -1 and
        // still counts.
        if (orientation == -1 || (deviceOrientation - orientation) % 2 != 0) {
            orientation = deviceOrientation;
            updateFieldOfView();
        }
    }
}
