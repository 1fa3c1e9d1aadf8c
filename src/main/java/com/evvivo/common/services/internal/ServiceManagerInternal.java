/*
 * Keeps a registry of platform services by name, creating each one through the factory and driving
 * it through initialize, start, stop and destroy. initService must come first for a name. The
 * other calls look the name up and do nothing, or return false, when no service is registered
 * under it.
 */
package com.evvivo.common.services.internal;

import com.evvivo.common.PlatformService;

import java.util.HashMap;
import java.util.Map;

public class ServiceManagerInternal {

    private final ServiceFactory serviceFactory;
    private Map<String, PlatformService> services;

    public ServiceManagerInternal(ServiceFactory serviceFactory) {
        this.services = new HashMap<>();
        this.serviceFactory = serviceFactory;
    }

    public PlatformService getService(String name) {
        return services.get(name);
    }

    public long initService(String name, long nativePtr) {
        // A second init for the same name replaces the stored instance. If the factory returns
        // null, the map holds null for that name, the null check below skips initialize and 0 is
        // returned.
        services.put(name, serviceFactory.createService(name));
        PlatformService platformService = services.get(name);
        long initializedPtr = 0;
        if (platformService != null) {
            initializedPtr = platformService.initialize(nativePtr);
        }

        return initializedPtr;
    }

    public boolean startService(String name) {
        PlatformService platformService = services.get(name);
        if (platformService != null) {
            // An already started service is not started again, so the call returns false rather
            // than the result of start().
            if (!platformService.isStarted()) {
                return platformService.start();
            }
        }
        return false;
    }

    public void stopService(String name) {
        PlatformService platformService = services.get(name);
        if (platformService != null) {
            if (platformService.isStarted()) {
                platformService.stop();
            }
        }
    }

    public void teardownService(String name) {
        PlatformService platformService = services.get(name);
        if (platformService != null) {
            if (!platformService.isStarted()) {
                platformService.destroy();
                services.remove(name);
            }
        }
    }

}
