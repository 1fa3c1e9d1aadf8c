package com.evvivo.common.services.sensors.internal;

import android.content.Context;
import android.opengl.Matrix;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.evvivo.common.camera.internal.CameraUtils;
import com.evvivo.common.rendering.internal.GlobalTicker;

/**
 * Base for both sensor sources. start creates and starts a fresh worker thread and then registers
 * the sensors. stop unregisters them, then interrupts the worker, joins it and drops it. Each
 * worker loops by computing the device rotation matrix, deriving an orientation matrix and a
 * rotation matrix from it, and dispatching both through OrientationManager. The loop ends when the
 * worker is interrupted or the GlobalTicker is not running.
 */
abstract class SensorInstanceManager {

    final OrientationManager orientationManager;
    protected final Context context;
    /**
     * Set by start and cleared by stop. Sensor callbacks check it for null because events can
     * arrive outside that window.
     */
    @Nullable
    SensorWorker worker;

    SensorInstanceManager(@NonNull Context context, @NonNull OrientationManager orientationManager) {
        this.context = context;
        this.orientationManager = orientationManager;
    }

    void start() {
        // A new thread is made on every start because a Java Thread cannot be started twice.
        worker = createWorker(context, orientationManager);
        worker.start();
        // Registered after the worker is running so that the first sensor callback finds a worker.
        registerSensors();
    }

    void stop() {
        // Unregistering first stops new readings before the worker is torn down.
        unregisterSensors();
        if (worker != null) {
            worker.interrupt();
            try {
                // Waits for the loop to see the flag and return, so no dispatch follows stop.
                worker.join();
            } catch (InterruptedException exception) {
                Log.e("SensorInstanceManager", "Stopping the SensorWorker was interrupted." , exception);
            }
            worker = null;
        }
    }

    protected abstract void registerSensors();

    protected abstract void unregisterSensors();

    protected abstract SensorWorker createWorker(@NonNull Context context, @NonNull OrientationManager orientationManager);

    /**
     * Computes the device rotation matrix and dispatches the derived orientation and rotation
     * matrices to the OrientationManager.
     */
    public abstract static class SensorWorker extends Thread {
        float[] rotationMatrix = new float[16];
        /**
         * Scratch buffers are reused on every pass, so the loop does not allocate per frame.
         */
        private float[] tempMatrix = new float[16];
        private float[] resultMatrix = new float[16];
        private float[] rotatedMatrix = new float[16];
        /**
         * The loop tests this flag rather than the thread's interrupt status, and the overridden
         * interrupt() sets it.
         */
        private volatile boolean interrupted = false;
        private final OrientationManager orientationManager;
        private final Context context;

        SensorWorker(@NonNull Context context, @NonNull OrientationManager orientationManager) {
            super("SensorEventProcessor");
            this.context = context;
            this.orientationManager = orientationManager;
        }

        @Override
        public void interrupt() {
            super.interrupt();
            interrupted = true;
        }

        @Override
        public void run() {
            while (!interrupted) {
                updateRotationMatrix();

                // rotate the rotation matrix by 90 degrees around the x axis
                Matrix.setRotateM(tempMatrix, 0, 90.0f, 1, 0, 0);
                // Post-multiplying by a 90-degree x rotation gives the orientation matrix:
                // rotationMatrix times Rx(90).
                Matrix.multiplyMM(resultMatrix, 0, rotationMatrix, 0, tempMatrix, 0);

                orientationManager.dispatchOrientation(resultMatrix);

                // rotate by 180 degrees around the x axis for the rotation matrix
                Matrix.setRotateM(tempMatrix, 0, 180.0f, 1, 0, 0);
                // Pre-multiplying by a 180-degree x rotation gives the rotation matrix: Rx(180)
                // times rotationMatrix. The same resultMatrix array is overwritten after the
                // orientation dispatch, so listeners must finish with it during their callback.
                Matrix.multiplyMM(resultMatrix, 0, tempMatrix, 0, rotationMatrix, 0);

                // unless the device is in landscape, additionally rotate by -90 degrees around the z axis
                if (!CameraUtils.isDeviceLandscape(context)) {
                    Matrix.setRotateM(tempMatrix, 0, -90.0f, 0, 0, 1);
                    // multiplyMM leaves the result undefined where it overlaps an operand.
                    System.arraycopy(resultMatrix, 0, rotatedMatrix, 0, 16);
                    Matrix.multiplyMM(resultMatrix, 0, tempMatrix, 0, rotatedMatrix, 0);
                }

                // Dispatch the rotation matrix to the orientation listeners
                orientationManager.dispatchRotation(resultMatrix);

                // When the ticker is not running the thread ends on its own. Updates then stop
                // until the next start() creates a new worker.
                if (!GlobalTicker.INSTANCE.isRunning()) {
                    break;
                }
            }
        }

        /**
         * Updates the rotation matrix from the latest sensor values.
         */
        abstract void updateRotationMatrix();
    }
}
