package com.evvivo.common.annotations.internal;

/**
 * Marks what the native engine reaches by reflection.
 */
public @interface Reflective {
}
