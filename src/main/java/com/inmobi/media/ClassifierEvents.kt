/*
 * Reports a classifier event with the values it has: null values are left out of the payload.
 */
package com.inmobi.media

internal object ClassifierEvents {
    fun report(
        eventName: String,
        source: String? = null,
        code: Int? = null,
        latencyMs: Long? = null,
        internalErrorCode: Short? = null,
    ) {
        val payload = listOfNotNull(
            source?.let { "source" to it },
            code?.let { "errorCode" to it },
            latencyMs?.let { "latency" to it },
            internalErrorCode?.let { "internalErrorCode" to it },
        ).toMap()
        TelemetryEvents.track(eventName, payload)
    }
}
