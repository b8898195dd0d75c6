/*
 * Holds one config per class. A class with no stored config gets a new default instance, which
 * for IntelligenceConfig means the feature is off.
 */
package com.inmobi.media

import com.inmobi.media.core.config.models.Config
import java.util.concurrent.ConcurrentHashMap

internal object ConfigRegistry {
    val store = Store()

    class Store {
        private val configs = ConcurrentHashMap<Class<out Config>, Config>()

        fun get(type: Class<out Config>): Config = configs[type] ?: type.getDeclaredConstructor().newInstance()

        fun put(config: Config) {
            configs[config.javaClass] = config
        }
    }
}
