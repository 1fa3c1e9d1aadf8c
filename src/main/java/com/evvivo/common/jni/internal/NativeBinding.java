package com.evvivo.common.jni.internal;

/**
 * The Java side of an engine object: createNative makes its native counterpart, whose handle
 * getNativePtr returns, and destroyNative releases it.
 */
public interface NativeBinding {
    long getNativePtr();

    void createNative();

    void destroyNative();
}
