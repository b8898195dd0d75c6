/*
 * The InMobi ML engine: an IAB taxonomy that ships with the library, found through the resource
 * manifest. An item's words are its lower-cased runs of letters and digits. Each category counts
 * the item's words that are among its keywords; the best count wins, the earlier category on a
 * tie, unless it is 0 or its share of the words is below the model's minConfidence.
 */
package com.inmobi.media

import com.google.gson.Gson
import com.inmobi.ads.InMobiIABCategory
import com.inmobi.media.core.config.models.IntelligenceConfig

internal object TaxonomyModel {
    private const val TAXONOMY = "InMobius-Taxon.resources.json"
    private val WORD = Regex("[a-z0-9]+")

    private class Category(val code: String, val name: String, val keywords: List<String>)

    private val categories: List<Category> by lazy {
        val path = ResourceManifests.current.resources?.get(TAXONOMY) ?: throw IllegalStateException("$TAXONOMY is not listed")
        val stream = TaxonomyModel::class.java.getResourceAsStream(path) ?: throw IllegalStateException("$path is missing")
        stream.reader().use { Gson().fromJson(it, Array<Category>::class.java).toList() }
    }

    private val model: IntelligenceConfig.Model?
        get() = (ConfigRegistry.store.get(IntelligenceConfig::class.java) as IntelligenceConfig).onDeviceMl.model

    val isDisabled: Boolean
        get() = model?.purge == true

    fun isAvailable(): Boolean = model != null && runCatching { categories }.isSuccess

    fun words(text: String): List<String> = WORD.findAll(text.lowercase()).map { it.value }.toList()

    fun classify(item: String): ItemLabel? {
        val words = words(item)
        val counts = categories.map { category -> words.count { it in category.keywords } }
        val best = counts.indices.maxByOrNull { counts[it] } ?: return null
        val minConfidence = model?.minConfidence ?: 0f
        if (counts[best] == 0 || counts[best].toFloat() / words.size < minConfidence) return null
        val category = categories[best]
        return ItemLabel(InMobiIABCategory(category.code, category.name), category.keywords)
    }
}
