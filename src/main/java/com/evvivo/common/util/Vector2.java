/*
 * Generic two-component holder whose public x and y can be read and written directly or filled by
 * the two-argument constructor.
 */
package com.evvivo.common.util;

import com.evvivo.common.annotations.internal.Exposed;
import com.evvivo.common.annotations.internal.Reflective;

@Exposed
public class Vector2<T> {
    @Exposed
    @Reflective
    public T x;

    @Exposed
    @Reflective
    public T y;

    @Exposed
    @Reflective
    public Vector2() {
    }

    @Exposed
    public Vector2(T xc, T yc) {
        this.x = xc;
        this.y = yc;
    }
}
