// Stand-in for the servers the app can't reach here: its own API (/houses, /mailer, /hblicense), the
// storm-report GeoJSON service (/geojson/lsr.geojson) and the Overpass mirrors (/api/interpreter).
// Serves reports.csv and houses.csv beside it on 127.0.0.1; the licence path always refuses.
package dev.obrerex.hailboard

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject

class StubServer(port: Int = 0) {
    /** Paths that answer 503, so a test can take one server down. */
    val down = HashSet<String>()
    /** The last request's path and query. */
    @Volatile var last = ""
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
    /** hours before now, state, lat, lon, typetext, type, magnitude, city, county */
    private val reports = File("stubs/reports.csv").readLines().drop(1).map { it.split(",") }
    /** lat, lon, street address */
    private val houses = File("stubs/houses.csv").readLines().drop(1).map { it.split(",", limit = 3) }
    val base get() = "http://127.0.0.1:${http.address.port}"

    init {
        http.createContext("/") { ex ->
            val q = query(ex.requestURI.rawQuery) + if (ex.requestMethod == "POST") query(ex.requestBody.reader().readText()) else emptyMap()
            val path = ex.requestURI.path; last = ex.requestURI.toString()
            val body = if (path in down) null else when (path) {
                "/geojson/lsr.geojson" -> lsr(fmt.parse(q["sts"]).time, fmt.parse(q["ets"]).time, q["states"])
                "/houses" -> JSONObject().put("houses", JSONArray(inBox(q["bbox"]!!).map { JSONArray(listOf(it[0].toDouble(), it[1].toDouble())) }))
                "/mailer" -> JSONObject().put("addresses", JSONArray(inBox(q["bbox"]!!).map { it[2] }))
                "/hblicense" -> JSONObject().put("ok", false).put("reason", "License key not recognised.")
                "/api/interpreter" -> overpass(q["data"]!!)
                else -> null
            }
            val bytes = (body ?: "unavailable").toString().toByteArray()
            ex.sendResponseHeaders(if (body == null) 503 else 200, bytes.size.toLong()); ex.responseBody.write(bytes); ex.close()
        }
        http.start()
    }

    fun stop() = http.stop(0)

    private fun query(s: String?) = s.orEmpty().split("&").filter { "=" in it }
        .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }

    /** Reports of [state] whose time, hours before now, lies within sts..ets; kept as given. */
    private fun lsr(sts: Long, ets: Long, state: String?): JSONObject {
        val now = System.currentTimeMillis()
        return JSONObject().put("type", "FeatureCollection").put("features", JSONArray(reports
            .filter { r -> r[1] == state && (now - r[0].toDouble() * 3600_000).toLong() in sts..ets }
            .map { r -> JSONObject().put("type", "Feature")
                .put("geometry", JSONObject().put("type", "Point").put("coordinates", JSONArray(listOf(r[3].toDouble(), r[2].toDouble()))))
                .put("properties", JSONObject().put("typetext", r[4]).put("type", r[5]).put("magnitude", r[6]).put("city", r[7])
                    .put("county", r[8]).put("valid", fmt.format(now - (r[0].toDouble() * 3600_000).toLong()))) }))
    }

    /** Houses inside bbox=s,w,n,e. */
    private fun inBox(bbox: String): List<List<String>> {
        val (s, w, n, e) = bbox.split(",").map { it.toDouble() }
        return houses.filter { it[0].toDouble() in s..n && it[1].toDouble() in w..e }
    }

    /** Houses within the query's around:R,LAT,LON; even rows as ways with a center, odd rows as nodes. */
    private fun overpass(data: String): JSONObject {
        val (r, la, lo) = Regex("around:([0-9.]+),([-0-9.]+),([-0-9.]+)").find(data)!!.destructured.toList().map { it.toDouble() }
        return JSONObject().put("elements", JSONArray(houses.withIndex()
            .filter { (_, h) -> metersBetween(la, lo, h[0].toDouble(), h[1].toDouble()) <= r }
            .map { (i, h) -> val p = JSONObject().put("lat", h[0].toDouble()).put("lon", h[1].toDouble())
                if (i % 2 == 0) JSONObject().put("type", "way").put("id", i).put("center", p) else p.put("type", "node").put("id", i) }))
    }
}
