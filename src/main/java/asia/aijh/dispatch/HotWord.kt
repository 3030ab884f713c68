/*
 * Pairs a word with a float weight, as an immutable value.
 */
package asia.aijh.dispatch

data class HotWord(val word: String, val weight: Float)
