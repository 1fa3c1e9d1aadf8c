/*
 * Checks that Logger drops error and warn calls while disabled. Once enabled, it writes an info
 * call to the Android log with the given tag, level and message, which the test reads back through
 * Robolectric's ShadowLog.
 */
package com.evvivo.common.log.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LoggerTest {

    /**
     * setEnabled is static, so its setting outlives a test; resetting it here makes every test
     * start with logging off.
     */
    @After
    public void disable() {
        Logger.setEnabled(false);
    }

    @Test
    public void nothingIsLoggedUntilEnabled() {
        Logger.error("LoggerTest", "hidden");
        Logger.warn("LoggerTest", new IllegalStateException());
        assertTrue(ShadowLog.getLogsForTag("LoggerTest").isEmpty());

        Logger.setEnabled(true);
        Logger.info("LoggerTest", "shown");
        final ShadowLog.LogItem item = ShadowLog.getLogsForTag("LoggerTest").get(0);
        assertEquals(Log.INFO, item.type);
        assertEquals("shown", item.msg);
    }
}
