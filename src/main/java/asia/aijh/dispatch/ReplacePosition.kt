package asia.aijh.dispatch

/**
 * Content replacement position structure
 */
data class ReplacePosition(
    val start: Int,
    val end: Int
)
