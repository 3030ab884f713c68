package asia.aijh.dispatch

/**
 * NLU tracing result
 */
data class NLUTraceResult(
    val nluTimeConsuming: Long,     // Overall time consuming
    val extend: Map<String, Any>,   // Extended fields
    val otherParam: Any?            // Other extended parameters
)
