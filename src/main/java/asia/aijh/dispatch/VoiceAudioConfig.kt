/*
 * Audio format fields (encoding, sample rate, bit depth, channels), each null unless supplied.
 */
package asia.aijh.dispatch

data class VoiceAudioConfig(
    val audioEncoding: String? = null,
    val sampleRate: Int? = null,
    val bitDepth: Int? = null,
    val channels: Int? = null
)
