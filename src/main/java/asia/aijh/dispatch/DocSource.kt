/*
 * Carries one document's id, title, float score and text content.
 */
package asia.aijh.dispatch

data class DocSource(val docId: String, val title: String, val score: Float, val content: String)
