/*
 * Entry point of the SDK. init registers the foreground tracker on the application and marks the
 * SDK initialized, which is the first gate every classifier checks.
 */
package com.inmobi.sdk

import android.app.Application
import android.content.Context
import com.inmobi.media.AppForegroundTracker

public object InMobiSdk {
    @Volatile
    private var initialized = false

    /** Initializes the SDK with the app's [context]; call it before any classifier is used. */
    @JvmStatic
    public fun init(context: Context) {
        (context.applicationContext as Application).registerActivityLifecycleCallbacks(AppForegroundTracker)
        initialized = true
    }

    @JvmStatic
    public fun isSDKInitialized(): Boolean = initialized
}
