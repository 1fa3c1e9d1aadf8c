package com.evvivo.common.orientation.internal;

/**
 * Receives the display rotation (a Surface.ROTATION_* value) from DisplayRotationListener.
 */
public interface OrientationListener {
    void onRotationChanged(int rotation);
}
