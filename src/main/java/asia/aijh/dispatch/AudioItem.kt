package asia.aijh.dispatch

/**
 * Audio message item.
 */
data class AudioItem(
    override val type: String = "audio",
    override val data: String,
    override val extend: Map<String, Any>? = null
) : MessageItem()
