/*
 * Tests the error codes a call gets before it runs: no SDK init, feature off, app in the
 * background, and input with nothing usable. It also tests that a config read from a JSON file
 * turns the feature on, and it tests the text helpers preparedText and isSupportedText with worked
 * inputs.
 */
package com.inmobi.ads

import android.app.Activity
import com.inmobi.ads.InMobiContentClassificationError.Companion.APP_IN_BACKGROUND
import com.inmobi.ads.InMobiContentClassificationError.Companion.FEATURE_DISABLED
import com.inmobi.ads.InMobiContentClassificationError.Companion.INVALID_INPUT
import com.inmobi.ads.InMobiContentClassificationError.Companion.SDK_NOT_INITIALIZED
import com.inmobi.ads.InMobiContentClassifier.Companion.isSupportedText
import com.inmobi.ads.InMobiContentClassifier.Companion.preparedText
import com.inmobi.media.ConfigRegistry
import com.inmobi.media.core.config.models.IntelligenceConfig
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InMobiContentClassifierTest {
    @Test
    fun gatesRejectTheCallBeforeItIsQueued() {
        start()
        uninitializeSdk()
        assertEquals(SDK_NOT_INITIALIZED, codeOf(classifyOnce("Football scores")))

        start()
        // A default IntelligenceConfig leaves the feature off.
        ConfigRegistry.store.put(IntelligenceConfig())
        assertEquals(FEATURE_DISABLED, codeOf(classifyOnce("Football scores")))

        start()
        // Stopping the only started activity brings the tracker's count to 0, so isForeground
        // becomes false.
        Robolectric.buildActivity(Activity::class.java).setup().pause().stop()
        assertEquals(APP_IN_BACKGROUND, codeOf(classifyOnce("Football scores")))

        start()
        // Neither item has a printable-ASCII letter or digit.
        assertEquals(INVALID_INPUT, codeOf(classifyOnce("!!!", "¿?")))
    }

    @Test
    fun remoteConfigFromAJsonFileTurnsTheFeatureOn() {
        start()
        // The feature is switched off first, so the success below can only come from the file.
        ConfigRegistry.store.put(IntelligenceConfig())
        val file = File.createTempFile("config", ".json")
        // The file's top-level member must match IntelligenceConfig's config name for the loader
        // to take it.
        file.writeText("""{"intelligence": {"onDeviceMl": {"contentClassifier": {$ML}}}}""")
        System.setProperty("remote.config.url", file.toURI().toString())
        try {
            val result = classifyOnce("Football scores from last night") as InMobiContentClassificationResult
            assertEquals("IAB17", result.iabCategory.code)
        } finally {
            // Clearing the property in finally keeps later tests from reading this file.
            System.clearProperty("remote.config.url")
            file.delete()
        }
    }

    @Test
    fun preparedTextCleansAndTruncates() {
        // A dash becomes '-', curly quotes become straight ones, and the ellipsis character
        // becomes "...".
        assertEquals("a-b 'c' \"d\"...", preparedText("a\u2013b \u2018c\u2019 \u201Cd\u201D\u2026", 100))
        // Zero-width, soft-hyphen, variation-selector and emoji characters are removed. Runs of
        // whitespace collapse to one space, and the ends are trimmed.
        assertEquals("Hi there", preparedText("\u200B Hi\u00AD\uFE0F \t\n there \uD83D\uDE00 ", 100))
        // "A..." would be 4 characters, over the limit of 3, so only "A" is kept.
        assertEquals("A", preparedText("A\u2026", 3))
        // A cut to 3 characters would keep "ab ", and the expected "ab" shows the trailing space
        // is dropped.
        assertEquals("ab", preparedText("ab cd", 3))
        // The last character is one code point stored as two UTF-16 chars. The expected "a" shows
        // no half of the pair remains.
        assertEquals("a", preparedText("a\uD835\uDC00", 2))
    }

    @Test
    fun supportedTextNeedsPrintableAsciiAndALetterOrDigit() {
        // Tab and newline count as allowed characters.
        assertTrue(isSupportedText("Hello\tworld\n"))
        assertTrue(isSupportedText("7"))
        assertFalse(isSupportedText(""))
        assertFalse(isSupportedText("!!! ..."))
        // é is outside ASCII, so the whole text is rejected.
        assertFalse(isSupportedText("caf\u00E9"))
    }
}
