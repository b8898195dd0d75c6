/*
 * Wraps one private flag, which defaults to true, and exposes it read-only through isGpid.
 */
package com.inmobi.media.core.config.models

import com.inmobi.media.annotations.KeepFieldsAndConstructors

@KeepFieldsAndConstructors
internal data class IncludeIdParams(private val GPID: Boolean = true) {

    val isGpid: Boolean
        get() = GPID
}
