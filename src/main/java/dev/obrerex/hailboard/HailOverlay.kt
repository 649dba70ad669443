/*
 * An osmdroid map overlay that draws hail zones as tinted, ringed circles with a numbered badge,
 * draws individual reports as small dots on top, and turns a single tap into a callback for the
 * nearest zone. Callers assign reports, zones, selectedId and inDoorMode, and each draw pass reads
 * them. One Point is reused for every projection in both draw and tap handling.
 */
package dev.obrerex.hailboard

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Point
import android.graphics.Typeface
import android.view.MotionEvent
import kotlin.math.hypot
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Overlay

class HailOverlay(val onTapZone: (Zone) -> Unit) : Overlay() {

    var reports: List<Hail> = emptyList()
    var zones: List<Zone> = emptyList()
    var selectedId: String? = null
    var inDoorMode: Boolean = false

    private val dot = Paint(Paint.ANTI_ALIAS_FLAG)
    private val zoneFill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val zoneRing = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = 4f
    }
    private val sel = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = 7f; color = Color.WHITE
    }
    private val rank = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE; textSize = 34f; textAlign = Paint.Align.CENTER
        typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        setShadowLayer(4f, 0f, 0f, Color.BLACK)
    }
    private val p = Point()

    override fun draw(c: Canvas, map: MapView, shadow: Boolean) {
        if (shadow) return
        val proj = map.projection
        // Pixels per meter at the current zoom, so zone radii in meters can be scaled to screen
        // size.
        val pxPerMeter = proj.metersToPixels(1f)
        zones.forEachIndexed { i, z ->
            proj.toPixels(GeoPoint(z.lat, z.lon), p)
            // The clamp keeps circles readable, so a 500 m zone at 0.05 px/m (25 px) is drawn at
            // 34 px, still larger than the 26 px badge.
            val rPx = (z.radiusM.toFloat() * pxPerMeter).coerceIn(34f, 320f)
            val col = colorFor(z.size)
            zoneFill.color = col; zoneFill.alpha = 55
            c.drawCircle(p.x.toFloat(), p.y.toFloat(), rPx, zoneFill)
            zoneRing.color = col
            c.drawCircle(p.x.toFloat(), p.y.toFloat(), rPx, zoneRing)
            if (z.id == selectedId) c.drawCircle(p.x.toFloat(), p.y.toFloat(), rPx, sel)
            rank.color = col
            c.drawCircle(p.x.toFloat(), p.y.toFloat(), 26f, rank)
            rank.color = Color.WHITE
            // Ranks follow list order starting at 1, and the 12 px shift lowers the text baseline
            // toward the badge center.
            c.drawText((i + 1).toString(), p.x.toFloat(), p.y + 12f, rank)
        }
        // individual reports
        for (h in reports) {
            proj.toPixels(GeoPoint(h.lat, h.lon), p)
            dot.color = colorFor(h.size); dot.alpha = 230
            c.drawCircle(p.x.toFloat(), p.y.toFloat(), 5f, dot)
        }
    }

    override fun onSingleTapConfirmed(e: MotionEvent, map: MapView): Boolean {
        // Returning false lets the tap pass to other overlays.
        if (inDoorMode) return false
        val proj = map.projection
        var best: Zone? = null
        var bestD = Double.MAX_VALUE
        for (z in zones) {
            proj.toPixels(GeoPoint(z.lat, z.lon), p)
            val d = hypot((e.x - p.x).toDouble(), (e.y - p.y).toDouble())
            if (d < bestD) { bestD = d; best = z }
        }
        // Distance is measured to the zone center, not the drawn ring, and only a zone within 140
        // px consumes the tap.
        if (best != null && bestD < 140.0) { onTapZone(best); return true }
        return false
    }

    companion object {
        /**
         * Bands are checked from high to low, so a size of 1.7 falls in the 1.5 band, and anything
         * under 1.0 gets the last color.
         */
        fun colorFor(size: Double) = when {
            size >= 2.0 -> Color.parseColor("#e04b4b")
            size >= 1.5 -> Color.parseColor("#e8862f")
            size >= 1.0 -> Color.parseColor("#e8c23d")
            else -> Color.parseColor("#2fa84f")
        }
    }
}
