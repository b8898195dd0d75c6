/*
 * One accepted classifyContent call: its classifier, the content as given and its sanitized items,
 * where the outcome goes, and how long it may wait in the queue.
 */
package com.inmobi.media

import com.inmobi.ads.InMobiContent
import com.inmobi.ads.InMobiContentClassifier
import kotlinx.coroutines.Job

internal class ClassificationRequest(
    val classifier: InMobiContentClassifier,
    val content: InMobiContent,
    val sanitized: List<String>,
    val deliver: (ClassificationOutcome) -> Unit,
    val maxQueueWaitMs: Long,
) {
    @Volatile
    var queueWaitJob: Job? = null
}
