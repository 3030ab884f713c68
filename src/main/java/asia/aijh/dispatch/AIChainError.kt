/*
 * Exception that carries a nullable sid and cid, plus an integer code.
 */
package asia.aijh.dispatch

class AIChainError(
    val sid: String?,
    val cid: String?,
    val code: Int,
    override val message: String
) : Exception(message)
