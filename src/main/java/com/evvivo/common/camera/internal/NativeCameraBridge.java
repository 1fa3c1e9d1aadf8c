package com.evvivo.common.camera.internal;

/**
 * The engine's calls on a camera beside those of CameraControl.
 */
interface NativeCameraBridge {
    long createNativeCamera( long nativePtr );

    boolean startCamera();

    void stopCamera();

    void destroy();

    void setTextureId( int textureId );

    boolean supportsManualFocusDistance();

    float getManualFocusDistance();

    void setManualFocusDistance( float diopters );
}
