/*
 * Runs one on-device content classification per call and delivers the outcome to a listener on the
 * main thread. classifyContent moves the instance's state from IDLE to BUSY. It then checks SDK
 * initialization, the remote feature flag, foreground status and the sanitized input, and any
 * failed check goes through reportFailure. An accepted request enters the process-wide
 * ClassificationQueue, where it either runs at once on mlScope or waits with a timeout on
 * queueScope, and it returns through the deliver lambda to reportResult. Every outcome is posted
 * to the main thread, where a BUSY-to-IDLE compare-and-set lets only one callback through per
 * call, and destroy() makes that exchange fail from then on.
 */
package com.inmobi.ads

import android.os.SystemClock
import com.inmobi.media.AppForegroundTracker
import com.inmobi.media.ClassificationFailure
import com.inmobi.media.ClassificationOutcome
import com.inmobi.media.ClassificationQueue
import com.inmobi.media.ClassificationRequest
import com.inmobi.media.ClassificationSuccess
import com.inmobi.media.ClassifierEvents
import com.inmobi.media.ClassifierState
import com.inmobi.media.ConfigRegistry
import com.inmobi.media.ContextState
import com.inmobi.media.GeminiModelStatus
import com.inmobi.media.MainThreadRunner
import com.inmobi.media.RemoteConfigLoader
import com.inmobi.media.ResourceManifests
import com.inmobi.media.SdkCoroutineScopes
import com.inmobi.media.SessionContext
import com.inmobi.media.TaxonomyModel
import com.inmobi.media.TelemetryEvents
import com.inmobi.media.core.config.models.IntelligenceConfig
import com.inmobi.sdk.InMobiSdk
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.launch

/**
 * On-device IAB content classifier. Classifies a page/screen's content with the InMobi SDK's
 * on-device models and delivers the matched IAB category (and keywords) to your
 * [InMobiContentClassifierListener].
 *
 * Each classifier supports only ONE in-flight [classifyContent] call at a time; another call made
 * meanwhile fails with [InMobiContentClassificationError.ML_BUSY]. To classify concurrently, create
 * multiple `InMobiContentClassifier` instances.
 */
public class InMobiContentClassifier
/**
 * Creates a new classifier that reports to [listener].
 *
 * @param listener The callback to receive the classification result.
 */
public constructor(listener: InMobiContentClassifierListener) {
    // Lifecycle of this instance. IDLE accepts a call, BUSY owns the single in-flight call until a
    // callback returns it to IDLE, and DESTROYED is terminal because nothing in this class leaves
    // it.
    private val state = AtomicReference(ClassifierState.IDLE)
    // Held in an AtomicReference so destroy() can clear it from any thread while a main-thread
    // delivery reads it.
    private val listenerRef: AtomicReference<InMobiContentClassifierListener?> = AtomicReference(listener)

    // Written by the thread that starts a call and read by whichever thread runs reportResult, so
    // the success latency is measured from the accepted start.
    @Volatile
    private var startTimeMs: Long = 0

    // Loads remote config early if the SDK is already up. Otherwise loading waits until
    // classifyContent or isReady, which both call ensureLoaded themselves.
    init {
        if (InMobiSdk.isSDKInitialized()) {
            RemoteConfigLoader.ensureLoaded()
        }
    }

    /** Public entry point. Any unexpected error is reported as an internal error instead of thrown. */
    public fun classifyContent(content: InMobiContent?) {
        try {
            startClassification(content)
        } catch (e: Throwable) {
            reportFailure(InMobiContentClassificationError.INTERNAL_ERROR, "An unexpected internal error occurred. Retry later.")
        }
    }

    private fun startClassification(content: InMobiContent?) {
        // Only an IDLE instance can take a new call, which is what enforces one in-flight call per
        // classifier.
        if (!state.compareAndSet(ClassifierState.IDLE, ClassifierState.BUSY)) {
            if (state.get() == ClassifierState.DESTROYED) {
                // Calls on a destroyed instance are dropped silently, with no event and no
                // callback.
                return
            }
            // A rejected concurrent call still logs a start event, so every non-destroyed call
            // produces a start followed by an outcome event.
            ClassifierEvents.report("ContentClassificationStart")
            // This rejection does not touch the state, because the call already running still owns
            // BUSY and must finish it.
            reportConcurrentCall()
            return
        }

        // The timestamp is set only after the compare-and-set succeeds, so a rejected concurrent
        // call cannot reset the running call's timer.
        startTimeMs = SystemClock.elapsedRealtime()
        ClassifierEvents.report("ContentClassificationStart")

        // SDK gate first, then the feature gate from the intelligence config.
        if (!InMobiSdk.isSDKInitialized()) {
            reportFailure(
                InMobiContentClassificationError.SDK_NOT_INITIALIZED,
                "InMobi SDK is not initialized. Call InMobiSdk.init() and wait for it to complete before calling classifyContent().",
            )
            return
        }

        RemoteConfigLoader.ensureLoaded()
        // If the store returns another type, this cast throws, and classifyContent turns that into
        // INTERNAL_ERROR.
        val config =
            (ConfigRegistry.store.get(IntelligenceConfig::class.java) as IntelligenceConfig).onDeviceMl.contentClassifier
        if (!config.featureEnabled) {
            reportFailure(
                InMobiContentClassificationError.FEATURE_DISABLED,
                "Content classification is not enabled for this app. Contact your InMobi account manager.",
            )
            return
        }

        // Foreground gate: fail fast while the app is in the background.
        if (!AppForegroundTracker.isForeground.get()) {
            reportFailure(
                InMobiContentClassificationError.APP_IN_BACKGROUND,
                "classifyContent() can only be called while the app is in the foreground.",
            )
            return
        }

        // The limits come from the publisher section of the content-classifier config. Null
        // content makes sanitizeContentItems return null.
        val sanitized = sanitizeContentItems(
            rawContent = content,
            maxContentItems = config.pub.maxContentEntries,
            maxCharactersPerItem = config.pub.maxCharsPerEntry,
        )

        // Reject only after the bounded collection is sanitized. An item like "!" is dropped as
        // unsupported, which must not suppress a usable English item after it.
        if (content == null || sanitized == null) {
            reportFailure(
                InMobiContentClassificationError.INVALID_INPUT,
                "No usable content. Provide at least one entry containing English letters or digits.",
            )
            return
        }

        // Run now if no request is active, queue it if there is room, otherwise reject as busy.
        val deliver: (ClassificationOutcome) -> Unit = { outcome -> reportResult(outcome) }
        // The queue is initialized before its lock and fields are used below.
        ClassificationQueue.ensureInitialized()
        val queueConfig =
            (ConfigRegistry.store.get(IntelligenceConfig::class.java) as IntelligenceConfig).onDeviceMl.contentClassifier
        val maxPendingRequests = queueConfig.maxPendingRequests
        // The request carries this instance so destroy() can later find it with
        // ClassificationQueue.remove(this).
        val request = ClassificationRequest(this, content, sanitized, deliver, queueConfig.maxQueueWaitMs)
        // This decides the request's fate under the shared lock. True means it took the empty
        // active slot, false means it joined the pending list, and null means the list is full.
        // For example, with maxPendingRequests 3, a fourth waiting request gets null and fails
        // with ML_BUSY.
        val startedNow: Boolean? = synchronized(ClassificationQueue.lock) {
            if (ClassificationQueue.activeRequest == null) {
                ClassificationQueue.activeRequest = request
                true
            } else {
                val pending = ClassificationQueue.pendingRequests
                if (pending.size < maxPendingRequests) {
                    pending.addLast(request)
                    false
                } else {
                    null
                }
            }
        }
        when (startedNow) {
            true -> {
                request.queueWaitJob?.cancel()
                // Runs on the ML scope, which is separate from the queue scope that waiting
                // requests use.
                SdkCoroutineScopes.mlScope.launch { ClassificationQueue.execute(request) }
            }
            false -> {
                // A queued request only starts a wait job bounded by maxQueueWaitMs. Its execution
                // is left to ClassificationQueue.
                request.queueWaitJob = SdkCoroutineScopes.queueScope.launch {
                    ClassificationQueue.awaitQueueTimeout(request)
                }
            }
            // The busy rejection goes through deliver, so it is logged and delivered like any
            // other outcome and returns the state to IDLE.
            null -> deliver(
                ClassificationFailure(
                    InMobiContentClassificationError.ML_BUSY,
                    "Too many classification requests are pending. Retry later.",
                ),
            )
        }
    }

    /** Releases references held by this instance. Safe to call more than once. */
    public fun destroy() {
        try {
            // After this, every later deliverResult or notifyFailure fails its compare-and-set, so
            // no callback reaches the listener. A second call sees DESTROYED here and skips the
            // removal.
            val previous = state.getAndSet(ClassifierState.DESTROYED)
            listenerRef.set(null) // drop the strong link so a destroyed listener is no longer held

            // An in-flight classification is withdrawn; if that succeeded, record a failure event.
            if (previous == ClassifierState.BUSY) {
                // The failure event is recorded only when the queue still held this instance's
                // request. A call that was already past the queue, or had finished, records
                // nothing.
                if (ClassificationQueue.remove(this)) {
                    TelemetryEvents.track(
                        "ContentClassificationFailure",
                        mutableMapOf("errorCode" to 2757.toShort()),
                    )
                }
            }
        } catch (e: Throwable) {}
    }

    /**
     * Returns true when the SDK is initialized and an enabled engine is available: the Gemini model
     * was confirmed available within the last 15 minutes, or the InMobi ML model is usable and its
     * taxonomy resources are present. This method does not check that the app is in the foreground.
     */
    public fun isReady(): Boolean {
        if (!InMobiSdk.isSDKInitialized()) {
            return false
        }
        RemoteConfigLoader.ensureLoaded()
        val config =
            (ConfigRegistry.store.get(IntelligenceConfig::class.java) as IntelligenceConfig).onDeviceMl.contentClassifier
        // The Gemini path is tried first, and the InMobi ML path serves as a fallback when Gemini
        // is disabled, unsupported or not recently confirmed.
        if (config.isGeminiEnabled) {
            if (GeminiModelStatus.isSupported) {
                // Trust a recent confirmation; otherwise start a new availability check.
                val available = GeminiModelStatus.isConfirmed
                if (!available && !GeminiModelStatus.isChecking) {
                    // A check is started only if none is running, and this call does not
                    // re-read the result. The current answer comes from the fallback path.
                    GeminiModelStatus.refresh()
                }
                if (available) {
                    return true
                }
            }
        }
        if (config.isInmobiMlEnabled) {
            // The model must be both present and not disabled before its resources are inspected.
            if (TaxonomyModel.isAvailable() && !TaxonomyModel.isDisabled) {
                val manifest = try {
                    ResourceManifests.current
                } catch (e: Throwable) {
                    null
                }
                if (manifest != null) {
                    val resources = manifest.resources
                    // Readiness requires this exact resource key in the manifest. A null map or a
                    // missing key leaves the engine unusable.
                    if (resources != null && resources.containsKey("InMobius-Taxon.resources.json")) {
                        return true
                    }
                }
            }
        }
        return false
    }

    // Runs on whatever thread the queue uses to finish the request. Telemetry is recorded here,
    // before the main-thread hop, even if the classifier is destroyed before delivery.
    private fun reportResult(outcome: ClassificationOutcome) {
        when (outcome) {
            is ClassificationSuccess -> {
                ClassifierEvents.report(
                    "ContentClassificationSuccess",
                    outcome.source,
                    latencyMs = SystemClock.elapsedRealtime() - startTimeMs,
                )
            }
            is ClassificationFailure -> {
                ClassifierEvents.report(
                    "ContentClassificationFailure",
                    outcome.source,
                    outcome.code,
                    internalErrorCode = outcome.internalErrorCode,
                )
            }
        }
        // Listener callbacks always run through MainThreadRunner, never on the caller's or the ML
        // thread.
        MainThreadRunner.post { deliverResult(outcome) }
    }

    // Used for failures caught before the request is queued. It releases BUSY through
    // notifyFailure, just as deliverResult does for queued outcomes.
    private fun reportFailure(code: Int, message: String) {
        ClassifierEvents.report("ContentClassificationFailure", null, code, internalErrorCode = null)
        MainThreadRunner.post { notifyFailure(code, message) }
    }

    private fun reportConcurrentCall() {
        ClassifierEvents.report(
            "ContentClassificationFailure",
            null,
            InMobiContentClassificationError.ML_BUSY,
            internalErrorCode = null,
        )
        MainThreadRunner.post {
            deliverFailure(
                InMobiContentClassificationError.ML_BUSY,
                "A classifyContent() call is already in progress on this classifier. " +
                    "Wait for its callback before calling again.",
            )
        }
    }

    // Delivers the concurrent-call rejection without a compare-and-set, so the running call keeps
    // BUSY. It only checks that the instance was not destroyed.
    private fun deliverFailure(code: Int, message: String) {
        if (state.get() == ClassifierState.DESTROYED) return
        val listener = listenerRef.get() ?: return
        // Exceptions thrown by the listener are swallowed so that they cannot escape the
        // main-thread task.
        try { listener.onClassificationFailure(this, InMobiContentClassificationError(code, message)) } catch (e: Throwable) {}
    }

    private fun deliverResult(outcome: ClassificationOutcome) {
        // CAS BUSY -> IDLE. If it fails the call already finished or the classifier was destroyed,
        // so at most one result is delivered per call.
        if (!state.compareAndSet(ClassifierState.BUSY, ClassifierState.IDLE)) return
        val listener = listenerRef.get() ?: return // listener already cleared by destroy()
        try {
            when (outcome) {
                is ClassificationSuccess -> listener.onClassificationSuccess(this, outcome.result)
                is ClassificationFailure -> listener.onClassificationFailure(
                    this,
                    InMobiContentClassificationError(outcome.code, outcome.message),
                )
            }
        } catch (e: Throwable) {}
    }

    private fun notifyFailure(code: Int, message: String) {
        // Same once-per-call CAS as deliverResult().
        if (!state.compareAndSet(ClassifierState.BUSY, ClassifierState.IDLE)) return
        val listener = listenerRef.get() ?: return
        try { listener.onClassificationFailure(this, InMobiContentClassificationError(code, message)) } catch (e: Throwable) {}
    }

    public companion object {
        /**
         * Returns null for null content or when no item survives. Otherwise it returns the cleaned
         * items in their original order.
         */
        private fun sanitizeContentItems(
            rawContent: InMobiContent?,
            maxContentItems: Int,
            maxCharactersPerItem: Int,
        ): List<String>? {
            if (rawContent == null) return null
            // Take the first non-null items up to the limit, then keep those that stay usable.
            val items = ArrayList<String>()
            val iterator = rawContent.content.iterator()
            // Null entries are skipped and do not count toward the limit. For example, with
            // maxContentItems 2, the list "!", null, "Hello" collects "!" and "Hello". "!" is then
            // dropped because it has no letter or digit, and the result is just "Hello", as the
            // comment in startClassification relies on.
            while (items.size < maxContentItems && iterator.hasNext()) {
                val raw: String? = iterator.next()
                if (raw == null) continue
                items.add(raw)
            }
            val cleaned = ArrayList<String>()
            for (raw in items) {
                val sanitized = preparedText(raw, maxCharactersPerItem)
                // An item that is empty or unsupported after preparation is dropped rather than
                // failing the whole call.
                if (!isSupportedText(sanitized)) continue
                cleaned.add(sanitized)
            }
            // An empty result becomes null, which startClassification reports as INVALID_INPUT.
            return cleaned.takeIf { it.isNotEmpty() }
        }

        /**
         * Accepts text only if every character is printable ASCII or a tab, newline or carriage
         * return, and at least one character is an ASCII letter or digit.
         */
        internal fun isSupportedText(text: String): Boolean {
            if (text.isEmpty()) return false

            var hasAlphaNumeric = false
            for (character in text) {
                val isSupported = character.code in 32..126 ||
                    character == '\t' ||
                    character == '\n' ||
                    character == '\r'
                // A single non-ASCII character, such as an accented letter left by preparedText,
                // rejects the whole item.
                if (!isSupported) return false

                if (character in 'a'..'z' ||
                    character in 'A'..'Z' ||
                    character in '0'..'9'
                ) {
                    hasAlphaNumeric = true
                }
            }
            return hasAlphaNumeric
        }

        /**
         * Strips invisible and decorative code points, normalizes typographic punctuation to ASCII,
         * collapses whitespace runs into single spaces and truncates the result to [maxChars].
         */
        internal fun preparedText(text: String, maxChars: Int): String {
            // Walks the text by code point, so surrogate pairs are copied whole and truncation
            // never splits one.
            val builder = StringBuilder()
            var lastWasSpace = false
            var offset = 0
            while (offset < text.length) {
                val codePoint = text.codePointAt(offset)
                val end = offset + Character.charCount(codePoint)
                val character = text.substring(offset, end)
                offset = end

                // Drop joiners, variation selectors, keycaps, tags, skin tones, symbols and controls.
                if (codePoint == 0x200D || codePoint == 0xFE0E || codePoint == 0xFE0F || codePoint == 0x20E3 ||
                    codePoint in 0xE0020 until 0xE0080 ||
                    codePoint == 0x200B || codePoint == 0x200C || codePoint == 0x2060 ||
                    codePoint == 0xFEFF || codePoint == 0xAD ||
                    codePoint in 0x1F3FB until 0x1F400 ||
                    (codePoint > 127 && Character.getType(codePoint).toByte() == Character.OTHER_SYMBOL) ||
                    (Character.isISOControl(codePoint) && !Character.isWhitespace(codePoint) &&
                        !Character.isSpaceChar(codePoint))
                ) {
                    continue
                }

                // Typographic dashes, quotes and the ellipsis become their ASCII forms, so they
                // pass isSupportedText.
                val replacement = when (codePoint) {
                    0x2013, 0x2014 -> "-"
                    0x2018, 0x2019 -> "'"
                    0x201C, 0x201D -> "\""
                    0x2026 -> "..."
                    else -> null
                }
                if (replacement != null) {
                    // A replacement that would exceed maxChars ends the text instead of being
                    // shortened. For example, "A" followed by an ellipsis with maxChars 3 gives
                    // "A", because 1 + 3 is more than 3.
                    if (builder.length + replacement.length > maxChars) break
                    builder.append(replacement)
                } else if (Character.isWhitespace(codePoint) || Character.isSpaceChar(codePoint)) {
                    // Leading whitespace is dropped, and a run of tabs, newlines or spaces becomes
                    // a single space.
                    if (builder.isEmpty() || lastWasSpace) continue
                    if (builder.length + 1 > maxChars) break
                    builder.append(' ')
                    lastWasSpace = true
                    continue
                } else {
                    // A supplementary code point has a length of 2, so it needs two free slots
                    // under maxChars.
                    if (builder.length + character.length > maxChars) break
                    builder.append(character)
                }
                lastWasSpace = false
            }
            if (builder.isNotEmpty() && builder.last() == ' ') {
                builder.setLength(builder.length - 1)
            }
            return builder.toString()
        }

        /**
         * Clears the accumulated classification context shared by all classifiers.
         */
        @JvmStatic
        public fun resetContext() {
            // This resets the history and state shared by every classifier in the process, under
            // the same lock the session context uses.
            synchronized(SessionContext.lock) {
                SessionContext.contentHistory = LinkedHashMap()
                SessionContext.categoryHistory = LinkedHashMap()
                SessionContext.state = ContextState.INITIAL
            }
        }
    }
}
