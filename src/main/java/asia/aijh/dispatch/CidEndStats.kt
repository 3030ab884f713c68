/*
 * Holds four required durations for a cid; totalTimeConsuming defaults to null.
 */
package asia.aijh.dispatch

data class CidEndStats(
    val totalDuration: Long,
    val sttDuration: Long,
    val nluDuration: Long,
    val ttsDuration: Long,
    val totalTimeConsuming: Long? = null
)
