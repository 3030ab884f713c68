/*
 * Groups optional NLU settings with nested tools and retrieval configs, all defaulting to null.
 */
package asia.aijh.dispatch

data class NLUConfig(
    val enable: Boolean? = null,
    val streamingBufferLength: Int? = null,
    val welcomeReply: List<String>? = null,
    val tools: ToolsConfig? = null,
    val rag: RagConfig? = null
)
