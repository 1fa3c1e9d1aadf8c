/*
 * Wraps the android.hardware.Camera parameter API for torch, zoom, focus mode and camera-facing
 * queries, and also holds a chosen primary and secondary camera position. Each camera method takes
 * the Camera as an argument, reads its Parameters, changes them and writes them back with
 * setParameters. A null camera makes the setters do nothing and the getters return defaults:
 * false, 1, ONCE or an empty array. The two position fields are plain stored state and are never
 * applied to a camera here.
 */
package com.evvivo.common.camera.internal;

import android.hardware.Camera;
import android.util.Log;

import com.evvivo.common.camera.CameraSettings;

import java.util.ArrayList;
import java.util.List;

class CameraSettingsHolder {
    private static final String TAG = "DeviceCameraControl";

    /**
     * Set by the constructor and setPosition; secondaryPosition stays null until
     * setSecondaryPosition is called.
     */
    private CameraSettings.CameraPosition position;
    private CameraSettings.CameraPosition secondaryPosition;

    CameraSettingsHolder( final CameraSettings.CameraPosition position ) {
        super();
        this.position = position;
    }

    boolean isTorchOn( final Camera camera ) {
        boolean ret = false;
        if ( null != camera ) {
            final Camera.Parameters params = camera.getParameters();
            final String flashMode = params.getFlashMode();
            // getFlashMode can return null, and the null check keeps equals from being called on
            // it.
            ret = flashMode != null && flashMode.equals( Camera.Parameters.FLASH_MODE_TORCH );
        }
        return ret;
    }

    void setTorch( final Camera camera, final boolean on ) {
        if ( null != camera ) {
            final Camera.Parameters params = camera.getParameters();
            // Changes the mode only when the camera reports a flash mode and lists torch as
            // supported; otherwise the call is silently ignored, and switching off writes
            // FLASH_MODE_OFF.
            if ( null != params.getFlashMode() && params.getSupportedFlashModes().contains( Camera.Parameters.FLASH_MODE_TORCH ) ) {
                params.setFlashMode( on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF );
                camera.setParameters( params );
            }
        }
    }

    /**
     * zoom is a ratio such as 2.0, while getZoomRatios holds ratios times 100. The deviation is at
     * least 1 and equals 1 on an exact match, and the smallest one wins. Example: zoom 2 with
     * ratios [100,150,200] gives deviations 2, 1.33 and 1, so index 2 is chosen. closest starts at
     * zoom, so zoom at or below 1 keeps index 0.
     */
    void setZoom( final Camera camera, final float zoom ) {
        if ( null != camera ) {
            final Camera.Parameters params = camera.getParameters();
            if ( params.isZoomSupported() ) {
                int index = 0;
                float closest = zoom;
                final List<Integer> ratios = params.getZoomRatios();
                for ( int i = 0; i < ratios.size(); ++i ) {
                    final float deviation = Math.max( ratios.get( i ) / zoom / 100f, zoom * 100f / ratios.get( i ) );
                    if ( deviation < closest ) {
                        closest = deviation;
                        index = i;
                    }
                }

                params.setZoom( index );
                camera.setParameters( params );
            }
        }
    }

    /**
     * index points into getZoomRatios and is passed on unchecked, so the caller must keep it
     * within that list's range.
     */
    void setZoomIndex( final Camera camera, final int index ) {
        if ( null != camera ) {
            final Camera.Parameters params = camera.getParameters();
            if ( params.isZoomSupported() ) {
                params.setZoom( index );
                camera.setParameters( params );
            }
        }
    }

    boolean isZoomSupported( final Camera camera ) {
        return null != camera && camera.getParameters().isZoomSupported();
    }

    float getZoom( final Camera camera ) {
        float ret = 1f;
        if ( null != camera ) {
            final Camera.Parameters params = camera.getParameters();
            final List<Integer> ratios = params.getZoomRatios();
            if ( null != ratios ) {
                // Converts the current index to a ratio, e.g. 150 becomes 1.5; null ratios leave
                // the result at 1.
                ret = ratios.get( params.getZoom() ) / 100f;
            }
        }
        return ret;
    }

    float getMaxZoom( final Camera camera ) {
        float ret = 1f;
        // Takes the largest ratio divided by 100, starting from 1, so the result is never below 1.
        if ( null != camera && null != camera.getParameters().getZoomRatios() ) {
            for ( final Integer i: camera.getParameters().getZoomRatios() ) {
                ret = i / 100f > ret ? i / 100f : ret;
            }
        }
        return ret;
    }

    void setPosition( final CameraSettings.CameraPosition position ) {
        this.position = position;
    }

    /**
     * Uses the static Camera API, independent of any open camera or stored position. It adds one
     * name per hardware camera, so two back cameras give ["BACK","BACK"], and facings other than
     * back or front are skipped.
     */
    String[] getAvailablePositions() {
        final List<String> ret = new ArrayList<>( 2 );
        final int cameraCount = Camera.getNumberOfCameras();
        final Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        for ( int i = 0; i < cameraCount; ++i ) {
            Camera.getCameraInfo( i, cameraInfo );
            if ( cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK ) {
                ret.add( CameraSettings.CameraPosition.BACK.name() );
            }
            if ( cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ) {
                ret.add( CameraSettings.CameraPosition.FRONT.name() );
            }
        }

        return ret.toArray( new String[ret.size()] );
    }

    CameraSettings.CameraPosition getPosition() {
        return position;
    }

    /**
     * Maps ONCE to AUTO, CONTINUOUS to CONTINUOUS_VIDEO and OFF to FIXED. Any other value,
     * including null, falls back to AUTO but takes the non-ONCE branch, so autofocus is cancelled
     * rather than started.
     */
    void setFocusMode( final Camera camera, final CameraSettings.CameraFocusMode focusMode ) {
        if ( null != camera ) {
            final Camera.Parameters params = camera.getParameters();
            String platformFocusMode = Camera.Parameters.FOCUS_MODE_AUTO;

            if ( focusMode == CameraSettings.CameraFocusMode.ONCE ) {
                platformFocusMode = Camera.Parameters.FOCUS_MODE_AUTO;
            }
            else if ( focusMode == CameraSettings.CameraFocusMode.CONTINUOUS ) {
                platformFocusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO;
            }
            else if ( focusMode == CameraSettings.CameraFocusMode.OFF ) {
                platformFocusMode = Camera.Parameters.FOCUS_MODE_FIXED;
            }

            if ( params.getSupportedFocusModes().contains( platformFocusMode ) ) {
                // Errors from setParameters or the autofocus calls are logged and not passed to
                // the caller.
                try {
                    params.setFocusMode( platformFocusMode );
                    // The focus areas are cleared only when the camera supports them.
                    // setParameters must run before autoFocus so that AUTO mode is active for the
                    // one-shot focus, whose callback only logs.
                    if ( focusMode == CameraSettings.CameraFocusMode.ONCE ) {
                        if ( params.getMaxNumFocusAreas() > 0 ) {
                            params.setFocusAreas( null );
                        }
                        camera.setParameters( params );
                        camera.autoFocus( new Camera.AutoFocusCallback() {
                            public void onAutoFocus( boolean success, Camera focusedCamera ) {
                                Log.i( TAG, "Autofocus Ok" );
                            }
                        } );
                    }
                    else {
                        // For continuous or fixed modes, any autofocus cycle already running is
                        // cancelled after the new mode is applied.
                        camera.setParameters( params );
                        camera.cancelAutoFocus();
                    }
                } catch ( Exception e ) {
                    Log.w( TAG, "Could not set focus mode", e );
                }
            }
            else {
                // When the mode is unsupported, no parameter changes and only a warning is logged.
                Log.w( TAG, "Could not set focus mode" );
            }

        }
    }

    /**
     * This is the reverse of setFocusMode's mapping. Any platform mode other than auto or fixed,
     * such as continuous-picture or macro, is reported as CONTINUOUS.
     */
    CameraSettings.CameraFocusMode getFocusMode( final Camera camera ) {
        CameraSettings.CameraFocusMode ret = CameraSettings.CameraFocusMode.ONCE;
        if ( null != camera ) {
            final Camera.Parameters params = camera.getParameters();
            if ( Camera.Parameters.FOCUS_MODE_AUTO.equals( params.getFocusMode() ) ) {
                ret = CameraSettings.CameraFocusMode.ONCE;
            }
            else if ( Camera.Parameters.FOCUS_MODE_FIXED.equals( params.getFocusMode() ) ) {
                ret = CameraSettings.CameraFocusMode.OFF;
            }
            else {
                ret = CameraSettings.CameraFocusMode.CONTINUOUS;
            }
        }
        return ret;
    }

    /**
     * Lists enum names in the fixed order ONCE, CONTINUOUS, OFF, for only those modes the camera
     * supports.
     */
    String[] getSupportedFocusModes( final Camera camera ) {
        final List<String> ret = new ArrayList<>( 2 );
        if ( null != camera ) {
            final Camera.Parameters params = camera.getParameters();
            if ( params.getSupportedFocusModes().contains( Camera.Parameters.FOCUS_MODE_AUTO ) ) {
                ret.add( CameraSettings.CameraFocusMode.ONCE.name() );
            }
            if ( params.getSupportedFocusModes().contains( Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO ) ) {
                ret.add( CameraSettings.CameraFocusMode.CONTINUOUS.name() );
            }
            if ( params.getSupportedFocusModes().contains( Camera.Parameters.FOCUS_MODE_FIXED ) ) {
                ret.add( CameraSettings.CameraFocusMode.OFF.name() );
            }
        }

        return ret.toArray( new String[ret.size()] );
    }


    void setSecondaryPosition( final CameraSettings.CameraPosition position ) {
        this.secondaryPosition = position;
    }

    CameraSettings.CameraPosition getSecondaryPosition() { return secondaryPosition; }
}
