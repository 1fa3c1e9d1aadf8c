package com.evvivo.common.services.internal;

import com.evvivo.common.PlatformService;

/**
 * Creates the platform service registered under a name; ServiceManagerInternal's caller hands it in.
 */
public interface ServiceFactory {
    PlatformService createService(String name);
}
