/*
 * Base of every remote config: its name is the member of the config document it is read from.
 */
package com.inmobi.media.core.config.models

abstract class Config {
    abstract fun getConfigName(): String
    abstract fun isEnabled(): Boolean
}
