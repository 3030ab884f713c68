/*
 * Keeps, for the same four event-type keys, a next expected index starting at 0 and a map of
 * buffered events by index, plus one shared lock.
 */
package asia.aijh.dispatch.internal

import java.util.concurrent.locks.ReentrantLock

internal class CidBufferState {
    val expectedIndex: MutableMap<String, Int> = mutableMapOf(
        "stt.result" to 0,
        "nlu.answer" to 0,
        "tts.audio" to 0,
        "welcome.audio" to 0,
    )
    /**
     * LinkedHashMap keeps each key's buffered events in insertion order.
     */
    val buffer: MutableMap<String, MutableMap<Int, BufferedEvent>> = mutableMapOf(
        "stt.result" to LinkedHashMap(),
        "nlu.answer" to LinkedHashMap(),
        "tts.audio" to LinkedHashMap(),
        "welcome.audio" to LinkedHashMap(),
    )
    val lock: ReentrantLock = ReentrantLock()
}
