/*
 * Pairs a welcome answer with its source, both required non-null strings.
 */
package asia.aijh.dispatch

data class WelcomeAnswerResult(
    val answer: String,
    val answerSource: String,
)
