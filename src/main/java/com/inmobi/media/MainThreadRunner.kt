/*
 * Runs blocks on the main thread, where listener callbacks are delivered.
 */
package com.inmobi.media

import android.os.Handler
import android.os.Looper

internal object MainThreadRunner {
    fun post(block: () -> Unit) {
        Handler(Looper.getMainLooper()).post(block)
    }
}
