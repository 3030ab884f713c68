/*
 * Holds optional voice settings; every field defaults to null, so callers set only what they need.
 */
package asia.aijh.dispatch

data class VoiceConfig(
    val voiceId: String? = null,
    val speed: Int? = null,
    val pitch: Int? = null,
    val volume: Int? = null,
    val audioConfig: VoiceAudioConfig? = null,
    val supportedAudioEncodings: List<String>? = null,
)
