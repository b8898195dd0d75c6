/*
 * The process-wide classification queue. One request is active at a time; the others wait in
 * pendingRequests, each for at most its maxQueueWaitMs. execute runs the active request on the
 * chosen engine under the config's timeout, folds the items' labels into one category with its
 * keywords, delivers the outcome and then starts the next pending request.
 */
package com.inmobi.media

import android.os.Build
import com.inmobi.ads.InMobiContentClassificationError
import com.inmobi.ads.InMobiContentClassificationResult
import com.inmobi.ads.InMobiContentClassifier
import com.inmobi.media.core.config.models.IntelligenceConfig
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

/**
 * activeRequest and pendingRequests are read and changed inside synchronized(lock) in every method
 * here. A null activeRequest means the slot is free, and a new request can start at once.
 */
internal object ClassificationQueue {
    val lock = Any()
    var activeRequest: ClassificationRequest? = null
    /**
     * execute takes the next request from the front with removeFirstOrNull, so the request at the
     * head of the deque runs next.
     */
    val pendingRequests = ArrayDeque<ClassificationRequest>()

    /**
     * The body is empty. A call only makes the object load and create its fields.
     */
    fun ensureInitialized() {}

    /** Takes [classifier]'s pending request out of the queue; false when it has none waiting. */
    fun remove(classifier: InMobiContentClassifier): Boolean {
        // The search matches by identity (===), so only the same classifier instance counts, and
        // only the first match is taken. Finding and removing happen in one lock, so execute and
        // awaitQueueTimeout cannot take the same request in between.
        val request = synchronized(lock) {
            pendingRequests.firstOrNull { it.classifier === classifier }?.also { pendingRequests.remove(it) }
        } ?: return false
        // The removed request is never given an outcome from here. If queueWaitJob is still null,
        // the timeout coroutine wakes later but finds the request gone and delivers nothing.
        request.queueWaitJob?.cancel()
        return true
    }

    /**
     * Runs on the request's wait job and delivers QUEUE_TIMEOUT only if the request is still
     * waiting. For example, with maxQueueWaitMs 50 and an active request that never ends, the
     * request is removed after 50 ms and fails. If the job is cancelled during the delay, nothing
     * is delivered.
     */
    suspend fun awaitQueueTimeout(request: ClassificationRequest) {
        delay(request.maxQueueWaitMs)
        // remove returns false when execute has already promoted the request or remove took it
        // out. Either way the request gets no second outcome.
        if (synchronized(lock) { pendingRequests.remove(request) }) {
            request.deliver(
                ClassificationFailure(
                    InMobiContentClassificationError.QUEUE_TIMEOUT,
                    "The request waited too long for an earlier classification. Retry later.",
                ),
            )
        }
    }

    /**
     * The slot stays with request until its outcome is delivered. Only after that does the next
     * pending request take the slot.
     */
    suspend fun execute(request: ClassificationRequest) {
        request.deliver(classify(request))
        // Taking the head and setting activeRequest in one lock means a new arrival sees the slot
        // already held by next. When the deque is empty, the slot becomes null and execute
        // returns.
        val next = synchronized(lock) {
            activeRequest = pendingRequests.removeFirstOrNull()
            activeRequest
        } ?: return
        // A cancel that comes too late does no harm: awaitQueueTimeout's remove then finds
        // nothing.
        next.queueWaitJob?.cancel()
        // next runs in its own coroutine, so this call returns once it is launched. Because
        // mlScope uses a SupervisorJob, a failing run does not cancel the others.
        SdkCoroutineScopes.mlScope.launch { execute(next) }
    }

    private suspend fun classify(request: ClassificationRequest): ClassificationOutcome {
        // Foreground is checked when the request runs, not when it was queued. A request that
        // waited while the app went to the background fails here.
        if (!AppForegroundTracker.isForeground.get()) {
            return ClassificationFailure(
                InMobiContentClassificationError.CANCELLED_BACKGROUND,
                "The app went to the background before the classification ran.",
            )
        }
        // With no stored config, ConfigRegistry gives a new default IntelligenceConfig.
        val config = (ConfigRegistry.store.get(IntelligenceConfig::class.java) as IntelligenceConfig).onDeviceMl.contentClassifier
        val source: String
        val engine: suspend (String) -> ItemLabel?
        if (config.isGeminiEnabled && GeminiModelStatus.isSupported && GeminiModelStatus.isConfirmed) {
            source = "gemini"
            engine = { item -> GeminiEngine.classify(item, config.gemini) }
        } else if (config.isInmobiMlEnabled) {
            source = "inmobi_ml"
            val model = config.inmobiML.androidModel
            if (model == null || !TaxonomyModel.isAvailable() || TaxonomyModel.isDisabled) {
                return ClassificationFailure(
                    InMobiContentClassificationError.LOCAL_MODEL_UNAVAILABLE,
                    "The on-device model is not available.",
                    source,
                )
            }
            // For example, a model with minOSVersion 99 fails here on any lower API level.
            if (Build.VERSION.SDK_INT < model.minOSVersion) {
                return ClassificationFailure(
                    InMobiContentClassificationError.UNSUPPORTED_OS,
                    "The on-device model needs Android API level ${model.minOSVersion} or higher.",
                    source,
                )
            }
            engine = { item -> TaxonomyModel.classify(item) }
        } else {
            // No engine was chosen, so the failure carries no source.
            return ClassificationFailure(
                InMobiContentClassificationError.LOCAL_MODEL_UNAVAILABLE,
                "No on-device model is enabled.",
            )
        }
        val labels = try {
            // One timeout covers all items, which run one after another in order. labels holds one
            // entry per sanitized item, null where the engine found no category.
            withTimeout(config.timeoutMs) { request.sanitized.map { engine(it) } }
        } catch (e: TimeoutCancellationException) {
            return ClassificationFailure(InMobiContentClassificationError.INFERENCE_TIMEOUT, "The classification timed out.", source)
        } catch (e: InvalidModelOutputException) {
            return ClassificationFailure(InMobiContentClassificationError.INVALID_MODEL_OUTPUT, e.message ?: "", source)
        } catch (e: Exception) {
            return ClassificationFailure(InMobiContentClassificationError.INFERENCE_FAILED, "The classification failed.", source)
        }
        return aggregate(request, labels, config.pub, source)
    }

    // The category most items got wins, the earliest on a tie. Its items give the keywords, at
    // most maxKeywordsPerEntry each, without repeats and, with excludeInputKeywords, without the
    // input's own words.
    private fun aggregate(
        request: ClassificationRequest,
        labels: List<ItemLabel?>,
        pub: IntelligenceConfig.Pub,
        source: String,
    ): ClassificationOutcome {
        // When every item came back null, the call returns NO_INTEREST_FOUND before any session
        // history is written.
        val matched = labels.filterNotNull()
        if (matched.isEmpty()) {
            return ClassificationFailure(
                InMobiContentClassificationError.NO_INTEREST_FOUND,
                "No IAB category matched the content.",
                source,
            )
        }
        // Counting is by code. For labels IAB17, IAB20, IAB17 the counts are {IAB17=2, IAB20=1},
        // so most is 2 and IAB17 wins. For IAB20, IAB17, the tie goes to IAB20, the first label.
        val counts = matched.groupingBy { it.category.code }.eachCount()
        // matched is not empty here, so max() has a value.
        val most = counts.values.max()
        val category = matched.first { counts[it.category.code] == most }.category
        // Both engines' keywords are compared, lower-cased, against TaxonomyModel.words. For
        // example, "Football scores" gives {football, scores}, so a keyword "Football" is dropped.
        val inputWords = if (pub.excludeInputKeywords) request.sanitized.flatMap { TaxonomyModel.words(it) }.toSet() else emptySet()
        val keywords = LinkedHashSet<String>()
        for (label in matched.filter { it.category.code == category.code }) {
            // The filter runs before take, so each item adds up to maxKeywordsPerEntry of its own
            // keywords. The LinkedHashSet then drops repeats and keeps first-seen order, so the
            // total can be smaller.
            keywords += label.keywords.filter { it.lowercase() !in inputWords }.take(pub.maxKeywordsPerEntry)
        }
        synchronized(SessionContext.lock) {
            // Every labeled item is recorded, including items whose category lost. A repeated item
            // overwrites its code, and merge starts a new category at 1.
            request.sanitized.zip(labels).forEach { (item, label) ->
                if (label == null) return@forEach
                SessionContext.contentHistory[item] = label.category.code
                SessionContext.categoryHistory.merge(label.category.code, 1, Int::plus)
            }
            SessionContext.state = ContextState.ACTIVE
        }
        // The result carries the content as given, not the sanitized items.
        return ClassificationSuccess(
            InMobiContentClassificationResult(request.content, category, keywords.toList()),
            source,
        )
    }
}
