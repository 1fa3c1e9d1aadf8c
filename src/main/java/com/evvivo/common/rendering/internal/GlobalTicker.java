package com.evvivo.common.rendering.internal;

/**
 * The running state of the engine's render loop, which starts and stops it.
 */
public enum GlobalTicker {
    INSTANCE;

    private volatile boolean running = false;

    public void start() {
        running = true;
    }

    public void stop() {
        running = false;
    }

    public boolean isRunning() {
        return running;
    }
}
