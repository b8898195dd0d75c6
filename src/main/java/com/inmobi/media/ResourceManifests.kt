/*
 * The manifest of the resources that ship with the library, read from the Java resource
 * resource-manifest.json: each resource name maps to its resource path. Reading it throws when it
 * is missing.
 */
package com.inmobi.media

import com.google.gson.Gson

internal object ResourceManifests {
    class Manifest(val resources: Map<String, String>? = null)

    val current: Manifest by lazy {
        val stream = ResourceManifests::class.java.getResourceAsStream("resource-manifest.json")
            ?: throw IllegalStateException("resource-manifest.json is missing")
        stream.reader().use { Gson().fromJson(it, Manifest::class.java) }
    }
}
