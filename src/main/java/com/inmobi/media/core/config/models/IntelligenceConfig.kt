/*
 * Describes the "intelligence" config, which always reports itself enabled and keeps its settings
 * under onDeviceMl. OnDeviceMl reaches the Android model through contentClassifier.inmobiML, whose
 * model map is looked up by a fixed key. isConfigValid checks that model together with the
 * Download limits. ContentClassifier's featureEnabled flag gates both the InmobiMl and Gemini
 * switches, so neither counts as enabled while it is off. Several getters replace out-of-range
 * values with defaults instead of rejecting them. The Gemini prompt template defaults to a text
 * that holds catalog and query placeholders.
 */
package com.inmobi.media.core.config.models

import com.inmobi.media.annotations.KeepFieldsAndConstructors

@KeepFieldsAndConstructors
class IntelligenceConfig : Config() {

    val onDeviceMl = OnDeviceMl()

    override fun getConfigName(): String = "intelligence"
    override fun isEnabled(): Boolean = true

    @KeepFieldsAndConstructors
    class Model {
        val purge: Boolean = false
        val purgeTS: Long = 0L
        val modelId: String = ""
        val version: String = ""
        val url: String = ""
        val sha256: String = ""
        val minOSVersion: Int = 24

        // Falls back to 0 when the value is not finite or outside [0, 1]
        val minConfidence: Float = 0f
            get() {
                // For example, 1.5f or NaN yields 0f, while 0.7f is returned unchanged.
                return if (field.isFinite() && field in 0f..1f) field else 0f
            }
    }

    @KeepFieldsAndConstructors
    class OnDeviceMl {
        private companion object {
            /**
             * Matches exactly 64 hex characters in either case, which is the length of a
             * hex-encoded SHA-256 digest.
             */
            private val SHA256_REGEX = Regex("^[0-9a-fA-F]{64}$")
        }

        val contentClassifier = ContentClassifier()
        val download = Download()

        val model: Model?
            get() = contentClassifier.inmobiML.androidModel

        val isContentClassifierEnabled: Boolean
            get() = contentClassifier.isInmobiMlEnabled

        val isConfigValid: Boolean
            get() {
                // When the classifier's ML path is off, no model is needed, so the config counts
                // as valid.
                if (!contentClassifier.isInmobiMlEnabled)
                    return true
                // If the path is enabled but the map has no entry under the Android key, the
                // config is invalid.
                val androidModel = contentClassifier.inmobiML.androidModel ?: return false
                // Requires a non-blank id and version, an https URL in any letter case, a
                // well-formed digest and positive download limits; only the retry backoff may be
                // zero.
                return androidModel.modelId.isNotBlank() &&
                        androidModel.version.isNotBlank() &&
                        androidModel.url.startsWith("https://", ignoreCase = true) &&
                        androidModel.sha256.matches(SHA256_REGEX) &&
                        download.run {
                            maxDownloadBytes > 0L &&
                                    maxUncompressedBytes > 0L &&
                                    maxAttempts > 0 &&
                                    retryBackoffSeconds >= 0 &&
                                    downloadTimeoutSeconds > 0 &&
                                    downloadConnectTimeoutSeconds > 0
                        }
            }
    }

    /**
     * Download limits for the on-device model. The timeout getters fall back
     * to 60 seconds when the configured value is not positive.
     */
    @KeepFieldsAndConstructors
    class Download {
        /**
         * This is 10 MiB: 10 × 1024 × 1024 = 10,485,760 bytes.
         */
        val maxDownloadBytes: Long = 10L * 1024L * 1024L
        /**
         * This is 20 MiB after decompression, twice the download cap.
         */
        val maxUncompressedBytes: Long = 20L * 1024L * 1024L
        val maxAttempts: Int = 3
        val retryBackoffSeconds: Int = 60

        val downloadTimeoutSeconds: Int = 60
            get() {
                // For example, 0 or -5 become 60, while 30 stays 30.
                if (field <= 0) return 60
                return field
            }

        val downloadConnectTimeoutSeconds: Int = 60
            get() = field.takeIf { it > 0 } ?: 60
    }

    @KeepFieldsAndConstructors
    class ContentClassifier {
        val featureEnabled = false
        val inmobiML = InmobiMl()
        val gemini = Gemini()
        val pub = Pub()
        val adRequest = AdRequest()
        val maxPendingRequests: Int = 1
        val maxQueueWaitMs: Long = 2_000L
        val timeoutMs: Long = 5000L

        /**
         * Both switches need the shared featureEnabled flag, so turning it off disables Gemini and
         * the InmobiMl path together and makes isConfigValid skip the model checks.
         */
        val isGeminiEnabled: Boolean get() = featureEnabled && gemini.enabled
        val isInmobiMlEnabled: Boolean get() = featureEnabled && inmobiML.enabled
    }

    @KeepFieldsAndConstructors
    class InmobiMl {
        private companion object {
            /**
             * The key under which androidModel looks up its entry in the model map.
             */
            const val ANDROID_MODEL_KEY = "a"
        }

        val enabled = false
        val timeoutPerEntryMs: Long = 500L
        /**
         * Empty by default, so androidModel stays null until the map holds the Android key.
         */
        private val model: Map<String, Model> = HashMap()
        val androidModel: Model?
            get() = model[ANDROID_MODEL_KEY]
    }

    @KeepFieldsAndConstructors
    class Gemini {
        val enabled = false
        val timeoutPerEntryMs: Long = 1_000L
        /**
         * Defaults to the companion's prompt, which contains both the catalog and the query
         * placeholders.
         */
        val promptTemplate: String = getDefaultChatSignalPrompt()
        val catalog: List<CatalogEntry> = ArrayList()
    }

    @KeepFieldsAndConstructors
    class Pub {
        val maxContentEntries: Int = 5
        val maxCharsPerEntry: Int = 1_000
        val maxKeywordsPerEntry: Int = 3
        val excludeInputKeywords: Boolean = true
    }

    @KeepFieldsAndConstructors
    class AdRequest {
        val enabled = false
        val maxKeywords: Int = 5
        val maxCategories: Int = 5
    }

    @KeepFieldsAndConstructors
    class CatalogEntry {
        val id = ""
        val name = ""
    }

    companion object {
        const val IAB_PROMPT_CATALOG_PLACEHOLDER = "{{CATALOG}}" // IAB list placeholder
        const val IAB_PROMPT_QUERY_PLACEHOLDER = "{{QUERY}}" // Query text placeholder

        /** Default prompt template for [Gemini.promptTemplate]. */
        private const val DEFAULT_CHAT_SIGNAL_PROMPT = """You analyze one short user chat query for a mobile ad request.
Choose at most one IAB category ID from the catalog below that best matches the
query, or NONE if nothing matches. Extract a few related keywords that do not repeat
the user's own words.
Return exactly two lines in this format:
IAB=<id>
KEYWORDS=<comma-separated keywords>

Catalog:
{{CATALOG}}

Chat user query:
{{QUERY}}"""

        /**
         * Returns the constant template as it is, with no substitution of its placeholders.
         */
        fun getDefaultChatSignalPrompt(): String = DEFAULT_CHAT_SIGNAL_PROMPT
    }
}
