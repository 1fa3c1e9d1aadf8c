package com.evvivo.common.camera.internal;

/**
 * Told by DeviceCamera when the camera opens, fails to open, or is released.
 */
public interface CameraStateListener {
    void onCameraOpen();

    void onCameraOpenAbort();

    void onCameraReleased();
}
