/*
 * Defines the image message variant, whose type field defaults to "image".
 */
package asia.aijh.dispatch

data class ImageItem(
    override val type: String = "image",
    override val data: String,
    override val extend: Map<String, Any>? = null
) : MessageItem()
