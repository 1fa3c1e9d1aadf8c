/*
 * Provides orientation on gyroscope devices from one rotation-vector sensor. Each event's values
 * are handed to the current worker, whose loop converts them into a rotation matrix on every pass.
 * Sensor accuracy is forwarded to OrientationManager only when it differs from the last value
 * reported.
 */
package com.evvivo.common.services.sensors.internal;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.support.annotation.NonNull;
import android.util.Log;

/**
 * On devices that have a rotation_vector
 */
final class RotationVectorManager extends SensorInstanceManager {
    private static final String tag = "RotationVectorManager";
    /**
     * Starts at -1 so that the first accuracy differing from it is dispatched, after which only
     * changes pass through.
     */
    private int lastAccuracy = -1;

    private SensorEventListener sensorListener = new SensorEventListener() {

        public void onSensorChanged(SensorEvent sensorEvent) {
            // The worker is null outside start and stop, so events that arrive then are logged and
            // dropped.
            if (worker != null) {
                ((RotationVectorWorker) worker).setRotationVector(sensorEvent.values);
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

    RotationVectorManager(@NonNull Context context, @NonNull OrientationManager orientationManager) {
        super(context, orientationManager);
    }

    @Override
    protected void registerSensors() {
        SensorManager sm = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        if (sm != null) {
            // The same rate field as the compass path, so both sources sample at the same rate.
            sm.registerListener(
                    sensorListener,
                    sm.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR),
                    orientationManager.sensorRate
            );
        }
    }

    @Override
    protected void unregisterSensors() {
        SensorManager sm = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        if (sm != null) {
            sm.unregisterListener(sensorListener);
        }
    }

    @Override
    protected SensorWorker createWorker(@NonNull Context context, @NonNull OrientationManager orientationManager) {
        return new RotationVectorWorker(context, orientationManager);
    }

    static class RotationVectorWorker extends SensorWorker {
        /**
         * Holds zeros until the first sensor event replaces the array.
         */
        private volatile float[] rotationVector = new float[16];

        private RotationVectorWorker(@NonNull Context context, @NonNull OrientationManager orientationManager) {
            super(context, orientationManager);
        }

        @Override
        void updateRotationMatrix() {
            // rotationMatrix has 16 entries, so the vector is expanded into 4x4 form.
            SensorManager.getRotationMatrixFromVector(rotationMatrix, rotationVector);
        }

        void setRotationVector(float[] vector) {
            // Keeps a copy, as the framework reuses the event's array, and the worker thread reads
            // it on its next pass.
            rotationVector = vector.clone();
        }

    }
}
