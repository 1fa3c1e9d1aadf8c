/*
 * Stands in for the native engine, which is not rebuilt here: the engine side of
 * AndroidDeviceMotionInterface's native methods, as a Robolectric shadow. createNative sets the
 * binding's nativePtr to a new handle, the matrix calls keep the last matrices received, and
 * destroyNative releases the handle.
 */
package com.evvivo.common.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(className = "com.evvivo.common.services.sensors.internal.AndroidDeviceMotionInterface", isInAndroidSdk = false)
public class EngineDeviceMotion {
    @RealObject
    private Object binding;

    public volatile float[] orientation;
    public volatile float[] rotation;

    @Implementation
    protected void createNative() {
        ReflectionHelpers.setField(binding, "nativePtr", NativeEngine.create(this));
    }

    @Implementation
    protected void destroyNative() {
        NativeEngine.release(ReflectionHelpers.<Long>getField(binding, "nativePtr"));
    }

    @Implementation
    protected void onDeviceOrientationChanged(float[] orientation) {
        this.orientation = orientation.clone();
    }

    @Implementation
    protected void onDeviceRotationChanged(float[] rotation) {
        this.rotation = rotation.clone();
    }
}
