/*
 * Counts the app's started activities, so isForeground is true while at least one of them is
 * started. InMobiSdk.init registers it on the application.
 */
package com.inmobi.media

import android.app.Activity
import android.app.Application
import android.os.Bundle
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

internal object AppForegroundTracker : Application.ActivityLifecycleCallbacks {
    val isForeground = AtomicBoolean(false)
    private val startedActivities = AtomicInteger()

    override fun onActivityStarted(activity: Activity) {
        isForeground.set(startedActivities.incrementAndGet() > 0)
    }

    override fun onActivityStopped(activity: Activity) {
        isForeground.set(startedActivities.decrementAndGet() > 0)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
