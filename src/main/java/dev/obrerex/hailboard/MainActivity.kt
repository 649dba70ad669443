/*
 * Builds the single screen in code and coordinates the background workers that feed it. Hail
 * reports arrive through LoadHailFetch. render clusters them into ranked zones, fills the list and
 * starts RenderCountZones for zones that have no house count yet. Tapping a zone opens door mode
 * or the mailer export. Door mode keeps the doors list in shared preferences and plans a
 * nearest-next route over it. Flags such as loading and countingZones allow only one worker of
 * each kind at a time. They are set here and cleared in the workers' UI-thread blocks.
 */
package dev.obrerex.hailboard

import android.content.SharedPreferences
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject
import org.osmdroid.config.Configuration
import org.osmdroid.events.MapListener
import org.osmdroid.events.ScrollEvent
import org.osmdroid.events.ZoomEvent
import org.osmdroid.util.BoundingBox
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView

/**
 * Each load sends one request per entry.
 */
val STATES = listOf("TX", "NM", "OK", "KS", "CO")
val BG = Color.parseColor("#0d1117")
val PANEL = Color.parseColor("#161b22") // near-black
val INK = Color.parseColor("#e8edf2")
val DIM = Color.parseColor("#8a97a5")
val ACCENT = Color.parseColor("#f2a33d") // orange accent
val BTN = Color.parseColor("#20303F")

/** One screen: top bar, map with hail zones and doors, door bar and ranked zone list. */
class MainActivity : AppCompatActivity() {
    // One store holds the saved doors, the licence key, the optional server override and
    // osmdroid's configuration.
    lateinit var prefs: SharedPreferences
    lateinit var status: TextView
    lateinit var refreshBtn: Button
    lateinit var map: MapView
    lateinit var doorOverlay: DoorOverlay
    private lateinit var hail: HailOverlay
    lateinit var list: LinearLayout
    private lateinit var doorBar: LinearLayout
    lateinit var doorCounts: TextView
    /** Offline grace window of the licence check: three days. */
    val LIC_GRACE_MS = 3 * 24 * 3600_000L
    var all: List<Hail> = emptyList()
    var lastFetch = 0L
    var loading = false
    var countingZones = false
    var fetchingHouses = false
    /** Homes per zone id, written by RenderCountZones' worker; -1 when the count failed. */
    val zoneHouses: MutableMap<String, Int> = ConcurrentHashMap()
    // This is the same list object handed to doorOverlay, so added doors show up there without
    // being reassigned.
    val doors = ArrayList<Door>()
    // windows and hours are parallel arrays indexed by window, e.g. index 1 is "Last 3 days" and
    // 72 hours.
    private val windows = arrayOf("Last 24 h", "Last 3 days", "Last 7 days")
    private val hours = intArrayOf(24, 72, 168)
    private var window = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs = getSharedPreferences("hailboard", MODE_PRIVATE)
        // The configuration is loaded before the MapView is built below, so the map starts with
        // these settings.
        Configuration.getInstance().load(this, prefs); Configuration.getInstance().userAgentValue = "hailboard/1.0"
        // Each stored element is [id, lat, lon, status], the shape saveDoors writes.
        JSONArray(prefs.getString("doors", "[]")).let { a -> for (i in 0 until a.length())
            a.getJSONArray(i).run { doors.add(Door(getString(0), getDouble(1), getDouble(2), getInt(3))) } }
        status = TextView(this).apply { setTextColor(INK); text = "  loading…" }
        refreshBtn = button("↻") { load() }
        val top = LinearLayout(this).apply { setBackgroundColor(PANEL); gravity = Gravity.CENTER_VERTICAL
            addView(status, LinearLayout.LayoutParams(0, -2, 1f))
            addView(Spinner(this@MainActivity).apply {
                adapter = ArrayAdapter(this@MainActivity, android.R.layout.simple_spinner_dropdown_item, windows)
                // onCreate never calls load itself. A Spinner reports its initial selection to
                // this listener, and that call starts the first load.
                onItemSelectedListener = SpinnerItemSelectedListener { window = it; load() } })
            addView(refreshBtn) }
        hail = HailOverlay { z -> map.post(HandleZone(this, z, z.lat, z.lon)) }
        // A new door's id is its position to six decimals, e.g. "h35.123456,-101.500000".
        doorOverlay = DoorOverlay({ pick(it) }, { la, lo ->
            doors.add(Door(String.format("h%.6f,%.6f", la, lo), la, lo, DoorOverlay.NEW)); saveDoors(); refreshDoorCounts(); map.invalidate() })
        doorOverlay.doors = doors
        map = MapView(this).apply { setMultiTouchControls(true); controller.setZoom(5.5); controller.setCenter(GeoPoint(35.0, -101.5))
            overlays.add(hail); overlays.add(doorOverlay)
            addMapListener(object : MapListener {
                // Scroll loads houses only in door mode. fetchArea drops calls made while a load
                // runs.
                override fun onScroll(e: ScrollEvent?) = true.also { if (doorOverlay.active) fetchArea(false) }
                override fun onZoom(e: ZoomEvent?) = false }) }
        doorCounts = TextView(this).apply { setTextColor(INK) }
        doorBar = LinearLayout(this).apply { setBackgroundColor(PANEL); visibility = View.GONE; gravity = Gravity.CENTER_VERTICAL
            addView(doorCounts, LinearLayout.LayoutParams(0, -2, 1f))
            addView(button("Route") { planRoute(true) }); addView(button("Checklist") { checklist() }); addView(button("Exit") { doorMode(null) }) }
        list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        setContentView(LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(BG)
            // The map takes two thirds and the zone list one third of the height left after the
            // bars.
            addView(top); addView(map, LinearLayout.LayoutParams(-1, 0, 2f)); addView(doorBar)
            addView(ScrollView(this@MainActivity).apply { addView(list) }, LinearLayout.LayoutParams(-1, 0, 1f)) })
        refreshDoorCounts()
        checkLicense()
    }

    private fun button(label: String, click: () -> Unit) = Button(this).apply {
        text = label; setTextColor(ACCENT); setBackgroundColor(BTN); setOnClickListener { click() } }

    fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()

    /** Opens [u], with its scheme and host replaced by the `server` setting when that is set. */
    fun url(u: String) = URL(prefs.getString("server", null)?.let { it + URL(u).file } ?: u)

    fun checkLicense() { thread(block = MainActivityEnforceLicense1(prefs.getString("lic_key", "")!!, this)) }

    // The dialog cannot be dismissed. Its only button saves the typed key and runs the check
    // again.
    fun showLockDialog(reason: String) {
        val key = EditText(this).apply { setText(prefs.getString("lic_key", "")); hint = "License key" }
        AlertDialog.Builder(this).setTitle("License").setMessage(reason).setView(key).setCancelable(false)
            .setPositiveButton("Check") { _, _ -> prefs.edit().putString("lic_key", key.text.toString()).apply(); checkLicense() }.show()
    }

    /** Loads the picked window's reports (sts = now - window, ets = now, UTC) unless a load runs. */
    fun load() {
        if (loading) return
        loading = true; refreshBtn.isEnabled = false; status.text = "  loading hail reports…"
        // A new formatter is made for each call. For window 1 the start is now minus 72 ×
        // 3,600,000 = 259,200,000 ms, formatted in UTC.
        val f = SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        val now = System.currentTimeMillis()
        thread(block = LoadHailFetch(f.format(now - hours[window] * 3600_000L), f.format(now), this))
    }

    /** Zones in rank order: the largest unclaimed report seeds one and takes unclaimed reports within 8 km. */
    fun cluster(rs: List<Hail>): List<Zone> {
        // taken puts each report in exactly one zone. A report within 8 km of a seed joins that
        // seed's zone even when a later seed would be nearer.
        val taken = BooleanArray(rs.size); val out = ArrayList<Zone>()
        for (i in rs.indices.sortedWith(ClusterSortedBySizeDescending(rs))) {
            if (taken[i]) continue
            // The seed is expected to match itself here, which keeps m non-empty for the averages,
            // the maxOf calls and the !! below.
            val m = rs.indices.filter { !taken[it] && metersBetween(rs[i].lat, rs[i].lon, rs[it].lat, rs[it].lon) < 8000 }
                .map { taken[it] = true; rs[it] }
            // The centre is a plain mean of degrees, e.g. reports at 35.0 and 35.1 give 35.05.
            val lat = m.sumOf { it.lat } / m.size; val lon = m.sumOf { it.lon } / m.size
            // The id comes from the seed's coordinates, so an unchanged seed keeps its zoneHouses
            // key across renders. newest is compared as a string. The name is the most frequent
            // city, and the radius is at least 300 m.
            out.add(Zone(String.format("z%.4f,%.4f", rs[i].lat, rs[i].lon), lat, lon, rs[i].size, m.maxOf { it.valid }, m.size,
                ClusterGroupingByCity(m).eachCount().maxByOrNull { it.value }!!.key,
                maxOf(300.0, m.maxOf { metersBetween(lat, lon, it.lat, it.lon) })))
        }
        return out
    }

    // Rebuilds the zones, the list and the status from all on every call. Each call also queues
    // counts for any uncounted zones.
    fun render() {
        val zones = cluster(all)
        hail.reports = all; hail.zones = zones
        list.removeAllViews()
        zones.forEachIndexed { i, z -> list.addView(TextView(this).apply {
            setTextColor(INK); setPadding(24, 14, 24, 14)
            text = "${i + 1}. ${z.name} · ${z.size}\" · ${z.count} reports · ${z.newest}" +
                (zoneHouses[z.id]?.takeIf { it >= 0 }?.let { " · $it homes" } ?: "")
            setOnClickListener { map.post(HandleZone(this@MainActivity, z, z.lat, z.lon)) } }) }
        if (all.isNotEmpty()) status.text = "  ${all.size} hail reports · ${zones.size} zones · " +
            SimpleDateFormat("HH:mm", Locale.US).format(lastFetch)
        // Only one count thread runs at a time. Its closing render picks up any zones that arrived
        // while it was counting.
        val todo = zones.filter { it.id !in zoneHouses }
        if (todo.isNotEmpty() && !countingZones) { countingZones = true; thread(block = RenderCountZones(todo, this)) }
        map.invalidate()
    }

    /** The zone's box: its centre ± radiusM, in degrees with metersBetween's factors. */
    private fun box(z: Zone): BoundingBox {
        // For example, a radius of 1105.4 m gives dy = 0.01°. At latitude 60°, where the cosine is
        // 0.5, 1113.2 m gives dx = 0.02°.
        val dy = z.radiusM / 110540; val dx = z.radiusM / (111320 * Math.cos(Math.toRadians(z.lat)))
        return BoundingBox(z.lat + dy, z.lon + dx, z.lat - dy, z.lon - dx)
    }

    /** Number of houses the houses endpoint holds in the zone's box, or -1 when the request fails. */
    fun houseCountFor(z: Zone): Int = try {
        val b = box(z)
        val c = url("https://api.example/houses?bbox=${b.latSouth},${b.lonWest},${b.latNorth},${b.lonEast}")
            .openConnection() as HttpURLConnection
        c.setRequestProperty("User-Agent", "hailboard/1.0")
        try { JSONObject(c.inputStream.bufferedReader().use { it.readText() }).getJSONArray("houses").length() }
        finally { c.disconnect() }
    } catch (e: Exception) { -1 }

    fun handleZone(z: Zone, lat: Double, lon: Double) {
        hail.selectedId = z.id; map.controller.setCenter(GeoPoint(lat, lon)); map.invalidate()
        // If z is not in hail.zones, indexOf gives -1 and the title shows #0.
        AlertDialog.Builder(this).setTitle("#${hail.zones.indexOf(z) + 1} ${z.name}")
            .setMessage("Largest hail: ${z.size}\"\nReports: ${z.count}\nNewest: ${z.newest}" +
                (zoneHouses[z.id]?.takeIf { it >= 0 }?.let { "\nHomes: $it" } ?: ""))
            .setPositiveButton("Knock doors") { _, _ -> doorMode(z) }
            .setNeutralButton("Mailer list") { _, _ -> thread(block = MailerExportFetch(box(z), this, z.name)) }
            .setNegativeButton("Close", null).show()
    }

    /** Enters door mode zoomed in on [z] and loads its houses, or leaves it when [z] is null. */
    fun doorMode(z: Zone?) {
        if (z != null) { map.controller.setZoom(17.0); map.controller.setCenter(GeoPoint(z.lat, z.lon)) }
        doorOverlay.active = z != null; hail.inDoorMode = z != null
        doorBar.visibility = if (z != null) View.VISIBLE else View.GONE
        map.invalidate()
        if (z != null) fetchArea(true)
    }

    /** Loads houses for the map's area off the UI thread, one load at a time. */
    fun fetchArea(announce: Boolean) {
        // A call made while a load runs is dropped, not queued, so a scroll during a load fetches
        // nothing for the new view.
        if (fetchingHouses) return
        fetchingHouses = true
        val b = map.boundingBox; val c = map.mapCenter
        thread(block = FetchAreaHouses(b.latSouth, b.lonWest, b.latNorth, b.lonEast,
            metersBetween(c.latitude, c.longitude, b.latNorth, b.lonEast), c.latitude, c.longitude, this, announce))
    }

    // A status outside LABELS falls back to the first label.
    private fun label(s: Int) = DoorOverlay.LABELS.getOrElse(s) { DoorOverlay.LABELS[0] }

    /** Status picker for [d]; marking the route's current door moves the route on. */
    fun pick(d: Door) {
        AlertDialog.Builder(this).setTitle(label(d.status)).setItems(DoorOverlay.LABELS) { _, s ->
            d.status = s
            // The identity check moves the route on only when the picked door is the current stop.
            // getOrNull covers an empty route and one already finished.
            if (doorOverlay.route.getOrNull(doorOverlay.currentIdx) === d) doorOverlay.currentIdx++
            saveDoors(); refreshDoorCounts(); map.invalidate() }.show()
    }

    fun saveDoors() = prefs.edit().putString("doors",
        JSONArray(doors.map { JSONArray(listOf(it.id, it.lat, it.lon, it.status)) }).toString()).apply()

    fun refreshDoorCounts() {
        // The text shows the total followed by one count per label in use, e.g. "  5 doors ·
        // <label> 3 · <label> 2".
        doorCounts.text = "  ${doors.size} doors" + doors.groupingBy { label(it.status) }.eachCount()
            .entries.joinToString("") { " · ${it.key} ${it.value}" }
    }

    /** Orders the doors still to knock nearest-next from the map centre, with lunch halfway. */
    fun planRoute(announce: Boolean) {
        // Doors marked SOLD, NO or HANGER are left out, and every other status stays on the route.
        val left = doors.filter { it.status != DoorOverlay.SOLD && it.status != DoorOverlay.NO && it.status != DoorOverlay.HANGER }
            .toMutableList()
        val route = ArrayList<Door>(); var at = map.mapCenter.let { GeoPoint(it.latitude, it.longitude) }
        while (left.isNotEmpty()) {
            // Greedy nearest neighbour: each step scans all remaining doors, so planning takes
            // O(n²) distance calls.
            val d = left.minByOrNull { metersBetween(at.latitude, at.longitude, it.lat, it.lon) }!!
            left.remove(d); route.add(d); at = GeoPoint(d.lat, d.lon)
        }
        // The lunch stop goes halfway through, e.g. 9 doors give lunchIdx 4.
        doorOverlay.route = route; doorOverlay.currentIdx = 0; doorOverlay.lunchIdx = route.size / 2
        map.invalidate()
        if (announce) toast("Route: ${route.size} doors")
    }

    fun checklist() {
        // This is a sorted copy, but it holds the same Door objects, so a status picked here
        // changes doors too.
        val ds = doors.sortedWith(ChecklistSortedByLat())
        AlertDialog.Builder(this).setTitle("Checklist · ${ds.size} doors")
            .setItems(ds.map { "${label(it.status)} · ${it.id}" }.toTypedArray()) { _, i -> pick(ds[i]) }.show()
    }
}
