package dev.obrerex.hailboard

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.io.FileOutputStream
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/** The start (not a test): MainActivity against stubs/, its screen printed and drawn to target/screen.png,
 *  then the first zone opened in door mode, drawn to target/screen-doors.png. */
@RunWith(RobolectricTestRunner::class) @GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test fun start() {
        val srv = StubServer()
        val a = launch(srv)
        println("status:${a.status.text}\nzones:\n" + rows(a).joinToString("\n") { "  $it" } + "\ndialog: ${dialogText()}")
        png(a, "target/screen.png")
        a.list.getChildAt(0).performClick(); settle { dialogText()?.startsWith("#1") == true }
        println("dialog: ${dialogText()}")
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        settle { !a.fetchingHouses }
        println("door bar:${a.doorCounts.text}\nroute: ${a.doorOverlay.route.size} doors, lunch at ${a.doorOverlay.lunchIdx + 1}")
        png(a, "target/screen-doors.png")
        srv.stop()
    }
}

/** Points `server` at [srv], starts MainActivity and runs its start-up loads (and, with [locks], its lock dialog) to the end. */
fun launch(srv: StubServer, locks: Boolean = true): MainActivity {
    RuntimeEnvironment.getApplication().getSharedPreferences("hailboard", 0).edit().putString("server", srv.base).commit()
    val shown = ShadowDialog.getShownDialogs().size
    return Robolectric.buildActivity(MainActivity::class.java).setup().get().also { a -> settle {
        a.lastFetch > 0 && !a.loading && !a.countingZones && (!locks || ShadowDialog.getShownDialogs().size > shown) } }
}

/** Runs the main looper until [done], for at most 15 s. */
fun settle(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 15000
    while (System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); if (done()) return; Thread.sleep(20) }
}

fun rows(a: MainActivity) = (0 until a.list.childCount).map { (a.list.getChildAt(it) as TextView).text.toString() }

fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

/** Title and message of the dialog on top, if one shows. */
fun dialogText() = (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }?.let { d ->
    "${d.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text} | ${d.findViewById<TextView>(android.R.id.message)?.text}" }

fun png(a: MainActivity, f: String) {
    val v = a.window.decorView
    val b = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888); v.draw(Canvas(b))
    FileOutputStream(f).use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
}
