/*
 * Stands in for the native engine, which is not rebuilt here: its table of native objects. Each
 * createNative of a Java binding gets a new handle here, destroyNative releases it, and the host
 * finds the engine side of a binding by the handle that the binding's getNativePtr returned.
 */
package com.evvivo.common.engine;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public final class NativeEngine {
    private static final AtomicLong lastHandle = new AtomicLong();
    private static final Map<Long, Object> objects = new ConcurrentHashMap<>();

    private NativeEngine() {
    }

    static long create(Object engineObject) {
        final long handle = lastHandle.incrementAndGet();
        objects.put(handle, engineObject);
        return handle;
    }

    static void release(long handle) {
        objects.remove(handle);
    }

    /**
     * The engine side of a live binding, or null once its handle was released.
     */
    public static <T> T get(long handle, Class<T> type) {
        return type.cast(objects.get(handle));
    }
}
