/*
 * Describes an idle timeout with an optional session id and a reason.
 */
package asia.aijh.dispatch

data class IdleTimeoutEvent(val sid: String?, val reason: String)
