/*
 * Hands out a Camera2 request builder, which may be null, and applies a finished capture request.
 */
package com.evvivo.common.camera.internal;

import android.hardware.camera2.CaptureRequest;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

interface CaptureRequestProvider {
    @Nullable
    CaptureRequest.Builder getRequestBuilder();

    void applyRequest(@NonNull final CaptureRequest captureRequest);
}
