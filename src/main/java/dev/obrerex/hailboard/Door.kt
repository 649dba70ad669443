/*
 * A door's fixed position plus a mutable status code from DoorOverlay's constants.
 */
package dev.obrerex.hailboard

data class Door(val id: String, val lat: Double, val lon: Double, var status: Int)
