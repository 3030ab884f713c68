/*
 * A message item whose type defaults to "text"; data is required, extend is optional.
 */
package asia.aijh.dispatch

data class TextItem(
    override val type: String = "text",
    override val data: String,
    override val extend: Map<String, Any>? = null
) : MessageItem()
