/*
 * Groups optional speech settings: an enable flag, filter strings, and named voice configs, each
 * null unless given.
 */
package asia.aijh.dispatch

data class TTSConfig(
    val enable: Boolean? = null,
    val textFilters: List<String>? = null,
    val voices: Map<String, VoiceConfig>? = null
)
