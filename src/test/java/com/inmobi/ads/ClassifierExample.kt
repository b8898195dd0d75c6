/*
 * The short example: mvn -q test -Dtest=ClassifierExample -Dcontent="first item|second item".
 * It starts an activity, points remote.config.url at stubs/config.json unless the command sets it,
 * initializes the SDK, prints isReady() and classifies the items, printing the callback.
 */
package com.inmobi.ads

import android.app.Activity
import android.os.Looper
import com.inmobi.sdk.InMobiSdk
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ClassifierExample {
    @Test
    fun classify() {
        // The stub is used only when the property is unset or empty, so a remote.config.url given
        // on the command line takes precedence.
        if (System.getProperty("remote.config.url").isNullOrEmpty()) {
            System.setProperty("remote.config.url", File("stubs/config.json").toURI().toString())
        }
        InMobiSdk.init(RuntimeEnvironment.getApplication())
        // init runs first so the tracker is registered when setup() takes the activity through
        // onStart. That makes isForeground true before the classifier is used.
        Robolectric.buildActivity(Activity::class.java).setup()

        // The callbacks are posted to the main looper, which runs on this thread during idle(), so
        // done is read and written on one thread.
        var done = false
        val classifier = InMobiContentClassifier(object : InMobiContentClassifierListener {
            override fun onClassificationSuccess(classifier: InMobiContentClassifier, result: InMobiContentClassificationResult) {
                println("success: ${result.iabCategory.code} ${result.iabCategory.name}, keywords ${result.keywords}")
                done = true
            }

            override fun onClassificationFailure(classifier: InMobiContentClassifier, error: InMobiContentClassificationError) {
                println("failure: ${error.code} ${error.message}")
                done = true
            }
        })
        println("isReady: ${classifier.isReady()}")
        // The items are split on '|'. Without -Dcontent, the two default items are used.
        val items = System.getProperty("content", "Football scores from last night|New phone camera review").split('|')
        classifier.classifyContent(InMobiContent(items))
        // Polls for up to 10 seconds. The loop ends when either callback sets done or the time
        // runs out, and no assertion fails on the timeout.
        val deadline = System.currentTimeMillis() + 10_000
        while (!done && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }
}
