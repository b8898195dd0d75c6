/*
 * Tests both engines and isReady. It checks majority voting and keyword filtering for the taxonomy
 * model, and the failure codes that its config variants produce. It checks the Gemini path once
 * availability is confirmed, and how parseAnswer reads well-formed, NONE and malformed answers. It
 * also checks that isReady turns false without SDK init or with the feature off.
 */
package com.inmobi.ads

import com.google.gson.Gson
import com.inmobi.ads.InMobiContentClassificationError.Companion.LOCAL_MODEL_UNAVAILABLE
import com.inmobi.ads.InMobiContentClassificationError.Companion.NO_INTEREST_FOUND
import com.inmobi.ads.InMobiContentClassificationError.Companion.UNSUPPORTED_OS
import com.inmobi.media.GeminiEngine
import com.inmobi.media.GeminiModelStatus
import com.inmobi.media.InvalidModelOutputException
import com.inmobi.media.core.config.models.IntelligenceConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EnginesTest {
    /**
     * This two-entry catalog feeds the Gemini config and the parseAnswer cases, so only IAB17 and
     * IAB20 are valid ids.
     */
    private val catalogJson = """[{"id": "IAB17", "name": "Sports"}, {"id": "IAB20", "name": "Travel"}]"""

    @Test
    fun taxonomyModelGivesTheMajorityCategoryWithKeywordsTheItemsLack() {
        start()
        val result = classifyOnce("Football scores from last night", "Best tennis rackets", "New phone")
            as InMobiContentClassificationResult
        assertEquals("IAB17", result.iabCategory.code)
        assertEquals("Sports", result.iabCategory.name)
        // The expected keywords keep first-seen order, and none of them is a word of the input
        // items, since aggregate drops those.
        assertEquals(listOf("soccer", "basketball", "league"), result.keywords)
    }

    @Test
    fun taxonomyModelFailures() {
        start()
        // No item gets a label, so every entry is null and aggregate fails.
        assertEquals(NO_INTEREST_FOUND, codeOf(classifyOnce("Hello there")))
        start(""""featureEnabled": true, "inmobiML": {"enabled": true, "model": {"a": {"minConfidence": 0.5}}}""")
        // The item has five words, so the best category needs at least three of them as keywords
        // to reach 0.5. The expected failure shows it has fewer.
        assertEquals(NO_INTEREST_FOUND, codeOf(classifyOnce("Football scores from last night")))
        start(""""featureEnabled": true, "inmobiML": {"enabled": true}""")
        assertEquals(LOCAL_MODEL_UNAVAILABLE, codeOf(classifyOnce("Football scores")))
        start(""""featureEnabled": true, "inmobiML": {"enabled": true, "model": {"a": {"minOSVersion": 99}}}""")
        // 99 is above the test's API level, so classify fails at the minOSVersion check.
        assertEquals(UNSUPPORTED_OS, codeOf(classifyOnce("Football scores")))
    }

    @Test
    fun geminiClassifiesOnceIsReadyHasConfirmedTheModel() {
        start(""""featureEnabled": true, "gemini": {"enabled": true, "catalog": $catalogJson}""")
        // A zero timestamp makes isConfirmed false, so the classifier is not ready at first.
        GeminiModelStatus.lastAvailableAtMs = 0L
        val classifier = InMobiContentClassifier(RecordingListener())
        assertFalse(classifier.isReady())
        val deadline = System.currentTimeMillis() + 5_000
        // Polls for up to 5 seconds until isReady turns true.
        while (!classifier.isReady() && System.currentTimeMillis() < deadline) Thread.sleep(5)
        assertTrue(classifier.isReady())

        // With the model now confirmed, classify picks the Gemini engine.
        val result = classifyOnce("Cheap travel deals to Spain") as InMobiContentClassificationResult
        assertEquals("IAB20", result.iabCategory.code)
        assertEquals("Travel", result.iabCategory.name)
    }

    @Test
    fun isReadyNeedsTheSdkTheFeatureAndAModel() {
        start()
        assertTrue(InMobiContentClassifier(RecordingListener()).isReady())
        start(""""featureEnabled": false, "inmobiML": {"enabled": true, "model": {"a": {}}}""")
        assertFalse(InMobiContentClassifier(RecordingListener()).isReady())
        start()
        uninitializeSdk()
        assertFalse(InMobiContentClassifier(RecordingListener()).isReady())
    }

    @Test
    fun geminiAnswersAreParsed() {
        val catalog = Gson().fromJson(catalogJson, Array<IntelligenceConfig.CatalogEntry>::class.java).toList()
        // Both lines are trimmed, and the empty entry between the commas is dropped from the
        // keywords.
        val label = GeminiEngine.parseAnswer(" IAB=IAB20 \nKEYWORDS= beach, ,flights ", catalog)!!
        assertEquals("Travel", label.category.name)
        assertEquals(listOf("beach", "flights"), label.keywords)
        // IAB=NONE gives no label rather than an error.
        assertNull(GeminiEngine.parseAnswer("IAB=NONE\nKEYWORDS=", catalog))
        assertThrows(InvalidModelOutputException::class.java) { GeminiEngine.parseAnswer("KEYWORDS=a", catalog) }
        // An id missing from the catalog throws, just as a missing IAB line does.
        assertThrows(InvalidModelOutputException::class.java) { GeminiEngine.parseAnswer("IAB=IAB99", catalog) }
    }
}
