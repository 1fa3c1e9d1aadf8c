/*
 * Declares camera controls for torch, zoom (as a level, a ratio or an index), camera position and
 * focus mode, plus queries for their current values and supported options.
 */
package com.evvivo.common.camera.internal;

import com.evvivo.common.camera.CameraSettings;

public interface CameraControl {
    void setTorch( final boolean enabled );
    void setZoom( final float level );
    void setZoomRatio( final float ratio );
    void setZoomIndex( final int index );

    boolean isTorchOn();
    boolean isZoomSupported();
    float getZoomRatio();
    float getZoom();
    float getMaxZoom();

    void setPosition( final CameraSettings.CameraPosition position );
    CameraSettings.CameraPosition getPosition();
    /**
     * Available positions and supported focus modes are returned as string arrays rather than enum
     * values.
     */
    String[] getAvailablePositions();

    void setFocusMode( final CameraSettings.CameraFocusMode focusMode );
    CameraSettings.CameraFocusMode getFocusMode();
    String[] getSupportedFocusModes();

}
