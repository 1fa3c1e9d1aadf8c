package com.evvivo.common.services.sensors.internal;

import android.content.Context;
import android.hardware.SensorManager;

import com.evvivo.common.PlatformService;

import java.util.HashSet;

/**
 * A PlatformService whose initialize builds an OrientationManager at game rate and a native motion
 * interface, and returns that interface's native handle. start and stop switch the state, start or
 * stop the manager, attach or detach every listener in the set, and then notify the optional
 * SensorServiceListener. initialize must run before start or stop for the sensors to be driven.
 */
public class SensorService implements PlatformService {
    public static final String DEVICE_MOTION = "device_motion";
    private State state = State.STOPPED;

    private AndroidDeviceMotionInterface motionInterface;
    private HashSet<OrientationListener> listeners;
    private OrientationManager orientationManager;
    private final SensorServiceListener listener;
    private final Context context;

    public SensorService(Context context, SensorServiceListener listener) {
        this.listener = listener;
        this.context = context;
    }

    @Override
    public long initialize(long nativePtr) {
        orientationManager = new OrientationManager(context, SensorManager.SENSOR_DELAY_GAME);
        motionInterface = new AndroidDeviceMotionInterface();
        listeners = new HashSet<>();
        listeners.add(motionInterface);
        // This handle is what ServiceManagerInternal.initService returns for the service.
        return motionInterface.getNativePtr();
    }

    @Override
    public boolean start() {
        if (orientationManager != null) {
            state = State.STARTED;
            // The manager is marked started before listeners are attached, so the first
            // addListener below starts the sensor source.
            orientationManager.start();

            for (OrientationListener listener : listeners) {
                orientationManager.addListener(listener);
            }
        }

        if (listener != null) {
            listener.onSensorServiceStarted();
        }

        // Returns true even when initialize has not run and nothing was started.
        return true;
    }

    @Override
    public void stop() {
        if (orientationManager != null) {
            state = State.STOPPED;
            orientationManager.stop();
            // After orientationManager.stop() the manager is no longer STARTED, so these removals
            // do not stop the source a second time.
            for (OrientationListener listener : listeners) {
                orientationManager.removeListener(listener);
            }
        }
        if (listener != null) {
            listener.onSensorServiceStopped();
        }
    }

    @Override
    public void destroy() {
        if (orientationManager != null) {
            orientationManager.destroy();
            motionInterface.destroyNative();
        }
    }

    @Override
    public boolean isStarted() {
        return state.equals(State.STARTED);
    }

    public void addListener(OrientationListener listener) {
        listeners.add(listener);
        // A running service registers the listener with the manager at once, so it receives
        // updates right away; otherwise start registers it.
        if (isStarted()) {
            orientationManager.addListener(listener);
        }
    }

    public void removeListener(OrientationListener listener) {
        listeners.remove(listener);
        orientationManager.removeListener(listener);
    }
}
