package com.evvivo.common.annotations.internal;

/**
 * Marks what the native engine reaches over JNI.
 */
public @interface Exposed {
}
