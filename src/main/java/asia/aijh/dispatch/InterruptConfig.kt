/*
 * Holds one optional interrupt switch; null means it was left unset.
 */
package asia.aijh.dispatch

data class InterruptConfig(val enable: Boolean? = null)
