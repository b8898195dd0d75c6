/*
 * Tests the queue through InMobiContentClassifier: each call gets one callback, and a second call
 * or a full queue gets ML_BUSY. A long wait gives QUEUE_TIMEOUT, destroy takes a waiting request
 * out, and resetContext clears SessionContext. withBusyQueue puts a request in the active slot
 * without ever running it, so every new call has to wait in pendingRequests.
 */
package com.inmobi.ads

import com.inmobi.ads.InMobiContentClassificationError.Companion.ML_BUSY
import com.inmobi.ads.InMobiContentClassificationError.Companion.QUEUE_TIMEOUT
import com.inmobi.media.ClassificationQueue
import com.inmobi.media.ClassificationRequest
import com.inmobi.media.ContextState
import com.inmobi.media.SessionContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ClassificationQueueTest {
    private val football = InMobiContent(listOf("Football scores from last night"))

    /** Runs [block] while a request that never finishes holds the queue's active slot. */
    private fun withBusyQueue(block: () -> Unit) {
        // This request is never passed to execute, so it never finishes and nothing ever calls its
        // empty deliver.
        val active = ClassificationRequest(InMobiContentClassifier(RecordingListener()), football, listOf("x"), {}, 0)
        synchronized(ClassificationQueue.lock) { ClassificationQueue.activeRequest = active }
        try {
            block()
        } finally {
            // The slot is freed in finally, so a failed assertion does not leave the queue busy
            // for later tests.
            synchronized(ClassificationQueue.lock) { ClassificationQueue.activeRequest = null }
        }
    }

    @Test
    fun eachCallGetsOneCallbackAndASecondCallWhileTheFirstRunsIsBusy() {
        start()
        val listener = RecordingListener()
        val classifier = InMobiContentClassifier(listener)
        classifier.classifyContent(football)
        // The second call comes from the same classifier while its first call is still in flight.
        classifier.classifyContent(football)
        listener.await(2)
        val outcomes = listener.await(3, ms = 300)
        // Asking for a third callback and still seeing two shows that no extra callback arrives.
        assertEquals(2, outcomes.size)
        assertEquals(ML_BUSY, codeOf(outcomes.single { it is InMobiContentClassificationError }))
        assertEquals("IAB17", (outcomes.single { it is InMobiContentClassificationResult } as InMobiContentClassificationResult).iabCategory.code)
    }

    @Test
    fun aFullQueueIsBusyAndAWaitingRequestRunsWhenTheActiveOneEnds() {
        start("""$ML, "maxPendingRequests": 1""")
        val listeners = List(3) { RecordingListener() }
        // Holding the queue's lock keeps the first request's execute from passing its synchronized
        // block until all three calls are made. The queue stays full when the third call arrives,
        // so that call gets ML_BUSY.
        synchronized(ClassificationQueue.lock) {
            listeners.forEach { InMobiContentClassifier(it).classifyContent(football) }
        }
        assertTrue(listeners[0].await().single() is InMobiContentClassificationResult)
        assertTrue(listeners[1].await().single() is InMobiContentClassificationResult)
        assertEquals(ML_BUSY, codeOf(listeners[2].await().single()))
    }

    @Test
    fun aRequestThatWaitsTooLongTimesOut() {
        start("""$ML, "maxQueueWaitMs": 50""")
        withBusyQueue {
            // With 50 ms allowed and the active slot never freed, awaitQueueTimeout removes the
            // request and delivers QUEUE_TIMEOUT.
            assertEquals(QUEUE_TIMEOUT, codeOf(classifyOnce("Football scores")))
            assertTrue(ClassificationQueue.pendingRequests.isEmpty())
        }
    }

    @Test
    fun destroyStopsCallbacksAndTakesAWaitingRequestOut() {
        start("""$ML, "maxQueueWaitMs": 100""")
        val running = RecordingListener()
        val classifier = InMobiContentClassifier(running)
        classifier.classifyContent(football)
        // After destroy, neither the call in flight nor the call made afterwards may reach the
        // listener.
        classifier.destroy()
        classifier.classifyContent(football)
        assertTrue(running.await(ms = 300).isEmpty())

        withBusyQueue {
            val waiting = RecordingListener()
            val queued = InMobiContentClassifier(waiting)
            queued.classifyContent(football)
            // This classifier is destroyed while its request is still pending. The request must
            // leave the deque and get no callback, even after its 100 ms wait has passed.
            queued.destroy()
            assertTrue(ClassificationQueue.pendingRequests.isEmpty())
            assertTrue(waiting.await(ms = 300).isEmpty())
        }
    }

    @Test
    fun resetContextClearsTheSharedHistory() {
        start()
        classifyOnce("Football scores from last night")
        // aggregate records each labeled item and sets the state to ACTIVE.
        assertEquals("IAB17", SessionContext.contentHistory["Football scores from last night"])
        assertEquals(ContextState.ACTIVE, SessionContext.state)

        InMobiContentClassifier.resetContext()
        assertTrue(SessionContext.contentHistory.isEmpty())
        assertTrue(SessionContext.categoryHistory.isEmpty())
        assertEquals(ContextState.INITIAL, SessionContext.state)
    }
}
