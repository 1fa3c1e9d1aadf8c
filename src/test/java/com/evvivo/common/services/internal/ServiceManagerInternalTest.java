/*
 * Tests ServiceManagerInternal with a lookup that knows one name. A fake PlatformService logs each
 * lifecycle call into calls, so the order and count of calls can be compared exactly.
 */
package com.evvivo.common.services.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.evvivo.common.PlatformService;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class ServiceManagerInternalTest {
    private final List<String> calls = new ArrayList<>();

    private final PlatformService service = new PlatformService() {
        private boolean started;

        public long initialize(long nativePtr) {
            calls.add("initialize");
            // Returning the pointer plus one shows that initService hands back the service's own
            // result: 5 gives 6.
            return nativePtr + 1;
        }

        public boolean start() {
            calls.add("start");
            started = true;
            return true;
        }

        public void stop() {
            calls.add("stop");
            started = false;
        }

        public void destroy() {
            calls.add("destroy");
        }

        public boolean isStarted() {
            return started;
        }
    };

    private final ServiceManagerInternal services = new ServiceManagerInternal(name -> "known".equals(name) ? service : null);

    @Test
    public void unknownNamesGetNoService() {
        // An unknown name yields handle 0 and a failed start, and stop and teardown reach no
        // service.
        assertEquals(0, services.initService("unknown", 5));
        assertFalse(services.startService("unknown"));
        assertFalse(services.startService("never initialized"));
        services.stopService("unknown");
        services.teardownService("unknown");
        assertTrue(calls.isEmpty());
    }

    @Test
    public void servicesStartOnceStopOnlyWhenStartedAndAreNotTornDownWhileStarted() {
        assertEquals(6, services.initService("known", 5));
        services.stopService("known");
        assertTrue(services.startService("known"));
        // A second start on a started service returns false without calling start again.
        assertFalse(services.startService("known"));
        services.teardownService("known");
        // Teardown is skipped while the service runs, so it stays registered and destroy is not
        // called; of the two stops, only the first reaches the service.
        assertSame(service, services.getService("known"));
        services.stopService("known");
        services.stopService("known");
        assertEquals(List.of("initialize", "start", "stop"), calls);
    }
}
