package asia.aijh.dispatch

/**
 * Retrieval-Augmented Generation (RAG) configuration
 */
data class RagConfig(
    val model: LLMModel? = null,             // Model configuration
    val threshold: Float? = null,            // Relevance threshold
    val contextLength: Int? = null,          // Context window size
    val topN: Int? = null,                   // Number of top results to recall
    val polishPrompt: String? = null,        // Prompt to polish the answer
    val dialogueConfig: DialogueConfig? = null // Dialogue configuration
)
