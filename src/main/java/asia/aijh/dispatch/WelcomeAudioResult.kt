/*
 * Carries welcome audio data as a string, with an optional encoding that defaults to null.
 */
package asia.aijh.dispatch

data class WelcomeAudioResult(
    val data: String,
    val audioEncoding: String? = null,
)
