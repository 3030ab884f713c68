/*
 * Defines a single callback receiving any number of untyped, nullable arguments.
 */
package asia.aijh.dispatch

interface EventListener { fun onEvent(vararg args: Any?) }
