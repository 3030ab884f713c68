/*
 * Optional tool settings: a model plus two prompt strings, all null until set.
 */
package asia.aijh.dispatch

data class ToolsConfig(
    val model: LLMModel? = null,
    val toolCallPrompt: String? = null,
    val toolPolishPrompt: String? = null
)
