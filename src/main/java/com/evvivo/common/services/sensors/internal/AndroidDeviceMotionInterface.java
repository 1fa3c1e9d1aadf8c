/*
 * Bridges orientation updates to native code. The constructor creates the native counterpart,
 * whose handle is exposed through getNativePtr. Orientation and rotation matrices are passed to
 * native methods, while accuracy changes are dropped.
 */
package com.evvivo.common.services.sensors.internal;

import com.evvivo.common.annotations.internal.Reflective;
import com.evvivo.common.jni.internal.NativeBinding;

final class AndroidDeviceMotionInterface implements NativeBinding, OrientationListener {

    @Reflective
    private long nativePtr;

    AndroidDeviceMotionInterface() {
        createNative();
    }

    @Override
    public long getNativePtr() {
        return nativePtr;
    }

    @Override
    public void onAccuracyChanged(int accuracy) {
    }

    @Override
    public native void createNative();

    @Override
    public native void destroyNative();

    @Override
    public native void onDeviceOrientationChanged(float[] orientation);

    @Override
    public native void onDeviceRotationChanged(float[] rotation);

}
