/*
 * Stands in for the native engine, which is not rebuilt here: the engine side of
 * AndroidCameraInterface's native methods, as a Robolectric shadow. createNative sets the binding's
 * nativePtr to a new handle for the engine camera that cameraPtr names, each call keeps what it
 * received, and destroyNative releases the handle.
 */
package com.evvivo.common.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(className = "com.evvivo.common.camera.internal.AndroidCameraInterface", isInAndroidSdk = false)
public class EngineCamera {
    @RealObject
    private Object binding;

    public long cameraPtr;
    public int textureId;
    public boolean coreRendering;
    public boolean landscape;
    public boolean mirrored;
    public boolean rearFlipped;
    public boolean frontFlipped;
    public float fieldOfView;
    public boolean stopped;
    public int frames;
    public byte[] lastFrame;
    public int frameWidth;
    public int frameHeight;

    @Implementation
    protected void createNative() {
        cameraPtr = ReflectionHelpers.<Long>getField(binding, "cameraPtr");
        ReflectionHelpers.setField(binding, "nativePtr", NativeEngine.create(this));
    }

    @Implementation
    protected void destroyNative() {
        NativeEngine.release(ReflectionHelpers.<Long>getField(binding, "nativePtr"));
    }

    @Implementation
    protected void setTargetTextureId(int textureId) {
        this.textureId = textureId;
    }

    @Implementation
    protected void setCoreRendering(boolean enabled) {
        coreRendering = enabled;
    }

    @Implementation
    protected void setCameraLandscape(boolean landscape) {
        this.landscape = landscape;
    }

    @Implementation
    protected void setCameraMirrored(boolean mirrored) {
        this.mirrored = mirrored;
    }

    @Implementation
    protected void setSensorPositioning(boolean rearFlipped, boolean frontFlipped) {
        this.rearFlipped = rearFlipped;
        this.frontFlipped = frontFlipped;
    }

    @Implementation
    protected void updateCameraFieldOfView(float fieldOfView) {
        this.fieldOfView = fieldOfView;
    }

    @Implementation
    protected void stopCamera() {
        stopped = true;
    }

    @Implementation
    protected void onPreviewFrame(byte[] data, int width, int height) {
        frames++;
        lastFrame = data.clone();
        frameWidth = width;
        frameHeight = height;
    }
}
