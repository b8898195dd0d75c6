/*
 * Background scopes: mlScope runs classifications, queueScope runs the waits of queued requests.
 */
package com.inmobi.media

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

internal object SdkCoroutineScopes {
    val mlScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    val queueScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
}
