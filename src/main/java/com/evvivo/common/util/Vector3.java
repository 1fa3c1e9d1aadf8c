/*
 * Adds a public z component to Vector2, so x and y are the parent's fields.
 */
package com.evvivo.common.util;

import com.evvivo.common.annotations.internal.Exposed;
import com.evvivo.common.annotations.internal.Reflective;

@Exposed
public class Vector3<T> extends Vector2<T> {
    @Exposed
    @Reflective
    public T z;

    @Exposed
    @Reflective
    public Vector3() {
        // Leaves x, y and z null.
        super();
    }

    @Exposed
    public Vector3(T xc, T yc, T zc) {
        super(xc, yc);
        this.z = zc;
    }
}
