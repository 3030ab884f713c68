/*
 * Record holding string data and index, with audioEncoding optional and defaulting to null.
 */
package asia.aijh.dispatch

data class TTSAudioResult(
    val data: String,
    val index: Int,
    val audioEncoding: String? = null
)
