/*
 * Robolectric tests cover MainActivity's main screen against a StubServer: the layout, report
 * loading per time window, the zone dialog with mailer sharing, and the license lock. Every launch
 * waits until the first load and the zone counting are done. By default it also waits for the lock
 * dialog, because the stub's license path always refuses.
 */
package dev.obrerex.hailboard

import android.content.Intent
import android.view.MotionEvent
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.Spinner
import androidx.appcompat.app.AlertDialog
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.util.GeoPoint
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val srv = StubServer()
    @After fun stop() = srv.stop()

    @Test fun startShowsTopBarOverMapWithBothOverlays() {
        val a = launch(srv)
        assertTrue(a.status.isShown && a.refreshBtn.isShown && a.map.isShown && a.map.height > 0)
        assertTrue(a.map.overlays.any { it is HailOverlay } && a.doorOverlay in a.map.overlays)
    }

    @Test fun pickedWindowLoadsHailOnlyIntoRankedNamedZones() {
        val a = launch(srv)
        assertEquals(4, a.all.size)   // 24 h: the wind report and the one with no size are left out
        // Each row is cut just before " · 20", so only the rank, place, size and report count are
        // compared.
        assertEquals(listOf("1. Amarillo · 2.5\" · 2 reports", "2. Norman · 1.5\" · 2 reports"), rows(a).map { it.substring(0, it.indexOf(" · 20")) })
        ((a.refreshBtn.parent as ViewGroup).getChildAt(1) as Spinner).setSelection(2)
        // Waits for all to change from its 24 h size of 4 and for both loads to finish.
        settle { a.all.size != 4 && !a.loading && !a.countingZones }
        // 7 days: Noble's 1.5" seeds the Oklahoma zone, named for its commonest town; Kiowa's lone report has no town.
        assertEquals(listOf("1. Amarillo · 2.5\" · 3 reports", "2. Norman · 1.5\" · 3 reports", "3. Kiowa Co · 0.75\" · 1 reports"),
            rows(a).map { it.substring(0, it.indexOf(" · 20")) })
        assertTrue(a.status.text.startsWith("  7 hail reports · 3 zones"))
        // With the report feed answering 503, refresh disables its button while loading and then
        // re-enables it, leaving a no-data status and an empty list.
        srv.down += "/geojson/lsr.geojson"
        a.refreshBtn.performClick(); assertFalse(a.refreshBtn.isEnabled)
        settle { !a.loading }
        assertEquals("  no data — check connection, tap ↻", a.status.text.toString())
        assertTrue(a.refreshBtn.isEnabled && rows(a).isEmpty())
    }

    @Test fun zoneRingOpensItsFiguresAndMailerSharesEveryAddress() {
        val a = launch(srv)
        assertTrue(rows(a)[0].endsWith(" · 12 homes") && rows(a)[1].endsWith(" · 0 homes"))
        val z = a.map.overlays.filterIsInstance<HailOverlay>()[0].zones[0]
        val p = a.map.projection.toPixels(GeoPoint(z.lat, z.lon), null)
        // The tap lands 100 px left of the zone centre but still opens that zone's figures.
        a.map.overlayManager.onSingleTapConfirmed(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, p.x - 100f, p.y.toFloat(), 0), a.map)
        settle { dialogText()?.startsWith("#1") == true }
        assertEquals("#1 Amarillo | Largest hail: 2.5\"\nReports: 2\nNewest: ${z.newest}\nHomes: 12", dialogText())
        dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        settle { dialogText()?.startsWith("Mailer") == true }
        assertTrue(dialogText()!!.startsWith("Mailer list · 12 homes | 102 Polk St Amarillo TX\n"))
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); settle { true }
        // The started activity carries the ACTION_SEND intent inside EXTRA_INTENT, and every
        // address in the third column of houses.csv must appear in its text.
        val send = shadowOf(a).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        File("stubs/houses.csv").readLines().drop(1).forEach { assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.contains(it.split(",")[2])) }
    }

    @Test fun mailerToastsAnEmptyAndAFailedList() {
        val a = launch(srv)
        // Row 1 (0 homes) gives the empty-list toast first; /mailer goes down only before row 0,
        // giving the failure toast.
        for ((row, msg) in listOf(1 to "No addresses found here", 0 to "Couldn't build the list")) {
            if (row == 0) srv.down += "/mailer"
            a.list.getChildAt(row).performClick(); settle { dialogText()?.startsWith("#${row + 1}") == true }
            dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
            settle { ShadowToast.getTextOfLatestToast()?.startsWith(msg) == true }
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith(msg))
        }
    }

    /**
     * The lock dialog can't be cancelled; the typed key is saved under lic_key and sent as the key
     * query, and the refusal shows again.
     */
    @Test fun lockDialogShowsTheRefusalAndSendsTheEnteredKey() {
        val a = launch(srv)
        val d = dialog()
        assertEquals("License | License key not recognised.", dialogText())
        assertFalse(shadowOf(d).isCancelable)
        (d.findViewById<FrameLayout>(androidx.appcompat.R.id.custom)!!.getChildAt(0) as EditText).setText("KEY-1")
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        settle { ShadowDialog.getLatestDialog() !== d }
        assertEquals("KEY-1", a.prefs.getString("lic_key", null))
        assertEquals("/hblicense?key=KEY-1", srv.last)
        assertEquals("License | License key not recognised.", dialogText())
    }

    @Test fun offlineStaysUnlockedOnlyWithinTheGraceWindow() {
        srv.down += "/hblicense"
        val p = RuntimeEnvironment.getApplication().getSharedPreferences("hailboard", 0)
        // A success one hour old keeps the app unlocked offline, so locks=false skips waiting for
        // a dialog. Moving it one second past LIC_GRACE_MS brings back the lock.
        p.edit().putBoolean("lic_ok", true).putLong("lic_lastok", System.currentTimeMillis() - 3600_000).commit()
        val a = launch(srv, locks = false)
        assertNull(ShadowDialog.getLatestDialog())
        p.edit().putLong("lic_lastok", System.currentTimeMillis() - a.LIC_GRACE_MS - 1000).commit()
        launch(srv)
        assertEquals("License | Can't reach the license server. Connect to the internet to continue.", dialogText())
    }
}
