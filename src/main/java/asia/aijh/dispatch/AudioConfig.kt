/*
 * Holds audio settings; every field is nullable and defaults to null.
 */
package asia.aijh.dispatch

data class AudioConfig(
    val audioEncoding: String? = null,
    val format: String? = null,
    val sampleRate: Int? = null,
    val bitDepth: Int? = null,
    val channels: Int? = null
)
