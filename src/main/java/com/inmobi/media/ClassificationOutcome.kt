/*
 * What a queued classification hands back to its classifier: a result, or a failure code with its
 * message. source names the engine that ran ("gemini" or "inmobi_ml"), when one did. ItemLabel is
 * what an engine gives one content item.
 */
package com.inmobi.media

import com.inmobi.ads.InMobiContentClassificationResult
import com.inmobi.ads.InMobiIABCategory

internal sealed class ClassificationOutcome

internal class ClassificationSuccess(val result: InMobiContentClassificationResult, val source: String) :
    ClassificationOutcome()

internal class ClassificationFailure(
    val code: Int,
    val message: String,
    val source: String? = null,
    val internalErrorCode: Short? = null,
) : ClassificationOutcome()

internal class ItemLabel(val category: InMobiIABCategory, val keywords: List<String>)
