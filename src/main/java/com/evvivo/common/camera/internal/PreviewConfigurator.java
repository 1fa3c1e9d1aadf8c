/*
 * startPreview writes the stored size into the camera's parameters before starting the preview,
 * and stopPreview detaches the frame callback before stopping. Both the size and the interface
 * must be set before startPreview; previewSize is dereferenced at once.
 */
package com.evvivo.common.camera.internal;

import android.hardware.Camera;

import com.evvivo.common.camera.CameraSize;

/**
 * Runs the camera's preview at the chosen size and hands each preview frame to the camera interface.
 */
@SuppressWarnings( "deprecation" )
class PreviewConfigurator {
    private CameraSize             previewSize;
    private AndroidCameraInterface cameraInterface;

    void setPreviewSize( final CameraSize previewSize ) {
        this.previewSize = previewSize;
    }

    CameraSize getPreviewSize() {
        return previewSize;
    }

    void setCameraInterface( final AndroidCameraInterface cameraInterface ) {
        this.cameraInterface = cameraInterface;
    }

    void startPreview( final Camera camera ) {
        final Camera.Parameters params = camera.getParameters();
        params.setPreviewSize( previewSize.getWidth(), previewSize.getHeight() );
        camera.setParameters( params );
        final int width = previewSize.getWidth();
        final int height = previewSize.getHeight();
        // Width and height are copied before this point, so a later setPreviewSize leaves a
        // running preview's reported size unchanged. cameraInterface is read at each frame.
        camera.setPreviewCallback( new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame( byte[] data, Camera camera ) {
                cameraInterface.onPreviewFrame( data, width, height );
            }
        } );
        camera.startPreview();
    }

    void stopPreview( final Camera camera ) {
        // Detaching first means no frame is forwarded once stopping has begun.
        camera.setPreviewCallback( null );
        camera.stopPreview();
    }
}
