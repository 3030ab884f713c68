package asia.aijh.dispatch

/**
 * NLU RAG retrieval result
 */
data class NLURAGRetrievalResult(
    val docSource: List<DocSource>,  // List of sources
    val retrievalDuration: Long?  // Time consuming
)
