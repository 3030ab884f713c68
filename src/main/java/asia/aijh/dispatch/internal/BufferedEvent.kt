/*
 * Holds one buffered result of any type for a cid, flagged when last.
 */
package asia.aijh.dispatch.internal

internal data class BufferedEvent(
    val cid: String,
    val result: Any,
    val last: Boolean,
)
