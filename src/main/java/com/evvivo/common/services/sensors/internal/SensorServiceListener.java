package com.evvivo.common.services.sensors.internal;

/**
 * SensorService calls these after every start and every stop.
 */
public interface SensorServiceListener {
    void onSensorServiceStarted();
    void onSensorServiceStopped();
}
