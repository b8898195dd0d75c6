/*
 * Checks how Gson-parsed on-device ML config models clamp out-of-range values to defaults and
 * decide whether a config is valid. Each test writes JSON fragments, wraps them in braces, parses
 * them, and asserts on getters or isConfigValid.
 */
package com.inmobi.media.core.config.models

import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class IntelligenceConfigTest {
    private fun onDeviceMl(json: String) = Gson().fromJson("{$json}", IntelligenceConfig.OnDeviceMl::class.java)

    /**
     * The 64-character sha256 mixes letter case and the URL scheme is upper-case, so every case
     * that passes shows both are accepted.
     */
    private val validModel =
        """"url": "HTTPS://models.example.com/m", "modelId": "m", "version": "1", "sha256": "${"aB".repeat(32)}""""

    @Test
    fun gettersFallBackToDefaults() {
        val model = { json: String -> Gson().fromJson(json, IntelligenceConfig.Model::class.java) }
        // A confidence of 1.5 falls back to 0, while 0.7 is kept.
        assertEquals(0f, model("""{"minConfidence": 1.5}""").minConfidence)
        assertEquals(0.7f, model("""{"minConfidence": 0.7}""").minConfidence)

        val download = { json: String -> Gson().fromJson(json, IntelligenceConfig.Download::class.java) }
        assertEquals(60, download("""{"downloadTimeoutSeconds": -5}""").downloadTimeoutSeconds)
        assertEquals(30, download("""{"downloadTimeoutSeconds": 30}""").downloadTimeoutSeconds)
        assertEquals(60, download("""{"downloadConnectTimeoutSeconds": 0}""").downloadConnectTimeoutSeconds)

        // Both engines are on but featureEnabled is absent, so neither counts as enabled.
        val classifier = onDeviceMl(""""contentClassifier": {"gemini": {"enabled": true}, "inmobiML": {"enabled": true}}""")
        assertFalse(classifier.contentClassifier.isGeminiEnabled)
        assertFalse(classifier.isContentClassifierEnabled)
    }

    @Test
    fun configIsValidOnlyWithACompleteModelWhenMlIsOn() {
        val ml = { model: String, download: String ->
            onDeviceMl(""""contentClassifier": {"featureEnabled": true, "inmobiML": {"enabled": true, "model": {$model}}}, "download": {$download}""")
        }
        // With no classifier config at all, the config is still valid.
        assertTrue(onDeviceMl("").isConfigValid)
        assertFalse(ml("", "").isConfigValid)
        assertTrue(ml(""""a": {$validModel}""", """"retryBackoffSeconds": 0""").isConfigValid)
        // The later duplicate key replaces one field of validModel, so each case breaks exactly
        // one rule.
        assertFalse(ml(""""a": {$validModel, "url": "http://models.example.com/m"}""", "").isConfigValid)
        assertFalse(ml(""""a": {$validModel, "sha256": "abc"}""", "").isConfigValid)
        assertFalse(ml(""""a": {$validModel, "version": " "}""", "").isConfigValid)
        assertFalse(ml(""""a": {$validModel}""", """"maxAttempts": 0""").isConfigValid)
    }
}
