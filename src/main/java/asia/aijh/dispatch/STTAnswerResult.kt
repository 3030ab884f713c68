/*
 * Immutable record of text, action, optional ReplacePosition and integer index.
 */
package asia.aijh.dispatch

data class STTAnswerResult(
    val text: String,
    val action: String,
    val position: ReplacePosition?,
    val index: Int
)
