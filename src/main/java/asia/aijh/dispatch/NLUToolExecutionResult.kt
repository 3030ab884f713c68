package asia.aijh.dispatch

/**
 * NLU tool execution result
 */
data class NLUToolExecutionResult(
    val tool: String,          // Tool name
    val result: String,        // Tool result
    val customData: Any? = null,
    val executionDuration: Long // Time consuming
)
