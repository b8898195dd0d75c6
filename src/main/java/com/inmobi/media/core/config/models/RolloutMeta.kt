/*
 * Holds two private values, defaulting to 1 and null, and a public String-to-Int map that is empty
 * by default.
 */
package com.inmobi.media.core.config.models

import com.inmobi.media.annotations.KeepFieldsAndConstructors

@KeepFieldsAndConstructors
internal data class RolloutMeta(
    private val v: Int = 1,
    private val fv: String? = null,
    val sdkExperiments: Map<String, Int> = emptyMap()
)
