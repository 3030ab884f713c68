/*
 * Nullable, null-defaulted session settings nesting separate STT, NLU and TTS configuration
 * objects.
 */
package asia.aijh.dispatch

data class SessionConfig(
    val mode: String? = null,
    val simplifiedResponse: Boolean? = null,
    val multiTurnEnabled: Boolean? = null,
    val extraConfig: Map<String, Any>? = null,
    val stt: STTConfig? = null,
    val nlu: NLUConfig? = null,
    val tts: TTSConfig? = null
)
