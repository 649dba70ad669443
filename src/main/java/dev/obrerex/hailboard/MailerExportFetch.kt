/*
 * Asks the mailer endpoint for the addresses inside a zone's box on a background thread, then
 * shows the result on the UI thread. The ok flag separates a failed request from an empty answer,
 * and each case gets its own toast. A successful result opens a dialog with a short preview. Its
 * share button sends a plain-text message that holds a pitch naming the zone, followed by every
 * address.
 */
package dev.obrerex.hailboard

import android.content.Intent
import androidx.appcompat.app.AlertDialog
import java.net.HttpURLConnection
import org.json.JSONObject
import org.osmdroid.util.BoundingBox

/** Fetch the zone's addresses from the mailer API and share them as a mailing list. */
class MailerExportFetch(
    private val bb: BoundingBox, private val activity: MainActivity, private val zn: String
) : () -> Unit {
    override fun invoke() {
        val addrs = ArrayList<String>(); var ok = false
        try {
            // The box is sent as south, west, north, east, the same order houseCountFor uses.
            val u = activity.url("https://api.example/mailer?bbox=${bb.latSouth},${bb.lonWest},${bb.latNorth},${bb.lonEast}")
            val c = (u.openConnection() as HttpURLConnection).apply {
                setRequestProperty("User-Agent", "hailboard/1.0"); connectTimeout = 10000; readTimeout = 25000
            }
            // Any status other than 200 leaves ok false, which the UI block reports as a
            // connection problem.
            if (c.responseCode == 200) {
                val arr = JSONObject(c.inputStream.bufferedReader().use { it.readText() }).getJSONArray("addresses")
                // ok = true is a separate statement after the loop. It runs once, and only if
                // every address was read without throwing.
                for (i in 0 until arr.length()) addrs.add(arr.getString(i)); ok = true
            }
            c.disconnect()
        } catch (e: Exception) {}
        activity.runOnUiThread {
            // Failure is checked before emptiness, so a broken request never reads as an area with
            // no homes.
            if (!ok) { activity.toast("Couldn't build the list right now — check connection."); return@runOnUiThread }
            if (addrs.isEmpty()) { activity.toast("No addresses found here — zoom to a residential area."); return@runOnUiThread }
            val pitch = "We're currently servicing your neighbors in $zn after recent hail. As a courtesy we'd like to let you know you may qualify for a FREE hail-damage roof inspection — most insurance claims cover a full replacement. Reply or call to schedule.\n\n— Mailing list (${addrs.size} homes) —\n"
            val body = pitch + addrs.joinToString("\n")
            // The dialog shows at most 25 addresses. For 40 it lists 25 lines and then "… +15
            // more", while the shared body still carries all 40.
            val preview = addrs.take(25).joinToString("\n") + if (addrs.size > 25) "\n… +${addrs.size - 25} more" else ""
            AlertDialog.Builder(activity)
                .setTitle("Mailer list · ${addrs.size} homes")
                .setMessage(preview)
                .setPositiveButton("Share / Export") { _, _ ->
                    val send = Intent(Intent.ACTION_SEND).apply {
                        type = "text/plain"
                        putExtra(Intent.EXTRA_SUBJECT, "Hail canvass mailing list — $zn (${addrs.size} homes)")
                        putExtra(Intent.EXTRA_TEXT, body)
                    }
                    // startActivity throws when no app can take the chooser intent, and that case
                    // becomes a toast instead of a crash.
                    try { activity.startActivity(Intent.createChooser(send, "Share mailing list")) }
                    catch (e: Exception) { activity.toast("No app to share to.") }
                }
                .setNegativeButton("Close", null).show()
        }
    }
}
