/*
 * What is known of the on-device Gemini model: whether the device supports it, whether an
 * availability check runs, and when the model was last confirmed available (elapsedRealtime, 0
 * before any confirmation).
 */
package com.inmobi.media

import android.os.SystemClock
import kotlinx.coroutines.launch
import ondevice.gemini.OnDeviceGemini

internal object GeminiModelStatus {
    val isSupported: Boolean
        get() = OnDeviceGemini.isSupported

    @Volatile
    var isChecking = false

    @Volatile
    var lastAvailableAtMs = 0L

    /** True when a confirmation within the last 15 minutes stands and no check is running. */
    val isConfirmed: Boolean
        get() = !isChecking && lastAvailableAtMs > 0L && SystemClock.elapsedRealtime() - lastAvailableAtMs < 900000L

    /** Starts one availability check in the background, unless one is running. */
    fun refresh() {
        synchronized(this) {
            if (isChecking) return
            isChecking = true
        }
        SdkCoroutineScopes.queueScope.launch {
            try {
                if (OnDeviceGemini.checkAvailability()) lastAvailableAtMs = SystemClock.elapsedRealtime()
            } finally {
                isChecking = false
            }
        }
    }
}
