/*
 * Turn detection settings; enable flag and min/max endpointing delays default to null.
 */
package asia.aijh.dispatch

data class TurnDetectionConfig(
    val enable: Boolean? = null,
    val minEndpointingDelay: Int? = null,
    val maxEndpointingDelay: Int? = null
)
