/*
 * Wraps one handleZone call with its zone and coordinates as a Runnable to run later.
 */
package dev.obrerex.hailboard

class HandleZone(private val activity: MainActivity, private val zone: Zone, private val lat: Double, private val lon: Double) : Runnable {
    override fun run() {
        activity.handleZone(zone, lat, lon)
    }
}
