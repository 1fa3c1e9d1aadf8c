/*
 * Bridges the camera to native code. The constructor creates the native counterpart of the engine
 * camera that cameraPtr points at; its handle is exposed through getNativePtr. Preview frames,
 * the field of view and the camera's flags are passed to native methods.
 */
package com.evvivo.common.camera.internal;

import com.evvivo.common.annotations.internal.Reflective;
import com.evvivo.common.jni.internal.NativeBinding;

final class AndroidCameraInterface implements NativeBinding {

    @Reflective
    private long nativePtr;

    @Reflective
    private final long cameraPtr;

    AndroidCameraInterface(long cameraPtr) {
        this.cameraPtr = cameraPtr;
        createNative();
    }

    @Override
    public long getNativePtr() {
        return nativePtr;
    }

    @Override
    public native void createNative();

    @Override
    public native void destroyNative();

    native void setTargetTextureId(int textureId);

    native void setCoreRendering(boolean enabled);

    native void setCameraLandscape(boolean landscape);

    native void setCameraMirrored(boolean mirrored);

    native void setSensorPositioning(boolean rearFlipped, boolean frontFlipped);

    native void updateCameraFieldOfView(float fieldOfView);

    native void stopCamera();

    /**
     * Hands one preview frame, the camera's NV21 bytes of the given size, to the engine.
     */
    native void onPreviewFrame(byte[] data, int width, int height);
}
