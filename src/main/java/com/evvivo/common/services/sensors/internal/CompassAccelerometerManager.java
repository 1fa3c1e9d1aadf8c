package com.evvivo.common.services.sensors.internal;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.support.annotation.NonNull;
import android.util.Log;

/**
 * Provides orientation on devices without a gyroscope. Magnetic-field and accelerometer readings
 * arrive on separate listeners and are each low-pass filtered into the current worker's buffers.
 * The worker loop then combines both vectors into a rotation matrix. Only the magnetometer's
 * accuracy is forwarded, and only when it changes.
 */
final class CompassAccelerometerManager extends SensorInstanceManager {

    private static final String tag = "CompassAccelerometerMng";
    /**
     * Starts at -1 so that the first reported accuracy differing from it is dispatched, after
     * which only changes are passed on.
     */
    private int lastAccuracy = -1;
    private SensorEventListener magneticListener = new SensorEventListener() {
        public void onSensorChanged(SensorEvent sensorEvent) {
            // The worker is null before start and after stop, so readings that arrive then are
            // logged and dropped.
            if (worker != null) {
                ((CompassWorker) worker).filterMagnetic(sensorEvent.values);
            } else {
                Log.w(tag, "Sensor Worker is not available.");
            }
        }

        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            if (accuracy != lastAccuracy) {
                lastAccuracy = accuracy;
                orientationManager.dispatchAccuracy(accuracy);
            }
        }
    };
    private SensorEventListener accelerometerListener = new SensorEventListener() {
        public void onSensorChanged(SensorEvent sensorEvent) {
            if (worker != null) {
                ((CompassWorker) worker).filterAccelerometer(sensorEvent.values);
            } else {
                Log.w(tag, "Sensor Worker is not available.");
            }
        }

        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            //do nothing
        }
    };

    CompassAccelerometerManager(@NonNull Context context, @NonNull OrientationManager orientationManager) {
        super(context, orientationManager);
    }

    @Override
    protected SensorWorker createWorker(@NonNull Context context, @NonNull OrientationManager orientationManager) {
        return new CompassWorker(context, orientationManager);
    }

    @Override
    protected void registerSensors() {
        SensorManager sm = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        if (sm != null) {
            // Both sensors use the manager's shared rate, so the two filtered vectors are
            // refreshed at a similar pace.
            sm.registerListener(magneticListener, sm.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), orientationManager.sensorRate);
            sm.registerListener(accelerometerListener, sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), orientationManager.sensorRate);
        }
    }

    @Override
    protected void unregisterSensors() {
        SensorManager sm = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        if (sm != null) {
            // Both listeners must be removed, or one sensor would keep delivering events after
            // stop.
            sm.unregisterListener(magneticListener);
            sm.unregisterListener(accelerometerListener);
        }
    }

    static class CompassWorker extends SensorWorker {
        /**
         * Static, so every CompassWorker shares one filter. It holds only alpha (25), and the
         * filtered state lives in each worker's own arrays.
         */
        private static final LowPassFilter filter = new LowPassFilter(25);
        private float[] magneticValues;
        private float[] accelerometerValues;
        /**
         * Receives the inclination matrix that getRotationMatrix fills alongside the rotation
         * matrix. It is 16 floats so the output has 4x4 form.
         */
        private final float[] inclinationMatrix = new float[16];

        CompassWorker(@NonNull Context context, @NonNull OrientationManager orientationManager) {
            super(context, orientationManager);
            // A new worker starts with zero vectors, so filtering after each start begins from
            // zero rather than from the last readings.
            accelerometerValues = new float[3];
            magneticValues = new float[3];
        }

        @Override
        void updateRotationMatrix() {
            // Combines the current filtered gravity and geomagnetic vectors into rotationMatrix,
            // which is 16 floats and so is written as a 4x4 matrix.
            SensorManager.getRotationMatrix(rotationMatrix, inclinationMatrix, accelerometerValues, magneticValues);
        }

        void filterAccelerometer(float[] raw) {
            filter.filter(raw, accelerometerValues);
        }

        void filterMagnetic(float[] raw) {
            filter.filter(raw, magneticValues);
        }
    }
}
