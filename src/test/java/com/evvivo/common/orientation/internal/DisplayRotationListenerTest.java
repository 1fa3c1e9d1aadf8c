/*
 * Checks that DisplayRotationListener hands each added listener the display's current rotation as
 * soon as it is added. After that, an orientation callback passes on a new rotation only when the
 * display rotation has changed.
 */
package com.evvivo.common.orientation.internal;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.SensorManager;
import android.view.Surface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DisplayRotationListenerTest {

    @Test
    public void listenersHearTheRotationAtOnceAndOnEachChange() {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final DisplayRotationListener rotationListener = new DisplayRotationListener(activity, SensorManager.SENSOR_DELAY_NORMAL);
        final List<Integer> first = new ArrayList<>();
        final List<Integer> second = new ArrayList<>();
        rotationListener.addListener(first::add);
        rotationListener.addListener(second::add);
        // Nothing has turned yet, so the single entry is ROTATION_0, delivered by addListener
        // itself.
        assertEquals(List.of(Surface.ROTATION_0), first);

        shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        rotationListener.onOrientationChanged(90);
        // 95 degrees leaves the display at ROTATION_90, so no second ROTATION_90 is appended to
        // either list.
        rotationListener.onOrientationChanged(95);
        assertEquals(List.of(Surface.ROTATION_0, Surface.ROTATION_90), first);
        assertEquals(List.of(Surface.ROTATION_0, Surface.ROTATION_90), second);
    }
}
