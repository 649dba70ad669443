/*
 * A hail report's location, size, place names and valid text.
 */
package dev.obrerex.hailboard

data class Hail(val lat: Double, val lon: Double, val size: Double, val city: String,
                val county: String, val state: String, val valid: String)
