/*
 * Fans orientation, rotation and accuracy updates out to registered listeners, and runs the
 * underlying sensor source only while the state is STARTED and at least one listener exists. The
 * source is the rotation-vector path on devices that report a gyroscope and the
 * compass-plus-accelerometer path otherwise. start and stop touch the sensors only when listeners
 * are present, while addListener and removeListener start or stop them on the first addition or
 * the last removal.
 */
package com.evvivo.common.services.sensors.internal;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

final class OrientationManager {

    /**
     * Passed unchanged to SensorManager.registerListener by both sensor sources as the sampling
     * rate.
     */
    final int sensorRate;
    private final List<OrientationListener> listeners = new CopyOnWriteArrayList<>();
    private final SensorInstanceManager instance;
    private State state = State.INITIALIZED;

    OrientationManager(@NonNull Context context, int sensorRate) {
        this.sensorRate = sensorRate;
        if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_GYROSCOPE)) {
            instance = new RotationVectorManager(context, this);
        } else {
            instance = new CompassAccelerometerManager(context, this);
        }
    }

    void start() {
        state = State.STARTED;
        // With no listeners the sensors stay off; the first addListener while STARTED turns them
        // on.
        if (!listeners.isEmpty()) {
            instance.start();
        }
    }

    void stop() {
        state = State.STOPPED;
        if (!listeners.isEmpty()) {
            instance.stop();
        }
    }

    void destroy() {
        state = State.DESTROYED;
        listeners.clear();
    }

    void addListener(@NonNull OrientationListener listener) {
        // Checked before the add so that only the change from empty to one listener starts the
        // source.
        if (listeners.isEmpty()) {
            if (state == State.STARTED) {
                instance.start();
            }
        }
        // The list allows duplicates, so the same listener added twice is called twice and needs
        // two removals.
        listeners.add(listener);
    }

    void removeListener(@NonNull OrientationListener listener) {
        listeners.remove(listener);
        // Checked after the removal, so only the change to an empty list stops the source.
        if (listeners.isEmpty()) {
            if (state == State.STARTED) {
                instance.stop();
            }
        }
    }

    void dispatchOrientation(float[] orientation) {
        // Every listener receives the same array instance, which the worker overwrites on its next
        // pass.
        for (OrientationListener listener : listeners) {
            listener.onDeviceOrientationChanged(orientation);
        }
    }

    void dispatchAccuracy(int accuracy) {
        for (OrientationListener listener : listeners) {
            listener.onAccuracyChanged(accuracy);
        }
    }

    void dispatchRotation(float[] rotation) {
        for (OrientationListener listener : listeners) {
            listener.onDeviceRotationChanged(rotation);
        }
    }

    enum State {
        INITIALIZED, STARTED, STOPPED, DESTROYED
    }

    @Retention(RetentionPolicy.SOURCE)
    @interface Marker {
    }

}
