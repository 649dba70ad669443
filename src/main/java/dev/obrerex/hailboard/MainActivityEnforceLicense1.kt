/*
 * Checks a license key against the server and records the result in prefs. A refusal always locks,
 * using the server's reason. A network or parse failure locks unless the last check succeeded
 * within LIC_GRACE_MS. The lock dialog is shown on the UI thread.
 */
package dev.obrerex.hailboard

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

import org.json.JSONObject

internal class MainActivityEnforceLicense1(private val key: String, private val activity: MainActivity) : Function0<Unit> {
    public override fun invoke() {
        var locked = false
        var reason = ""
        try {
            val body = activity.url("https://api.example/hblicense?key=" + URLEncoder.encode(key, "UTF-8"))
                .openConnection() as HttpURLConnection
            with(body) {
                setRequestProperty("User-Agent", "hailboard/1.0")
                connectTimeout = 8000
                readTimeout = 12000
            }
            // An error status or unreadable body throws here and is handled by the grace path
            // below.
            val text = body.inputStream.bufferedReader().readText()
            val j = JSONObject(text)
            // A missing "ok" field counts as false and locks.
            if (j.optBoolean("ok")) {
                activity.prefs.edit().putLong("lic_lastok", System.currentTimeMillis()).putBoolean("lic_ok", true).apply()
            } else {
                locked = true
                reason = j.optString("reason", "Access paused.")
                activity.prefs.edit().putBoolean("lic_ok", false).apply()
            }
        } catch (e: Exception) {
            // Offline / lookup error: allow until the grace window runs out (then lock).
            val last = activity.prefs.getLong("lic_lastok", 0L)
            val lastOk = activity.prefs.getBoolean("lic_ok", false)
            // lic_lastok is refreshed only on success, so the grace window is measured from the
            // last accepted check, not from the last attempt.
            if (lastOk && System.currentTimeMillis() - last < activity.LIC_GRACE_MS) {
                locked = false
            } else {
                locked = true
                reason = "Can't reach the license server. Connect to the internet to continue."
            }
        }
        // Copied to vals so the UI-thread lambda captures fixed values.
        val lk = locked; val rz = reason
        activity.runOnUiThread { if (lk) activity.showLockDialog(rz) }
    }
}
