/*
 * Optional settings bundle where every field defaults to null, so callers set only the parts they
 * need.
 */
package asia.aijh.dispatch

data class STTConfig(
    val enable: Boolean? = null,
    val sttEngineId: String? = null,
    val language: String? = null,
    val audioConfig: AudioConfig? = null,
    val hotWords: List<HotWord>? = null,
    val vad: VadConfig? = null,
    val turnDetection: TurnDetectionConfig? = null,
    val interrupt: InterruptConfig? = null
)
