/*
 * Downloads storm reports for every state in STATES on a background thread, keeps only hail
 * reports with a usable size, and hands the result to MainActivity on the UI thread. Each state is
 * its own request, so a state that fails to load just leaves its reports out. The final UI block
 * replaces the activity's report list, stamps the fetch time, clears the stale house counts and
 * ends the loading state before calling render, which rebuilds the zones and queues fresh counts.
 */
package dev.obrerex.hailboard

import java.net.HttpURLConnection
import org.json.JSONObject

/** Local Storm Reports (hail), fetched off the main thread, rendered on it. */
class LoadHailFetch(
    private val sts: String, private val ets: String, private val activity: MainActivity
) : () -> Unit {
    override fun invoke() {
        val out = ArrayList<Hail>()
        for (st in STATES) {
            try {
                val url = activity.url("https://mesonet.agron.iastate.edu/geojson/lsr.geojson" +
                        "?sts=$sts&ets=$ets&states=$st")
                val conn = (url.openConnection() as HttpURLConnection).apply {
                    setRequestProperty("User-Agent", "hailboard/1.0")
                    connectTimeout = 12000; readTimeout = 20000
                }
                // The finally disconnects even when reading throws; an error status makes
                // inputStream throw, and the catch below drops that state.
                val json = try { conn.inputStream.bufferedReader().use { it.readText() } } finally { conn.disconnect() }
                val feats = JSONObject(json).getJSONArray("features")
                for (i in 0 until feats.length()) {
                    val f = feats.getJSONObject(i)
                    val pr = f.getJSONObject("properties")
                    // Both fields are joined and uppercased so a match in either, in any case,
                    // counts as hail.
                    val t = (pr.optString("typetext") + " " + pr.optString("type")).uppercase()
                    if (!t.contains("HAIL")) continue
                    val size = pr.optString("magnitude").toDoubleOrNull() ?: continue
                    // Only sizes in (0, 8] are kept: 1.75 passes, while 0.0 or 9.0 is dropped.
                    if (size <= 0.0 || size > 8.0) continue
                    val co = f.getJSONObject("geometry").getJSONArray("coordinates")
                    // GeoJSON coordinates are ordered longitude first, then latitude.
                    val lat = co.getDouble(1); val lon = co.getDouble(0)
                    out.add(Hail(lat, lon, size, pr.optString("city"), pr.optString("county"),
                        st, pr.optString("valid")))
                }
            } catch (e: Exception) { /* one state failing shouldn't sink the rest */ }
        }
        // Activity fields and views are only touched on the UI thread, so the results are posted
        // there.
        activity.runOnUiThread {
            activity.all = out
            activity.lastFetch = System.currentTimeMillis()
            activity.zoneHouses.clear()   // clear the stale badge; render() schedules a fresh count
            activity.loading = false
            activity.refreshBtn.isEnabled = true
            // render only rewrites the status when reports exist, so this message stays up after
            // an empty load.
            if (activity.all.isEmpty()) activity.status.text = "  no data — check connection, tap ↻"
            activity.render()
        }
    }
}
