package com.evvivo.common.services.sensors.internal;

/**
 * Adaptive low-pass filter: the smoothing strength scales with how far the raw value is from the
 * filtered one.
 */
final class LowPassFilter {
    private final int alpha;

    LowPassFilter(int alpha) throws IllegalArgumentException {
        if (alpha < 1 || alpha > 360) {
            throw new IllegalArgumentException("Alpha need to be between 1 and 360");
        }
        this.alpha = alpha;
    }

    void filter(float[] raw, float[] filtered) {
        for (int i = 0; i < raw.length; i++) {
            // With alpha 25, filtered 0 and raw 5, speed is 0.2 and filtered becomes 1. With raw
            // 30, speed is 1.2, so filtered jumps straight to 30.
            float speed = Math.abs(raw[i] - filtered[i]) / alpha;
            if (speed >= 1.0f) {
                filtered[i] = raw[i];
            } else {
                filtered[i] += speed * (raw[i] - filtered[i]);
            }
        }
    }
}
