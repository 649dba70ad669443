/*
 * An osmdroid overlay that draws canvassing doors and their planned route, and turns map taps into
 * either a door selection or a request to add a new door. The caller sets doors, route, lunchIdx,
 * currentIdx and active; draw and onSingleTapConfirmed only read them. Every lat/lon is projected
 * to screen pixels through the map's projection into the shared scratch points. Drawing is
 * layered: route lines first, then pins (with a green ring near sold doors), then the current-door
 * halo, then lunch badges and sequence numbers on top.
 */
package dev.obrerex.hailboard

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Point
import android.graphics.Typeface
import android.view.MotionEvent
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Overlay

/** Draws the door pins + the connecting route + current/lunch/sold visuals. Tap a pin →
 *  callback; tap empty map → callback (used to drop a door). */
class DoorOverlay(
    val onTapDoor: (Door) -> Unit,
    val onAddDoor: (lat: Double, lon: Double) -> Unit
) : Overlay() {
    /**
     * Only these doors get pins and are tap targets, so a route entry can be tapped only if it is
     * also in this list.
     */
    var doors: List<Door> = emptyList()
    var route: List<Door> = emptyList()      // ordered route
    /**
     * Index into route that gets the lunch badge; -1 or any other out-of-range value matches no
     * index, so no badge is drawn.
     */
    var lunchIdx: Int = -1
    var currentIdx: Int = -1                 // index into `route` of the current door
    var active = false                       // only draw/handle taps while enabled

    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = 3f; color = Color.WHITE }
    private val hot  = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = 6f; color = Color.parseColor("#7BC97B") }
    private val path = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = 7f; color = Color.parseColor("#f2a33d"); alpha = 210
        strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND
    }
    private val seq  = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; textSize = 22f; textAlign = Paint.Align.CENTER; typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD); setShadowLayer(3f,0f,0f,Color.BLACK) }
    private val lunch = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#e8862f") }
    private val cur  = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = 8f; color = Color.parseColor("#39c6ff") }
    /**
     * Scratch points reused by every projection in draw and tap, so each value holds only until
     * the next toPixels call.
     */
    private val p = Point(); private val q = Point()

    override fun draw(c: Canvas, map: MapView, shadow: Boolean) {
        // Skipping the shadow pass draws everything once per frame.
        if (shadow || !active) return
        val proj = map.projection
        // route polyline
        if (route.size >= 2) for (i in 0 until route.size - 1) {
            proj.toPixels(GeoPoint(route[i].lat, route[i].lon), p)
            proj.toPixels(GeoPoint(route[i + 1].lat, route[i + 1].lon), q)
            c.drawLine(p.x.toFloat(), p.y.toFloat(), q.x.toFloat(), q.y.toFloat(), path)
        }
        // Computed once per frame; each door is then checked against every sold door.
        val sold = doors.filter { it.status == SOLD }
        // knocks
        doors.forEach { d ->
            proj.toPixels(GeoPoint(d.lat, d.lon), p)
            // Any status except SOLD or HANGER within 70 m of a sold door qualifies; a sold door
            // 0.0005° of latitude away (about 55 m) does, one 0.001° away (about 110 m) does not.
            val near = d.status != SOLD && d.status != HANGER && sold.any { metersBetween(it.lat, it.lon, d.lat, d.lon) < 70 }
            // The radius-21 ring is drawn before the radius-13 pin, so only its outer band stays
            // visible.
            if (near) c.drawCircle(p.x.toFloat(), p.y.toFloat(), 21f, hot)
            fill.color = colorFor(d.status)
            c.drawCircle(p.x.toFloat(), p.y.toFloat(), 13f, fill)
            c.drawCircle(p.x.toFloat(), p.y.toFloat(), 13f, ring)
        }
        // current-door halo + sequence numbers + lunch
        if (currentIdx in route.indices) {
            proj.toPixels(GeoPoint(route[currentIdx].lat, route[currentIdx].lon), p)
            c.drawCircle(p.x.toFloat(), p.y.toFloat(), 26f, cur)
        }
        // Numbers are drawn last so they sit above the pins and halo; labels are 1-based, so
        // route[0] shows "1".
        route.forEachIndexed { i, d ->
            proj.toPixels(GeoPoint(d.lat, d.lon), p)
            if (i == lunchIdx) { c.drawCircle(p.x.toFloat(), p.y - 30f, 17f, lunch)
                c.drawText("🍔", p.x.toFloat(), p.y - 22f, seq) }
            // The +8 px baseline offset roughly centres the 22 px text on the pin.
            c.drawText((i + 1).toString(), p.x.toFloat(), p.y + 8f, seq)
        }
    }

    override fun onSingleTapConfirmed(e: MotionEvent, map: MapView): Boolean {
        if (!active) return false
        val proj = map.projection
        // find nearest door; within 46px it counts as tapped
        var best: Door? = null; var bestD = Double.MAX_VALUE
        doors.forEach { d -> proj.toPixels(GeoPoint(d.lat, d.lon), p)
            val dist = Math.hypot((e.x - p.x).toDouble(), (e.y - p.y).toDouble())
            if (dist < bestD) { bestD = dist; best = d } }
        // Example: a nearest door 40 px away is selected, while one 50 px away (or an empty list)
        // falls through to adding a door.
        if (best != null && bestD < 46) { onTapDoor(best!!); return true }   // generous touch target
        val g = proj.fromPixels(e.x.toInt(), e.y.toInt())
        // Both branches return true, so every tap is consumed while active.
        onAddDoor(g.latitude, g.longitude); return true
    }

    companion object {
        const val NEW = 0; const val NOTHOME = 1; const val CALLBACK = 2
        const val APPT = 3; const val SOLD = 4; const val NO = 5; const val HANGER = 6   // door hanger
        /**
         * Indexed by status code, so the order must match the constants 0 to 6.
         */
        val LABELS = arrayOf("To knock", "Not home", "Callback", "Appointment", "SOLD ★", "Not interested", "Door hanger")
        /**
         * Unknown codes fall back to the NEW colour.
         */
        fun colorFor(s: Int) = when (s) {
            NEW -> Color.parseColor("#c9d4e0"); NOTHOME -> Color.parseColor("#8a97a5")
            CALLBACK -> Color.parseColor("#e8c23d"); APPT -> Color.parseColor("#3d8bf2")
            SOLD -> Color.parseColor("#2fbf5b"); NO -> Color.parseColor("#e04b4b")
            HANGER -> Color.parseColor("#b07de8"); else -> Color.parseColor("#c9d4e0")
        }
    }
}

/**
 * Flat-earth approximation. For example, 0.001° of latitude is about 110.5 m, and 0.001° of
 * longitude at 45° is about 111320 × 0.707 × 0.001 ≈ 78.7 m.
 */
fun metersBetween(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
    // Longitude is scaled by the cosine of the mean latitude: k is 1 at the equator and 0.5 at
    // 60°.
    val k = Math.cos(Math.toRadians((lat1 + lat2) / 2))
    val dx = (lon2 - lon1) * 111320 * k; val dy = (lat2 - lat1) * 110540
    // Straight-line distance in that flat plane.
    return Math.hypot(dx, dy)
}
