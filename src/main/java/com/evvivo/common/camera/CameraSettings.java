/*
 * Groups the enums for choosing a camera's position, focus mode and resolution.
 */
package com.evvivo.common.camera;

public class CameraSettings {

    public enum CameraPosition {
        DEFAULT, BACK, FRONT
    }

    public enum CameraFocusMode {
        ONCE, CONTINUOUS, OFF
    }

    public enum CameraResolution {
        SD_640x480, HD_1280x720, FULL_HD_1920x1080, AUTO
    }
}
