/*
 * Callback for a connection result: onSuccess, or onError with an AIChainError.
 */
package asia.aijh.dispatch

interface ConnectionCallback {
    fun onSuccess()
    fun onError(error: AIChainError)
}
