/*
 * Callback for a configuration result: onSuccess, or onError with an AIChainError.
 */
package asia.aijh.dispatch

interface ConfigCallback {
    fun onSuccess()
    fun onError(error: AIChainError)
}
