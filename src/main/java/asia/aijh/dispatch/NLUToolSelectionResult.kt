package asia.aijh.dispatch

/**
 * NLU tool selection result
 */
data class NLUToolSelectionResult(
    val tool: String,                  // Tool name
    val toolArgs: Map<String, Any>,  // Extracted tool arguments
    val toolSelectedDuration: Long     // Time consuming
)
