/*
 * Four independent mutable fields with plain getters and setters and no validation; DeviceCamera's
 * constructor reads this object.
 */
package com.evvivo.common.startup;

import com.evvivo.common.camera.CameraSettings;

/**
 * The app's start settings for the camera.
 */
public class StartupConfiguration {
    /**
     * DEFAULT unless set. HostExample and DeviceCameraTest set BACK, which opens the back camera,
     * id 0 there.
     */
    private CameraSettings.CameraPosition   cameraPosition            = CameraSettings.CameraPosition.DEFAULT;
    /**
     * Left at SD_640x480, DeviceCameraTest finds a preview 640 wide on the opened camera.
     */
    private CameraSettings.CameraResolution cameraResolution          = CameraSettings.CameraResolution.SD_640x480;
    /**
     * DeviceCameraTest sets OFF here and reads OFF back from DeviceCamera.getFocusMode after
     * start.
     */
    private CameraSettings.CameraFocusMode  cameraFocusMode           = CameraSettings.CameraFocusMode.CONTINUOUS;
    /**
     * Any float is stored as given, with 0 until the setter is called.
     */
    private float                           cameraManualFocusDistance = 0;

    public CameraSettings.CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public void setCameraPosition( final CameraSettings.CameraPosition cameraPosition ) {
        this.cameraPosition = cameraPosition;
    }

    public CameraSettings.CameraResolution getCameraResolution() {
        return cameraResolution;
    }

    public void setCameraResolution( final CameraSettings.CameraResolution cameraResolution ) {
        this.cameraResolution = cameraResolution;
    }

    public CameraSettings.CameraFocusMode getCameraFocusMode() {
        return cameraFocusMode;
    }

    public void setCameraFocusMode( final CameraSettings.CameraFocusMode cameraFocusMode ) {
        this.cameraFocusMode = cameraFocusMode;
    }

    public float getCameraManualFocusDistance() {
        return cameraManualFocusDistance;
    }

    public void setCameraManualFocusDistance( final float cameraManualFocusDistance ) {
        this.cameraManualFocusDistance = cameraManualFocusDistance;
    }
}
