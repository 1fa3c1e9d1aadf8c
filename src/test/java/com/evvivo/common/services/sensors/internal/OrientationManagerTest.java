/*
 * Tests OrientationManager on Robolectric's sensor manager. The tests check which sensors it
 * registers depending on the gyroscope feature, and that it registers them only while started and
 * holding listeners. They also check how it filters repeated accuracy values, and that its worker
 * thread survives listener churn but ends once the shared GlobalTicker stops. Sensors are added to
 * the shadow before the manager is built.
 */
package com.evvivo.common.services.sensors.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.evvivo.common.rendering.internal.GlobalTicker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OrientationManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final ShadowSensorManager sensors = shadowOf(context.getSystemService(SensorManager.class));

    private Sensor addSensor(int type) {
        final Sensor sensor = ShadowSensor.newInstance(type);
        sensors.addSensor(sensor);
        return sensor;
    }

    /**
     * The feature flag is set before construction, so it is already in place when the manager is
     * built.
     */
    private OrientationManager manager(boolean gyroscope) {
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_GYROSCOPE, gyroscope);
        return new OrientationManager(context, SensorManager.SENSOR_DELAY_GAME);
    }

    /**
     * GlobalTicker.INSTANCE is shared, so stopping it here keeps a started ticker from carrying
     * into the next test.
     */
    @After
    public void stopTicker() {
        GlobalTicker.INSTANCE.stop();
    }

    @Test
    public void sensorsRunOnlyWhileStartedWithListeners() {
        final Sensor rotationVector = addSensor(Sensor.TYPE_ROTATION_VECTOR);
        final OrientationManager manager = manager(true);
        final SensorServiceTest.Recorder listener = new SensorServiceTest.Recorder();
        manager.start();
        // Started but with no listeners, the manager registers nothing.
        assertTrue(sensors.getListeners().isEmpty());
        manager.addListener(listener);
        assertTrue(sensors.hasListener(sensors.getListeners().get(0), rotationVector));
        manager.removeListener(listener);
        assertTrue(sensors.getListeners().isEmpty());
        manager.stop();
        // While stopped, adding a listener registers nothing; registration waits for start.
        manager.addListener(listener);
        assertTrue(sensors.getListeners().isEmpty());
        manager.start();
        assertEquals(1, sensors.getListeners().size());
        manager.stop();
        assertTrue(sensors.getListeners().isEmpty());
    }

    @Test
    public void devicesWithoutGyroscopeUseCompassAndAccelerometer() {
        final Sensor accelerometer = addSensor(Sensor.TYPE_ACCELEROMETER);
        final Sensor magnetic = addSensor(Sensor.TYPE_MAGNETIC_FIELD);
        final OrientationManager manager = manager(false);
        final SensorServiceTest.Recorder listener = new SensorServiceTest.Recorder();
        manager.addListener(listener);
        manager.start();
        final List<SensorEventListener> registered = sensors.getListeners();
        assertEquals(2, registered.size());
        // Either order of registration is accepted, so each sensor is looked for in both
        // registered listeners.
        assertTrue(sensors.hasListener(registered.get(0), magnetic) || sensors.hasListener(registered.get(1), magnetic));
        assertTrue(sensors.hasListener(registered.get(0), accelerometer) || sensors.hasListener(registered.get(1), accelerometer));

        for (SensorEventListener sensorListener : registered) {
            sensorListener.onAccuracyChanged(accelerometer, SensorManager.SENSOR_STATUS_ACCURACY_LOW);
            // Each registered listener reports the same LOW accuracy twice, and LOW is still what
            // the recorder ends up with.
            sensorListener.onAccuracyChanged(accelerometer, SensorManager.SENSOR_STATUS_ACCURACY_LOW);
        }
        assertEquals(SensorManager.SENSOR_STATUS_ACCURACY_LOW, listener.accuracy);
        // Resetting to the recorder's initial -1 shows whether the next report reaches it at all.
        listener.accuracy = -1;
        for (SensorEventListener sensorListener : registered) {
            sensorListener.onAccuracyChanged(accelerometer, SensorManager.SENSOR_STATUS_ACCURACY_LOW);
        }
        assertEquals("an unchanged accuracy is not dispatched again", -1, listener.accuracy);
        manager.stop();
    }

    @Test
    public void workerRunsWhileListenersChangeAndEndsOnceTheTickerStops() throws InterruptedException {
        addSensor(Sensor.TYPE_ROTATION_VECTOR);
        final OrientationManager manager = manager(true);
        final SensorServiceTest.Recorder listener = new SensorServiceTest.Recorder();
        GlobalTicker.INSTANCE.start();
        manager.addListener(listener);
        manager.start();
        // The worker thread is read from the manager's private instance field so its liveness can
        // be checked directly.
        final Thread worker = ReflectionHelpers.<SensorInstanceManager>getField(manager, "instance").worker;
        for (int i = 0; i < 300; i++) {
            final SensorServiceTest.Recorder other = new SensorServiceTest.Recorder();
            manager.addListener(other);
            // Sleeping 1 ms per cycle spreads the 300 add and remove pairs over time, so they
            // overlap the running worker.
            Thread.sleep(1);
            manager.removeListener(other);
        }
        assertTrue("listeners added and removed while it runs leave the worker running", worker.isAlive());
        GlobalTicker.INSTANCE.stop();
        worker.join(5000);
        assertFalse(worker.isAlive());
        final int rotations = listener.rotations;
        // No sensor event is sent here, so the counted rotations were delivered by the worker
        // while the ticker ran.
        assertTrue(rotations > 0);
        Thread.sleep(50);
        // The count is unchanged 50 ms later, so nothing is delivered once the worker has ended.
        assertEquals(rotations, listener.rotations);
        manager.stop();
    }

    @Test
    public void lowPassFilterSmoothsSmallStepsAndTakesLargeOnesWhole() {
        assertThrows(IllegalArgumentException.class, () -> new LowPassFilter(0));
        assertThrows(IllegalArgumentException.class, () -> new LowPassFilter(361));
        final float[] filtered = new float[2];
        new LowPassFilter(25).filter(new float[] { 5f, 30f }, filtered);
        // With 25 passed to the constructor, a step of 5 comes out as 1 while a step of 30 passes
        // whole; 0 and 361 are both rejected.
        assertEquals(1f, filtered[0], 0.0001f);
        assertEquals(30f, filtered[1], 0f);
    }
}
