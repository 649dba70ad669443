package dev.obrerex.hailboard

/**
 * Carries a zone and its coordinates into a later handleZone call.
 */
public class MainActivityExternalSyntheticLambda4(private val activity: MainActivity, private val zone: Zone, private val lat: Double, private val lon: Double) : Runnable {
    public override fun run() {
        activity.handleZone(zone, lat, lon)
    }
}
