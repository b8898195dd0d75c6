/*
 * The Gemini engine: one prompt per item, built from the config's template with the catalog and
 * the item in place of its placeholders, and the model's two-line answer read back. IAB=NONE
 * means no category; an answer with no IAB line, or an id the catalog lacks, is invalid output.
 */
package com.inmobi.media

import com.inmobi.ads.InMobiIABCategory
import com.inmobi.media.core.config.models.IntelligenceConfig
import kotlinx.coroutines.withTimeout
import ondevice.gemini.OnDeviceGemini

internal class InvalidModelOutputException(message: String) : Exception(message)

internal object GeminiEngine {
    suspend fun classify(item: String, gemini: IntelligenceConfig.Gemini): ItemLabel? {
        val catalog = gemini.catalog.joinToString("\n") { "${it.id}: ${it.name}" }
        val prompt = gemini.promptTemplate
            .replace(IntelligenceConfig.IAB_PROMPT_CATALOG_PLACEHOLDER, catalog)
            .replace(IntelligenceConfig.IAB_PROMPT_QUERY_PLACEHOLDER, item)
        val answer = withTimeout(gemini.timeoutPerEntryMs) { OnDeviceGemini.generate(prompt) }
        return parseAnswer(answer, gemini.catalog)
    }

    fun parseAnswer(answer: String, catalog: List<IntelligenceConfig.CatalogEntry>): ItemLabel? {
        val lines = answer.lines().map { it.trim() }
        val id = lines.firstOrNull { it.startsWith("IAB=") }?.removePrefix("IAB=")?.trim()
            ?: throw InvalidModelOutputException("The model's answer has no IAB line.")
        if (id == "NONE") return null
        val entry = catalog.firstOrNull { it.id == id }
            ?: throw InvalidModelOutputException("The model answered an id that is not in the catalog: $id")
        val keywords = lines.firstOrNull { it.startsWith("KEYWORDS=") }?.removePrefix("KEYWORDS=")
            ?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() }.orEmpty()
        return ItemLabel(InMobiIABCategory(entry.id, entry.name), keywords)
    }
}
