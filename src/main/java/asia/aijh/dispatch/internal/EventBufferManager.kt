/*
 * Reorders events for each cid and event type by an integer index before passing them to a
 * caller-supplied emit callback. processEvent takes a per cid:eventType monitor from emitLocks,
 * then the cid's buffer-state lock. It then emits a matching index and drains the indices that
 * follow it, records a later index in that type's buffer map if one exists, or drops an earlier
 * one. Per-cid state is removed either at once or by a Runnable posted to the main looper after
 * clearDelayMs, which flushBufferedEvents schedules when it emits a buffered event marked last.
 * globalLock guards the three maps.
 */
package asia.aijh.dispatch.internal

import android.os.Handler
import android.os.Looper
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * Buffers and orders incoming events by `cid` and incrementing `index`.
 *
 * Ensures events emit in correct order even if packets arrive out-of-order.
 */
internal class EventBufferManager(
    private val clearDelayMs: Long = 60000L,
    private val logCallback: ((String, String) -> Unit)? = null
) {

    /**
     * Keyed by cid; entries are created lazily by getOrCreateBuffer and removed only by the clear
     * paths.
     */
    private val cidBuffers = mutableMapOf<String, CidBufferState>()
    /**
     * Keyed by "cid:eventType"; plain objects used as monitors, so different event types of one
     * cid do not block each other at this level.
     */
    private val emitLocks = mutableMapOf<String, Any>()
    /**
     * Holds at most one pending clear per cid, because scheduling cancels any earlier one first.
     */
    private val cidClearTimeouts = mutableMapOf<String, Runnable>()
    /**
     * Delayed clears run on the main thread whatever thread scheduled them.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val globalLock = ReentrantLock()

    private fun getOrCreateBuffer(cid: String): CidBufferState {
        return globalLock.withLock { cidBuffers.getOrPut(cid) { CidBufferState() } }
    }

    /**
     * Calling this again before the delay ends restarts the timer rather than adding a second
     * clear.
     */
    fun clearBuffer(cid: String) {
        scheduleDelayedClear(cid)
    }

    /** Clears buffer and locks for the cid immediately. */
    fun clearBufferImmediate(cid: String) {
        // All three removals happen in one globalLock hold, so no other globalLock section sees a
        // half-cleared cid.
        globalLock.lock()
        try {
            cancelClearTimeout(cid)
            removeCidBuffer(cid)
            clearCidLocks(cid)
        } finally {
            globalLock.unlock()
        }
    }

    /** Clears all buffers and locks immediately. */
    fun clearAllBuffersImmediate() {
        globalLock.lock()
        try {
            // Pending runnables are removed first so none of them runs later against the emptied
            // maps.
            cidClearTimeouts.values.forEach { handler.removeCallbacks(it) }
            cidClearTimeouts.clear()
            cidBuffers.clear()
            emitLocks.clear()
        } finally {
            globalLock.unlock()
        }
    }

    /** Clears buffer and locks for the cid after a delay. */
    private fun scheduleDelayedClear(cid: String) {
        globalLock.lock()
        try {
            // Restarts the delay: with the default 60000 ms, calls 30 s apart clear 60 s after the
            // second call.
            cancelClearTimeout(cid)
            // The task takes globalLock itself because it runs later on the main thread, outside
            // this lock hold.
            val clearTask = Runnable {
                globalLock.lock()
                try {
                    removeCidBuffer(cid)
                    clearCidLocks(cid)
                    cidClearTimeouts.remove(cid)
                } finally {
                    globalLock.unlock()
                }
                logCallback?.invoke("DEBUG", "Delayed clear completed for cid=$cid")
            }

            cidClearTimeouts[cid] = clearTask
            handler.postDelayed(clearTask, clearDelayMs)
            logCallback?.invoke("DEBUG", "Scheduled delayed clear for cid=$cid in ${clearDelayMs}ms")
        } finally {
            globalLock.unlock()
        }
    }

    /**
     * Expects the caller to hold globalLock; both callers do.
     */
    private fun cancelClearTimeout(cid: String) {
        cidClearTimeouts[cid]?.let { task ->
            handler.removeCallbacks(task)
            cidClearTimeouts.remove(cid)
        }
    }

    private fun removeCidBuffer(cid: String) {
        cidBuffers.remove(cid)
    }

    /** Clears all per-cid event locks. */
    private fun clearCidLocks(cid: String) {
        // Only these four event types are covered; a lock key for any other type stays in
        // emitLocks until clearAllBuffersImmediate.
        val eventTypes = listOf("stt.result", "nlu.answer", "tts.audio", "welcome.audio")
        eventTypes.forEach { eventType ->
            val lockKey = "$cid:$eventType"
            emitLocks.remove(lockKey)
        }
    }

    /**
     * Processes an incoming event and orders by index.
     * Emits in-order events immediately, buffers out-of-order ones.
     */
    fun processEvent(
        eventType: String,
        cid: String,
        result: Any,
        last: Boolean,
        index: Int,
        emitCallback: (String, Any, Boolean) -> Unit
    ) {
        val lockKey = "$cid:$eventType"

        // getOrPut runs under globalLock so concurrent callers for the same key get the same
        // monitor object.
        val lock = globalLock.withLock {
            emitLocks.getOrPut(lockKey) { Any() }
        }
        synchronized(lock) {
            val bufferState = getOrCreateBuffer(cid)

            bufferState.lock.withLock {
                // With no entry yet, the stream is expected to start at index 0.
                val expectedIndex = bufferState.expectedIndex[eventType] ?: 0
                if (index == expectedIndex) {
                    emitCallback(cid, result, last)
                    // Advancing before the flush makes it start at index + 1: with expected 3 and
                    // 4, 5 buffered, index 3 emits 3, then the flush emits 4 and 5, leaving
                    // expected at 6.
                    bufferState.expectedIndex[eventType] = index + 1
                    flushBufferedEvents(eventType, cid, bufferState, emitCallback)

                } else if (index > expectedIndex) {
                    val buffer = bufferState.buffer[eventType]
                    // The safe call stores the event only when a buffer map already exists for
                    // this event type; otherwise it is not kept.
                    buffer?.set(index, BufferedEvent(cid, result, last))
                    val bufferSize = bufferState.buffer[eventType]?.size ?: 0
                    logCallback?.invoke(
                        "DEBUG",
                        "Buffered $eventType for cid=$cid, index=$index, expected=$expectedIndex, buffer_size=$bufferSize"
                    )
                    // Once 10 or more events wait on a gap, the gap is skipped rather than waited
                    // for.
                    if (bufferSize >= 10) {
                        logCallback?.invoke(
                            "WARN",
                            "Buffer size reached $bufferSize, triggering skip for missing indices"
                        )
                        handleMissingIndex(eventType, cid, bufferState, emitCallback)
                    }

                } else {
                    // A lower index is a repeat or arrived after its slot was passed or skipped,
                    // so it is dropped.
                    logCallback?.invoke(
                        "DEBUG",
                        "Ignored $eventType for cid=$cid, index=$index < expected=$expectedIndex"
                    )
                }
            }

        }
    }

    /**
     * If indices are skipped (e.g., expected=2, received=5),
     * this shifts expected index to the earliest buffered event.
     */
    private fun handleMissingIndex(
        eventType: String,
        cid: String,
        bufferState: CidBufferState,
        emitCallback: (String, Any, Boolean) -> Unit
    ) {
        val expectedIndex = bufferState.expectedIndex[eventType] ?: 0
        val buffer = bufferState.buffer[eventType] ?: return

        if (buffer.isEmpty()) return
        // Example: expected 2 with 5, 6 and 9 buffered skips 2, 3 and 4, sets expected to 5, and
        // the flush emits 5 and 6 but stops at 7, leaving 9 buffered.
        val minBufferedIndex = buffer.keys.minOrNull()
        // Only moves forward; a buffered key at or below expected leaves the index unchanged.
        if (minBufferedIndex != null && minBufferedIndex > expectedIndex) {
            val skippedIndices = (expectedIndex until minBufferedIndex).toList()
            val bufferedIndices = buffer.keys.sorted()
            logCallback?.invoke(
                "WARN",
                "Missing $eventType indices ${skippedIndices.joinToString(", ")} for cid=$cid, " +
                        "skipping to index $minBufferedIndex. Buffered indices: ${bufferedIndices.joinToString(", ")}"
            )
            bufferState.expectedIndex[eventType] = minBufferedIndex
            flushBufferedEvents(eventType, cid, bufferState, emitCallback)
        }
    }

    /**
     * Emits any buffered events that are now valid after new index arrives.
     * Schedules a delayed clear after the final event.
     */
    private fun flushBufferedEvents(
        eventType: String,
        cid: String,
        bufferState: CidBufferState,
        emitCallback: (String, Any, Boolean) -> Unit
    ) {
        val buffer = bufferState.buffer[eventType] ?: return
        var expectedIndex = bufferState.expectedIndex[eventType] ?: 0

        // Drains only a consecutive run starting at the expected index.
        while (buffer.containsKey(expectedIndex)) {
            // The non-null assertion holds because containsKey was just checked under the buffer
            // lock.
            val bufferedEvent = buffer.remove(expectedIndex)!!

            // Check if the next index exists in the buffer
            val hasNextMessage = buffer.containsKey(expectedIndex + 1)

            // If there is another chunk coming, force last = false for playback
            val actualLast = if (hasNextMessage) false else bufferedEvent.last

            emitCallback(bufferedEvent.cid, bufferedEvent.result, actualLast)

            expectedIndex++
            bufferState.expectedIndex[eventType] = expectedIndex

            // Only schedule delayed clear if this is the end of the entire stream
            if (actualLast && !hasNextMessage) {
                logCallback?.invoke("DEBUG", "Buffer playback finished, scheduling delayed clear for cid=$cid")
                // Runs while the cid's buffer lock is held and takes globalLock inside it.
                scheduleDelayedClear(cid)
            }
        }
    }

}
