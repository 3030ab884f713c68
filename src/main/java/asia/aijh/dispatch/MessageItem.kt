/*
 * Declares the closed message base type that every variant like ImageItem implements.
 */
package asia.aijh.dispatch

sealed class MessageItem {
    abstract val type: String
    abstract val data: String
    abstract val extend: Map<String, Any>?
}
