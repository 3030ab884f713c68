/*
 * Connection snapshot: state, reconnect count, and a nullable sid, connectedAt and lastError.
 */
package asia.aijh.dispatch

data class ConnectionInfo(
    val state: ConnectionState,
    val sid: String?,
    val connectedAt: Long?,
    val reconnectAttempts: Int,
    val lastError: AIChainError?
)
