package asia.aijh.dispatch

/**
 * A `when` expression over this enum must cover all five values to be exhaustive.
 */
enum class ConnectionState {
    /** Not connected */
    DISCONNECTED,
    /** Establishing connection */
    CONNECTING,
    /** Connection established and ready */
    CONNECTED,
    /** Attempting to reconnect after disconnect */
    RECONNECTING,
    /** Connection closed */
    CLOSED
}
