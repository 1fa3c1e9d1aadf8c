package com.evvivo.common;

/**
 * A platform service that the engine drives by name through ServiceManagerInternal.
 */
public interface PlatformService {
    long initialize(long nativePtr);

    boolean start();

    void stop();

    void destroy();

    boolean isStarted();

    enum State {
        STARTED, STOPPED
    }
}
