/*
 * Loads the remote config once. The document comes from the URL in the system property
 * remote.config.url; its member named by getConfigName() is parsed into IntelligenceConfig and
 * stored. With no URL, or a document that cannot be read or parsed, the defaults stay and the next
 * call tries again.
 */
package com.inmobi.media

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.inmobi.media.core.config.models.IntelligenceConfig
import java.net.URL

internal object RemoteConfigLoader {
    @Volatile
    private var loaded = false

    fun ensureLoaded() {
        if (loaded) return
        synchronized(this) {
            if (loaded) return
            val url = System.getProperty("remote.config.url") ?: return
            try {
                val document = URL(url).openStream().reader().use { JsonParser.parseReader(it).asJsonObject }
                val member = document.get(IntelligenceConfig().getConfigName()) ?: return
                ConfigRegistry.store.put(Gson().fromJson(member, IntelligenceConfig::class.java))
                loaded = true
            } catch (e: Exception) {
            }
        }
    }
}
