/*
 * Bundles optional model settings; every field defaults to null when omitted.
 */
package asia.aijh.dispatch

data class LLMModel(
    val modelId: String? = null,
    val maxTokens: Int? = null,
    val temperature: Float? = null,
    val topP: Float? = null,
    val extraConfig: Map<String, Any>? = null
)
