package com.evvivo.common.services.sensors.internal;

/**
 * Receives accuracy codes and the 16-float matrices dispatched by OrientationManager.
 */
public interface OrientationListener {

    void onAccuracyChanged(int accuracy);

    void onDeviceOrientationChanged(float[] orientation);

    void onDeviceRotationChanged(float[] rotation);

}
