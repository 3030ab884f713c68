/*
 * Event record where cid is required but sid and source may be null.
 */
package asia.aijh.dispatch

data class STTRevocationEvent(
    val sid: String?,
    val cid: String,
    val source: String?
)
