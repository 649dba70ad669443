/*
 * Robolectric tests drive MainActivity's door mode against a StubServer, started for each test and
 * stopped after it. Most tests launch the activity and call knock, which opens the first zone and
 * starts door mode. They then check doors, toasts, the route and the checklist. The tap, mark and
 * barButton helpers act on the UI and then call settle, so work posted to the main looper runs
 * before the assertions.
 */
package dev.obrerex.hailboard

import android.graphics.Canvas
import android.view.MotionEvent
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.util.GeoPoint
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DoorModeTest {
    private val srv = StubServer()
    @After fun stop() = srv.stop()

    /** Opens the first zone and knocks doors, to the end of the house load. */
    private fun knock(a: MainActivity) {
        // The row click posts its work, so settle waits until the zone dialog titled "#1" is
        // showing.
        a.list.getChildAt(0).performClick(); settle { dialogText()?.startsWith("#1") == true }
        // The positive button starts the house load, and waiting for fetchingHouses to clear
        // ensures that the UI-thread merge, save and toast have already run.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); settle { !a.fetchingHouses }
    }
    /**
     * Hands the map's overlay manager an ACTION_UP at pixel (x, y) as a confirmed single tap, then
     * settles once.
     */
    private fun tap(a: MainActivity, x: Int, y: Int) = a.map.overlayManager.onSingleTapConfirmed(
        MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x.toFloat(), y.toFloat(), 0), a.map).also { settle { true } }
    private fun pixel(a: MainActivity, d: Door) = a.map.projection.toPixels(GeoPoint(d.lat, d.lon), null)
    /** Picks status [s] in the open picker. */
    private fun mark(s: Int) { dialog().listView.performItemClick(null, s, 0L); settle { true } }
    /**
     * Bar buttons are addressed by index among the siblings of doorCounts in its parent.
     */
    private fun barButton(a: MainActivity, i: Int) = (a.doorCounts.parent as ViewGroup).getChildAt(i).performClick()

    @Test fun knockingLoadsHousesAsNewDoorsOnceAndPanningLoadsMore() {
        val a = launch(srv); knock(a)
        assertTrue(a.doorOverlay.active && a.doors.size == 12 && a.doors.all { it.status == DoorOverlay.NEW })
        assertEquals("Loaded 12 houses — tap each to mark it.", ShadowToast.getTextOfLatestToast())
        // Fetching the same area again yields points identical to existing doors, so the 12 m
        // check adds none and the "No new houses" toast shows.
        a.fetchArea(true); settle { !a.fetchingHouses }
        assertEquals(12, a.doors.size)
        assertEquals("No new houses here — pan the map to load more.", ShadowToast.getTextOfLatestToast())
        // Clearing last shows that the scroll itself sent a /houses request, and fetchingHouses is
        // already set right after scrollBy.
        srv.last = ""; a.map.scrollBy(200, 0)
        assertTrue(a.fetchingHouses); settle { !a.fetchingHouses }
        assertTrue(srv.last.startsWith("/houses?bbox="))
    }

    @Test fun overpassFillsInAndWithBothDownTheFailureToastsAndFreesTheLoad() {
        // Both the houses endpoint and the interpreter path answer 503, so neither source yields
        // points.
        srv.down += listOf("/houses", "/api/interpreter")
        val a = launch(srv); knock(a)
        assertTrue(a.doors.isEmpty() && !a.fetchingHouses)
        assertEquals("Couldn't load houses right now — tap each house to add it.", ShadowToast.getTextOfLatestToast())
        // With only the interpreter back, the fallback supplies all 12 points.
        srv.down -= "/api/interpreter"
        a.fetchArea(true); settle { !a.fetchingHouses }
        assertEquals(12, a.doors.size)   // six ways by their centres, six nodes
    }

    /**
     * With no houses loaded, the first tap adds a NEW door. A tap 44 px from it opens the status
     * picker, while one 48 px away adds a second door.
     */
    @Test fun tapsAddAndMarkDoorsWithin46PxAndTheyComeBackAfterARestart() {
        srv.down += listOf("/houses", "/api/interpreter")
        val a = launch(srv); knock(a)
        tap(a, a.map.width / 2, a.map.height / 2)
        assertEquals(1, a.doors.size); assertEquals(DoorOverlay.NEW, a.doors[0].status)
        val p = pixel(a, a.doors[0])
        tap(a, p.x + 44, p.y); mark(DoorOverlay.SOLD)
        assertEquals(DoorOverlay.SOLD, a.doors[0].status)
        assertEquals("  1 doors · SOLD ★ 1", a.doorCounts.text.toString())
        tap(a, p.x + 48, p.y)
        assertEquals(2, a.doors.size)
        // A fresh launch reads the saved doors, so equality shows that both doors were persisted.
        assertEquals(a.doors, launch(srv).doors)
    }

    /**
     * Only a (NEW) and b (NO), each 60·m from the SOLD door, should get the radius-21 ring. The
     * hanger h is excluded by status, and f lies 80·m away.
     */
    @Test fun greenRingMarksUnsoldDoorsWithin70mOfASaleButNotHangers() {
        val a = launch(srv)
        val m = 1 / 110540.0
        a.doorOverlay.active = true
        a.doorOverlay.doors = listOf(Door("s", 35.2, -101.835, DoorOverlay.SOLD), Door("a", 35.2 + 60 * m, -101.835, DoorOverlay.NEW),
            Door("b", 35.2 - 60 * m, -101.835, DoorOverlay.NO), Door("h", 35.2, -101.8343, DoorOverlay.HANGER),
            Door("f", 35.2 + 80 * m, -101.8352, DoorOverlay.CALLBACK))
        // The shadow canvas records each drawn circle, so the ring centres can be compared in
        // drawing order.
        val c = Canvas(); a.doorOverlay.draw(c, a.map, false)
        val circles = (0 until shadowOf(c).circlePaintHistoryCount).map { shadowOf(c).getDrawnCircle(it) }
        assertEquals(listOf(pixel(a, a.doorOverlay.doors[1]).y, pixel(a, a.doorOverlay.doors[2]).y),
            circles.filter { it.radius == 21f }.map { it.centerY.toInt() })
    }

    /**
     * The route is expected to start at the stop nearest the map centre and then always pick the
     * nearest remaining stop, with lunch at index 6 of 12.
     */
    @Test fun routeGoesNearestFirstWithLunchHalfwayAndMovesOnWhenTheCurrentDoorIsMarked() {
        val a = launch(srv); knock(a)
        val r = a.doorOverlay.route
        assertEquals(12, r.size); assertEquals(0, a.doorOverlay.currentIdx); assertEquals(6, a.doorOverlay.lunchIdx)
        val c = a.map.mapCenter
        r.forEachIndexed { i, d ->
            val (la, lo) = if (i == 0) c.latitude to c.longitude else r[i - 1].lat to r[i - 1].lon
            // For each step, no later stop may be closer to the previous point than the stop that
            // was chosen.
            assertTrue(r.drop(i).all { metersBetween(la, lo, it.lat, it.lon) >= metersBetween(la, lo, d.lat, d.lon) })
        }
        // Marking the current stop advances currentIdx from 0 to 1.
        pixel(a, r[0]).let { tap(a, it.x, it.y) }; mark(DoorOverlay.NOTHOME)
        assertEquals(1, a.doorOverlay.currentIdx)
    }

    /**
     * Checklist items must follow ascending latitude, and picking one opens the "To knock" picker
     * for that door.
     */
    @Test fun checklistListsDoorsSouthToNorthAndPickingOneMarksIt() {
        val a = launch(srv); knock(a)
        barButton(a, 2); settle { dialogText()?.startsWith("Checklist") == true }
        val south = a.doors.sortedBy { it.lat }
        val items = dialog().listView.adapter.let { ad -> (0 until ad.count).map { ad.getItem(it).toString() } }
        assertEquals(south.map { "To knock · ${it.id}" }, items)
        dialog().listView.performItemClick(null, 0, 0L); settle { dialogText()?.startsWith("To knock") == true }
        mark(DoorOverlay.SOLD)
        assertEquals(DoorOverlay.SOLD, south[0].status)
        // Bar button 1 replans the route, which drops the SOLD door and leaves 11 stops.
        barButton(a, 1)
        assertEquals(11, a.doorOverlay.route.size); assertTrue(south[0] !in a.doorOverlay.route)
        assertEquals("Route: 11 doors", ShadowToast.getTextOfLatestToast())
    }
}
