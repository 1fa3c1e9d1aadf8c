/*
 * Tests SensorService end to end on a Robolectric activity that has a rotation vector sensor and
 * the gyroscope feature. The test reaches the service through a ServiceManagerInternal registry
 * and its engine binding through NativeEngine's handle table. Listener output arrives in Recorder,
 * which the worker thread writes and the test thread polls.
 */
package com.evvivo.common.services.sensors.internal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.evvivo.common.engine.EngineDeviceMotion;
import com.evvivo.common.engine.NativeEngine;
import com.evvivo.common.rendering.internal.GlobalTicker;
import com.evvivo.common.services.internal.ServiceManagerInternal;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class SensorServiceTest {

    /** Keeps what the worker thread hands it last. */
    static class Recorder implements OrientationListener {
        /**
         * Fields are volatile because the worker thread writes them while the test thread reads
         * them.
         */
        volatile int accuracy = -1;
        /**
         * Counts every delivery, so a duplicated report shows up even when the value is unchanged.
         */
        volatile int accuracies;
        volatile float[] orientation;
        volatile float[] rotation;
        volatile int rotations;

        public void onAccuracyChanged(int accuracy) {
            this.accuracy = accuracy;
            accuracies++;
        }

        public void onDeviceOrientationChanged(float[] orientation) {
            // Cloning keeps the recorded matrix fixed if the caller later writes into the array it
            // passed.
            this.orientation = orientation.clone();
        }

        public void onDeviceRotationChanged(float[] rotation) {
            this.rotation = rotation.clone();
            rotations++;
        }
    }

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final SensorManager sensorManager = activity.getSystemService(SensorManager.class);
    private final Sensor rotationVector = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);

    @Before
    public void addRotationVectorSensor() {
        shadowOf(sensorManager).addSensor(rotationVector);
        // The sensor and feature are in place before any test builds a service.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_GYROSCOPE, true);
    }

    @After
    public void stopTicker() {
        GlobalTicker.INSTANCE.stop();
    }

    @Test
    public void engineGetsDeviceMotionThroughTheServiceRegistry() throws InterruptedException {
        final SensorService service = new SensorService(activity, null);
        // The registry knows only DEVICE_MOTION and maps it to this service instance.
        final ServiceManagerInternal services = new ServiceManagerInternal(name -> SensorService.DEVICE_MOTION.equals(name) ? service : null);

        final long handle = services.initService(SensorService.DEVICE_MOTION, 9);
        // initService returns the binding's native handle, which NativeEngine maps to the
        // EngineDeviceMotion shadow holding what the engine received.
        final EngineDeviceMotion engine = NativeEngine.get(handle, EngineDeviceMotion.class);
        // The ticker is started first, as the worker delivers only while it runs.
        GlobalTicker.INSTANCE.start();
        assertTrue(services.startService(SensorService.DEVICE_MOTION));
        final Recorder listener = new Recorder();
        service.addListener(listener);
        // A turn of 30 degrees about the x axis.
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(rotationVector, new float[] { 0.2588f, 0f, 0f, 0.9659f }).build());
        final float[] rotation = { 0, -1, 0, 0, -0.866f, 0, 0.5f, 0, -0.5f, 0, -0.866f, 0, 0, 0, 0, 1 };
        final float[] orientation = { 1, 0, 0, 0, 0, 0.5f, 0.866f, 0, 0, -0.866f, 0.5f, 0, 0, 0, 0, 1 };
        // Delivery happens on the worker thread, so the test polls every 10 ms for at most 500
        // rounds (about 5 s) until rotation element 6 is within 0.01 of 0.5.
        for (int i = 0; i < 500 && (listener.rotation == null || Math.abs(listener.rotation[6] - 0.5f) > 0.01f); i++) {
            Thread.sleep(10);
        }
        assertArrayEquals(rotation, listener.rotation, 0.001f);
        assertArrayEquals(orientation, listener.orientation, 0.001f);
        // The engine receives the same orientation matrix as the listener.
        assertArrayEquals(orientation, engine.orientation, 0.001f);

        shadowOf(sensorManager).getListeners().get(0).onAccuracyChanged(rotationVector, SensorManager.SENSOR_STATUS_ACCURACY_HIGH);
        assertEquals(SensorManager.SENSOR_STATUS_ACCURACY_HIGH, listener.accuracy);
        service.removeListener(listener);
        // After removeListener, the LOW report no longer reaches the recorder, which keeps HIGH.
        shadowOf(sensorManager).getListeners().get(0).onAccuracyChanged(rotationVector, SensorManager.SENSOR_STATUS_ACCURACY_LOW);
        assertEquals(SensorManager.SENSOR_STATUS_ACCURACY_HIGH, listener.accuracy);

        services.stopService(SensorService.DEVICE_MOTION);
        assertTrue(shadowOf(sensorManager).getListeners().isEmpty());
        assertFalse(service.isStarted());
        // Teardown after stop removes the service from the registry and releases its native
        // handle, so both lookups return null.
        services.teardownService(SensorService.DEVICE_MOTION);
        assertNull(services.getService(SensorService.DEVICE_MOTION));
        assertNull(NativeEngine.get(handle, EngineDeviceMotion.class));
    }

    @Test
    public void aListenerAddedBeforeStartIsCalledOnce() {
        final SensorService service = new SensorService(activity, null);
        // initialize is called directly with 0, bypassing the registry.
        service.initialize(0);
        final Recorder listener = new Recorder();
        service.addListener(listener);
        service.start();
        // A listener added before start must not be registered twice: one accuracy report gives
        // exactly one delivery.
        shadowOf(sensorManager).getListeners().get(0).onAccuracyChanged(rotationVector, SensorManager.SENSOR_STATUS_ACCURACY_HIGH);
        service.stop();
        assertEquals(1, listener.accuracies);
    }
}
