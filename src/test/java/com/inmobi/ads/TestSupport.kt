/*
 * Shared by the tests: a listener that records its callbacks, the config a test relies on, and a
 * wait that runs main-thread callbacks while background work goes on.
 */
package com.inmobi.ads

import android.os.Looper
import com.google.gson.Gson
import com.inmobi.media.AppForegroundTracker
import com.inmobi.media.ConfigRegistry
import com.inmobi.media.core.config.models.IntelligenceConfig
import com.inmobi.sdk.InMobiSdk
import org.junit.Assert.assertFalse
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The content-classifier config with InMobi ML on and the Android model at its defaults. */
const val ML = """"featureEnabled": true, "inmobiML": {"enabled": true, "model": {"a": {}}}"""

class RecordingListener : InMobiContentClassifierListener {
    val outcomes = mutableListOf<Any>()
    var offMainThread = false

    override fun onClassificationSuccess(classifier: InMobiContentClassifier, result: InMobiContentClassificationResult) {
        record(result)
    }

    override fun onClassificationFailure(classifier: InMobiContentClassifier, error: InMobiContentClassificationError) {
        record(error)
    }

    private fun record(outcome: Any) {
        if (Looper.myLooper() != Looper.getMainLooper()) offMainThread = true
        outcomes += outcome
    }

    /** Runs main-thread callbacks until [count] outcomes have come, or [ms] have passed. */
    fun await(count: Int = 1, ms: Long = 5_000): List<Any> {
        val deadline = System.currentTimeMillis() + ms
        while (outcomes.size < count && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        assertFalse(offMainThread)
        return outcomes
    }
}

fun useConfig(contentClassifierJson: String) {
    val json = """{"onDeviceMl": {"contentClassifier": {$contentClassifierJson}}}"""
    ConfigRegistry.store.put(Gson().fromJson(json, IntelligenceConfig::class.java))
}

/** Initializes the SDK in the foreground with the given content-classifier config. */
fun start(contentClassifierJson: String = ML) {
    InMobiSdk.init(RuntimeEnvironment.getApplication())
    AppForegroundTracker.isForeground.set(true)
    useConfig(contentClassifierJson)
}

fun uninitializeSdk() {
    InMobiSdk::class.java.getDeclaredField("initialized").apply { isAccessible = true }.setBoolean(null, false)
}

/** Classifies [items] with a new classifier and returns the one outcome its listener receives. */
fun classifyOnce(vararg items: String): Any {
    val listener = RecordingListener()
    InMobiContentClassifier(listener).classifyContent(InMobiContent(items.toList()))
    return listener.await().single()
}

fun codeOf(outcome: Any): Int = (outcome as InMobiContentClassificationError).code
