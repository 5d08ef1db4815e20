/*
 * Checks the server's version.json against this build's versionCode and, when the server's code is
 * higher, asks the user, downloads the APK in the background and hands it to the system installer.
 * check fetches on Media.exec and posts the prompt to the UI thread; ask leads to download, which
 * writes a partial file, renames it, verifies package name and signatures, then calls install. The
 * singleton's fields coordinate this: checking and shown prevent overlapping prompts, lastOk
 * throttles checks, and pendingInstall carries a verified install across a destroyed screen or a
 * visit to settings until resumePending runs.
 */
package online.welromex.chat

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import android.provider.Settings
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.FileProvider

import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONObject

// In-app self-update.
//
// How it works: the server ships /version.json with the latest version code, name,
// notes and size. We compare it to this build's versionCode (throttled), and if newer,
// offer "Update now" — which downloads the APK inside the app and then hands it to
// the system installer.
object Updater {
    /**
     * The read timeout applies to each read, so 120 s lets a slow but still flowing APK download
     * continue; connecting gives up after 15 s.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .build()
    /**
     * Set while a fetch is in flight so repeated check calls don't start a second one; the finally
     * block clears it on every outcome.
     */
    @Volatile private var checking = false
    /**
     * Once a newer version is found this stays true for the rest of the process unless the
     * activity was already finishing, so the prompt appears at most once per run.
     */
    @Volatile private var shown = false
    /**
     * elapsedRealtime of the last successfully parsed version.json; 0 means none yet, which skips
     * the throttle.
     */
    private var lastOk = 0L
    /**
     * Marks a verified update.apk waiting for a live activity or for the install permission;
     * resumePending consumes it.
     */
    private var pendingInstall = false

    private fun base(): String = Config.SERVER.replaceFirst("ws", "http")

    /**
     * Returns 0 when the lookup fails, so any positive server code then counts as newer.
     */
    private fun currentCode(ctx: Context): Int = try {
        ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionCode
    } catch (_: Exception) { 0 }

    /** Check for a newer version (throttled ~6h). */
    fun check(act: Activity) {
        if (ChatClient.state != "online" || checking || shown) return
        val now = SystemClock.elapsedRealtime()
        // 6 * 60 * 60_000 = 21,600,000 ms. Only a parsed response sets lastOk, so a failed fetch
        // is retried on the next call.
        if (lastOk != 0L && now - lastOk < 6 * 60 * 60_000L) return    // good for 6 hours
        checking = true
        Media.exec.execute {
            try {
                val req = Request.Builder().url(base() + "/version.json").build()
                http.newCall(req).execute().use { r ->
                    if (!r.isSuccessful) return@use
                    val j = JSONObject(r.body!!.string())
                    lastOk = SystemClock.elapsedRealtime()
                    // A missing code reads as 0 and never beats an installed code above 0.
                    if (j.optInt("code", 0) > currentCode(act)) {
                        shown = true
                        val name = j.optString("name", "")
                        val notes = j.optString("notes", "")
                        val size = j.optLong("size", 0)
                        // If the activity is finishing, shown is reset so a later check can prompt
                        // again.
                        act.runOnUiThread { if (!act.isFinishing) ask(act, name, notes, size) else shown = false }
                    }
                }
            } catch (_: Exception) {
                // offline / server hiccup — retry on a later check
            } finally { checking = false }
        }
    }

    private fun ask(act: Activity, name: String, notes: String, size: Long) {
        // A size of 0, including a missing field, leaves the size out of the message.
        val sizeTxt = if (size > 0) " (${Media.fmtSize(size)})" else ""
        val msg = "MoChat $name is ready$sizeTxt.\n" +
                (if (notes.isNotEmpty()) "\n$notes\n" else "") +
                "\nThe update downloads inside the app and is free on WelroMex WiFi."
        AlertDialog.Builder(act)
            .setTitle("Update available")
            .setMessage(msg)
            .setPositiveButton("Update now") { _, _ -> download(act) }
            .setNegativeButton("Later", null)
            .show()
    }

    private fun download(act: Activity) {
        val bar = ProgressBar(act, null, android.R.attr.progressBarStyleHorizontal).apply { max = 100 }
        val label = TextView(act).apply { text = "Downloading... 0%" }
        val box = LinearLayout(act).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(act, 24), dp(act, 16), dp(act, 24), dp(act, 8))
            addView(label); addView(bar)
        }
        // Not cancelable, so the worker's final runOnUiThread block is what closes it.
        val dlg = AlertDialog.Builder(act)
            .setTitle("Updating MoChat")
            .setView(box)
            .setCancelable(false)
            .create()
        dlg.show()

        Media.exec.execute {
            var ok = false
            try {
                val req = Request.Builder().url(base() + "/download/MoChat.apk").build()
                http.newCall(req).execute().use { r ->
                    if (!r.isSuccessful) return@use
                    val body = r.body!!
                    val total = body.contentLength()
                    // Bytes go to a .part file first, so an interrupted download never leaves an
                    // update.apk for install to pick up.
                    val tmp = File(Media.dir, "update.apk.part")
                    val dest = File(Media.dir, "update.apk")
                    body.byteStream().use { input ->
                        FileOutputStream(tmp).use { out ->
                            val buf = ByteArray(32 * 1024); var done = 0L; var lastPct = -1
                            while (true) {
                                val n = input.read(buf); if (n <= 0) break
                                out.write(buf, 0, n); done += n
                                if (total > 0) {
                                    // Example: 5,000,000 of 20,000,000 bytes gives 25. UI updates
                                    // are posted only when the percentage changes; with an unknown
                                    // length (total <= 0) the bar stays at 0.
                                    val pct = ((done * 100) / total).toInt()
                                    if (pct != lastPct) { lastPct = pct
                                        act.runOnUiThread { bar.progress = pct; label.text = "Downloading... $pct%" } }
                                }
                            }
                        }
                    }
                    // Any older update.apk is removed first; ok needs both the rename and the
                    // signature match, and any failure deletes both files so install finds
                    // nothing.
                    dest.delete(); ok = tmp.renameTo(dest) && matchesInstalled(act, dest)
                    if (!ok) { tmp.delete(); dest.delete() }
                }
            } catch (_: Exception) { /* fall through → ok=false */ }
            // This runs on every outcome, because the dialog can't be cancelled by the user.
            // A screen re-created or closed meanwhile has lost the dialog's window, so the main
            // screen's next resume installs instead.
            act.runOnUiThread {
                if (!act.isDestroyed) dlg.dismiss()
                // A destroyed activity can't start the installer, so the install waits for
                // resumePending from a later screen.
                if (ok && act.isDestroyed) pendingInstall = true
                else if (ok) install(act)
                else Toast.makeText(act, "Update download failed - try again later", Toast.LENGTH_LONG).show()
            }
        }
    }

    // The downloaded package must be this app, signed with the same certificates as the installed build.
    private fun matchesInstalled(ctx: Context, apk: File): Boolean = try {
        val pm = ctx.packageManager
        @Suppress("DEPRECATION")
        val archived = pm.getPackageArchiveInfo(apk.path, PackageManager.GET_SIGNATURES)
        @Suppress("DEPRECATION")
        val installed = pm.getPackageInfo(ctx.packageName, PackageManager.GET_SIGNATURES)
        // Compared as sets, so certificate order doesn't matter; a null or empty set from the
        // archive always fails.
        val a = archived?.signatures?.toSet()
        val b = installed.signatures?.toSet()
        archived != null && archived.packageName == ctx.packageName &&
            a != null && a.isNotEmpty() && a == b
    } catch (_: Exception) { false }

    private fun install(act: Activity) {
        val apk = File(Media.dir, "update.apk")
        if (!apk.exists()) return
        // Android 8+ requires "install unknown apps" permission for our app, per user.
        if (Build.VERSION.SDK_INT >= 26 && !act.packageManager.canRequestPackageInstalls()) {
            // install is retried from resumePending once the user grants the permission and
            // returns.
            pendingInstall = true
            Toast.makeText(act, "Allow MoChat to install apps, then come back", Toast.LENGTH_LONG).show()
            try { act.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + act.packageName))) }
            catch (_: Exception) { }
            return
        }
        try {
            // The authority must match a FileProvider declared for the app, or getUriForFile
            // throws and the toast below is shown.
            val uri = FileProvider.getUriForFile(act, "online.welromex.chat.fileprovider", apk)
            act.startActivity(Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
        } catch (_: Exception) {
            Toast.makeText(act, "Could not open the installer", Toast.LENGTH_LONG).show()
        }
    }

    /** If we were waiting on the unknown-sources permission, continue. */
    fun resumePending(act: Activity) {
        // Below API 26 there is no per-app install permission, so a pending install proceeds at
        // once; on newer versions it waits until the permission is granted.
        if (pendingInstall && (Build.VERSION.SDK_INT < 26 || act.packageManager.canRequestPackageInstalls())) {
            pendingInstall = false
            install(act)
        }
    }
}
