/*
 * Records SDK events. There is no telemetry server here, so each event goes to the Android log.
 */
package com.inmobi.media

import android.util.Log

internal object TelemetryEvents {
    fun track(eventName: String, payload: Map<String, Any>) {
        Log.i("InMobiTelemetry", "$eventName $payload")
    }
}
