package app.gauge

/**
 * One telemetry row. time is in seconds from the first sample's clock; velocities are in m/s.
 */
data class TelemetrySample(
    val time: Double,
    val lap: Int,
    val latitude: Double,
    val longitude: Double,
    val gForceX: Double,
    val gForceY: Double,
    val velocityX: Float,
    val velocityY: Float,
    val rpm: Float,
    val shiftRpm: Float,
    val maxRpm: Float,
    val throttle: Double,
    val brake: Double
)
