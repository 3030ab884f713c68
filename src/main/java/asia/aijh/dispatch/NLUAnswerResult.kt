/*
 * Holds an answer string, its integer index and an optional source.
 */
package asia.aijh.dispatch

data class NLUAnswerResult(val answer: String, val index: Int, val answerSource: String?)
