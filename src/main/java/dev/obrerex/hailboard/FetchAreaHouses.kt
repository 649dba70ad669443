/*
 * Loads building locations for a map area and merges them into the activity's door list as new
 * doors. It first asks the app's houses endpoint for a bounding box. Only if that yields no houses
 * does it post an Overpass query for buildings within r meters of the centre, trying each mirror
 * until one answers 200. The merge runs on the UI thread: results within 12 m of an existing door
 * are skipped, then doors are saved, counted and redrawn, and the fetchingHouses flag is cleared.
 * With announce set it may also plan a route and shows a toast.
 */
package dev.obrerex.hailboard

import android.widget.Toast

import java.net.HttpURLConnection
import java.net.URLEncoder

import org.json.JSONObject

internal class FetchAreaHouses(
    private val s0: Double,
    private val w0: Double,
    private val n0: Double,
    private val e0: Double,
    private val r: Double,
    private val cLat: Double,
    private val cLon: Double,
    private val activity: MainActivity,
    private val announce: Boolean,
) : () -> Unit {
    override fun invoke() {
        val found = ArrayList<Door>()
        // ok records whether a source answered and parsed, not whether it returned houses, so ok
        // with zero results selects the "No new houses" toast instead of the failure one.
        var ok = false
        // Primary: the app's own houses endpoint.
        try {
            val url = activity.url(
                "https://api.example/houses?bbox=" + s0 + "," + w0 + "," + n0 + "," + e0)
            val c = (url.openConnection() as HttpURLConnection).apply {
                setRequestProperty("User-Agent", "hailboard/1.0")
                connectTimeout = 10000; readTimeout = 25000
            }
            if (c.responseCode == 200) {
                // Each entry of "houses" is read as a [lat, lon] array; a malformed entry jumps to
                // the catch with ok still false but keeps the entries already added.
                val j = JSONObject(c.inputStream.bufferedReader().use { it.readText() })
                val arr = j.getJSONArray("houses")
                for (k in 0 until arr.length()) {
                    val o = arr.getJSONArray(k)
                    val la = o.getDouble(0); val lo = o.getDouble(1)
                    // The id is built from the coordinates at six decimals, so the same point from
                    // either source gets the same id, e.g. 40.1234567 becomes "h40.123457,…".
                    found.add(Door(String.format("h%.6f,%.6f", la, lo), la, lo, DoorOverlay.NEW))
                }
                ok = true
            }
            c.disconnect()
        } catch (_: Exception) {}
        // Fallback: Overpass, trying each mirror in turn.
        if (found.isEmpty()) {
            // The radius is truncated to whole meters for the query, e.g. 149.9 becomes 149.
            val rM = r.toInt()
            val q = "[out:json][timeout:25];(way[\"building\"](around:$rM,$cLat,$cLon);" +
                "node[\"building\"](around:$rM,$cLat,$cLon););out center 500;"
            for (ep in listOf("https://overpass-api.de/api/interpreter",
                "https://overpass.kumi.systems/api/interpreter",
                "https://overpass.openstreetmap.ru/api/interpreter")) {
                try {
                    val c = (activity.url(ep).openConnection() as HttpURLConnection).apply {
                        requestMethod = "POST"; doOutput = true
                        setRequestProperty("User-Agent", "hailboard/1.0 (roofing canvass)")
                        setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                        connectTimeout = 12000; readTimeout = 30000
                    }
                    c.outputStream.use { it.write(("data=" + URLEncoder.encode(q, "UTF-8")).toByteArray()) }
                    // A non-200 status moves on to the next mirror, and so does any exception via
                    // the catch.
                    if (c.responseCode != 200) { c.disconnect(); continue }
                    val els = JSONObject(c.inputStream.bufferedReader().use { it.readText() }).getJSONArray("elements")
                    for (k in 0 until els.length()) {
                        val el = els.getJSONObject(k)
                        // Ways carry a "center" object because of "out center", nodes carry
                        // lat/lon directly, and anything else is skipped.
                        val (la, lo) = when {
                            el.has("center") -> el.getJSONObject("center").getDouble("lat") to
                                el.getJSONObject("center").getDouble("lon")
                            el.has("lat") -> el.getDouble("lat") to el.getDouble("lon")
                            else -> continue
                        }
                        found.add(Door(String.format("h%.6f,%.6f", la, lo), la, lo, DoorOverlay.NEW))
                    }
                    // Stop after the first mirror that succeeds so the same buildings are not
                    // added twice.
                    c.disconnect(); ok = true; break
                } catch (_: Exception) {}
            }
        }
        var added = 0
        activity.runOnUiThread {
            for (d in found)
                // The 12 m check also runs against doors added earlier in this loop, so of two
                // results closer than 12 m only the first is kept.
                if (activity.doors.none { metersBetween(it.lat, it.lon, d.lat, d.lon) < 12.0 }) {
                    activity.doors.add(d); added++
                }
            activity.doorOverlay.doors = activity.doors
            activity.saveDoors(); activity.refreshDoorCounts(); activity.map.invalidate()
            // Cleared only after the merge, on the UI thread, so another fetch cannot start while
            // doors are still being added.
            activity.fetchingHouses = false      // release the fetch lock
            // Plan a route for the loaded houses if none exists yet.
            if (announce) {
                // A route is planned only when none exists and there is at least one door.
                if (activity.doorOverlay.route.isEmpty() && activity.doors.isNotEmpty())
                    activity.planRoute(false)
            }
            if (announce) {
                Toast.makeText(activity,
                    if (!ok) "Couldn't load houses right now — tap each house to add it."
                    else if (added == 0) "No new houses here — pan the map to load more."
                    else "Loaded $added houses — tap each to mark it.",
                    if (!ok) Toast.LENGTH_LONG else Toast.LENGTH_SHORT).show()
            }
        }
    }
}
