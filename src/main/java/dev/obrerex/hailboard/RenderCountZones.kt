package dev.obrerex.hailboard

/** Counts houses for zones not yet counted, off the UI thread, then re-renders. */
class RenderCountZones(
    private val uncounted: List<Zone>, private val activity: MainActivity
) : () -> Unit {
    override fun invoke() {
        // Runs on a worker thread; countingZones is cleared only after every zone has a count.
        for (z in uncounted) activity.zoneHouses[z.id] = activity.houseCountFor(z)
        activity.runOnUiThread {
            activity.countingZones = false
            activity.render()   // re-render with the new house counts
        }
    }
}
