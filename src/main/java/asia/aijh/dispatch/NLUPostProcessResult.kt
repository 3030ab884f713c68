package asia.aijh.dispatch

/**
 * NLU post-processing result
 */
data class NLUPostProcessResult(
    val content: String = "",  // Final AI answer
    val originalAnswerSource: String? = null,  // AI original answer
    val customData: Any? = null
)
