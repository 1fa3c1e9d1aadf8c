/*
 * Turns orientation sensor events into display rotation changes. On each sensor callback it reads
 * the activity's current display rotation and notifies registered listeners only when that
 * rotation differs from the last one seen. Newly added listeners get the current rotation
 * immediately. start and stop switch sensor delivery on and off.
 */
package com.evvivo.common.orientation.internal;

import android.app.Activity;
import android.content.Context;
import android.view.OrientationEventListener;

import java.util.HashSet;

public class DisplayRotationListener extends OrientationEventListener{

    private HashSet<OrientationListener> listeners;
    private Activity activity;

    /**
     * Starts at 0, the value of ROTATION_0, so a first event with the display in its natural
     * rotation notifies no one.
     */
    private int lastRotation;

    public DisplayRotationListener(final Context context, final int updateRate) {
        super(context, updateRate);
        // The context must be an Activity; any other context makes this cast throw.
        this.activity = (Activity) context;
        this.listeners = new HashSet<>();
    }

    public void addListener(final OrientationListener orientationListener) {
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        orientationListener.onRotationChanged(rotation);
        // Because listeners is a HashSet, adding a listener twice registers it once, but it still
        // gets the immediate callback each time.
        listeners.add(orientationListener);
    }

    public void removeListener(final OrientationListener orientationListener) {
        listeners.remove(orientationListener);
    }

    @Override
    public void onOrientationChanged(int orientation) {
        int currentRotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        if(currentRotation != lastRotation) {
            lastRotation = currentRotation;
            for(OrientationListener listener : listeners) {
                if(listener != null)
                listener.onRotationChanged(currentRotation);
            }
        }
    }

    public void start() {
        enable();
    }

    public void stop() {
        disable();
    }
}
