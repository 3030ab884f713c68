/*
 * VAD settings: enable, speech and silence durations, and activation threshold, all nullable.
 */
package asia.aijh.dispatch

data class VadConfig(
    val enable: Boolean? = null,
    val minSpeechDuration: Int? = null,
    val minSilenceDuration: Int? = null,
    val activationThreshold: Float? = null
)
