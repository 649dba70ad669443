package dev.obrerex.hailboard

/** One map zone of clustered hail reports. */
data class Zone(
    val id: String, val lat: Double, val lon: Double,
    val size: Double,
    val newest: String,
    val count: Int,
    val name: String,
    val radiusM: Double
)
