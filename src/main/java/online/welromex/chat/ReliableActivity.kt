/*
 * Builds a setup checklist for reliable background delivery and rebuilds the whole screen each
 * time the activity resumes and after any button that changes stored state, so the ticks reflect
 * whatever the user just changed in a system settings screen. build() puts in a new ScrollView and
 * reassigns body, and step() then adds its rows to that body. The action buttons launch system
 * settings intents, and most of them fall back to Reliability.openAppInfo if the launch fails. The
 * confirm toggle and the log buttons update Reliability and ConnLog, then call build() again.
 */
package online.welromex.chat

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

/**
 * One screen that walks a non-technical user through making delivery
 * reliable: battery whitelist, autostart, lock-in-recents, battery saver,
 * Wi-Fi sleep policy, exact alarms. Steps we can verify live show
 * a tick; the rest we can only instruct + confirm. A confirm button records
 * completion. Below, a connection log the user can screenshot when
 * reporting problems.
 */
class ReliableActivity : Activity() {

    /**
     * Reassigned on every build(). step() adds views to it, so step() must only run inside build()
     * after the assignment, or it throws UninitializedPropertyAccessException.
     */
    private lateinit var body: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The ?. skips hide() when the theme provides no action bar.
        actionBar?.hide()
    }

    override fun onResume() {
        super.onResume()
        // Building here rather than in onCreate re-runs the battery and alarm checks when the user
        // returns from a settings screen. The first build also happens here, because onResume
        // follows onCreate.
        build()
    }

    private fun toast(s: String) = Toast.makeText(this, s, Toast.LENGTH_LONG).show()

    /**
     * The textSize setter takes scaled pixels, so the sizes passed in follow the user's font
     * scale.
     */
    private fun label(s: String, size: Float, bold: Boolean, color: Int): TextView {
        val t = TextView(this)
        t.text = s
        t.textSize = size
        t.setTextColor(color)
        if (bold) t.setTypeface(null, Typeface.BOLD)
        return t
    }

    /**
     * Replacing the background with a rounded blue GradientDrawable removes the platform button
     * styling, including its pressed state.
     */
    private fun btn(text: String, onClick: () -> Unit): Button {
        val b = Button(this)
        b.text = text
        b.setTextColor(Color.WHITE)
        val bg = GradientDrawable()
        bg.cornerRadius = dp(22).toFloat()
        bg.setColor(Color.parseColor("#1565C0"))
        b.background = bg
        b.setOnClickListener { onClick() }
        return b
    }

    /**
     * Adds a bold title with an 18dp top margin and the hint directly below it. When action is
     * null, as in step 3, the row has text only.
     */
    private fun step(title: String, info: String, action: Button?) {
        body.addView(label(title, 16f, true, Color.BLACK),
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(18) })
        body.addView(label(info, 13f, false, Color.DKGRAY),
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT))
        if (action != null) body.addView(action,
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(48)).apply {
                topMargin = dp(6)
            })
    }

    private fun build() {
        val scroll = ScrollView(this)
        scroll.setBackgroundColor(Color.WHITE)
        body = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(36), dp(20), dp(24))
        }
        scroll.addView(body)
        setContentView(scroll)

        body.addView(label("Make MoChat reliable", 24f, true, Color.parseColor("#1565C0")))
        body.addView(label("Do every step below, once. Then calls and messages arrive even when your phone is asleep.",
            14f, false, Color.DKGRAY),
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(8) })

        // Read once per build. It decides the tick, the hint text and whether a button exists at
        // all: once the app is exempt, the step shows no button.
        val batteryOk = Reliability.batteryOk(this)
        step((if (batteryOk) "✅" else "❌") + " 1. Battery: Unrestricted",
            if (batteryOk) "Done." else "Tap the button, then tap Allow.",
            if (batteryOk) null else btn("Allow MoChat to run in background") {
                // Tries three levels in turn. First the per-package exemption request, then the
                // general optimisation list if no activity accepts that intent, and finally the
                // app info page.
                try {
                    startActivity(Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
                        .setData(Uri.parse("package:$packageName")))
                } catch (e: Exception) {
                    try { startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)) }
                    catch (e2: Exception) { Reliability.openAppInfo(this) }
                }
            })

        step("2. Autostart ON",
            "Tap the button. Find MoChat in the list and switch it ON. (If you land on the MoChat info page: open Battery and choose Unrestricted.)",
            btn("Open autostart settings") {
                // When openAutostart returns false, the toast tells the user what to look for.
                if (!Reliability.openAutostart(this)) toast("Opened MoChat info. Look for Battery / Autostart.")
            })

        step("3. Lock MoChat in recent apps",
            "Open the recent apps screen. Pull the MoChat card down or tap its menu (padlock icon). Choose Lock. Never swipe MoChat away.",
            null)

        step("4. Battery saver OFF",
            "Switch off Battery saver / Power saving / Adaptive battery.",
            btn("Open battery saver settings") {
                try { startActivity(Intent(Settings.ACTION_BATTERY_SAVER_SETTINGS)) }
                catch (e: Exception) { Reliability.openAppInfo(this) }
            })

        step("5. Keep Wi-Fi on during sleep",
            "Open Wi-Fi settings. Tap the three dots, then Advanced. Set \"Keep Wi-Fi on during sleep\" to Always. " +
                "(Not every phone has this option. If yours does not, skip it.)",
            btn("Open Wi-Fi settings") {
                // A failure here is swallowed with no fallback, so on phones without this screen
                // the tap does nothing.
                try { startActivity(Intent(Settings.ACTION_WIFI_SETTINGS)) } catch (e: Exception) {}
            })

        // Shown only on API 31 and above, and only while exactOk is false. Otherwise the list ends
        // at step 5.
        if (Build.VERSION.SDK_INT >= 31 && !Reliability.exactOk(this)) {
            step("❌ 6. Allow alarms",
                "Tap the button and switch ON for MoChat.",
                btn("Allow alarms") {
                    try { startActivity(Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM)
                        .setData(Uri.parse("package:$packageName"))) }
                    catch (e: Exception) { Reliability.openAppInfo(this) }
                })
        }

        val done = Reliability.confirmed(this)
        body.addView(btn(if (done) "✅ Marked as done (tap to undo)" else "I did all the steps") {
            Reliability.setConfirmed(this, !Reliability.confirmed(this))
            build()
        }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(52)).apply {
            topMargin = dp(24)
        })

        // Connection log
        body.addView(label("Connection log (newest first)", 16f, true, Color.BLACK),
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(28) })
        body.addView(label("If a call fails, open this screen and send a screenshot of this log to Robin.",
            12f, false, Color.GRAY))
        // Shows a snapshot of ConnLog.dump() taken when the screen is built, so new entries appear
        // only after a rebuild. It is selectable so the text can be copied as well as
        // screenshotted.
        val log = TextView(this).apply {
            text = ConnLog.dump()
            textSize = 11f
            setTextColor(Color.DKGRAY)
            setTypeface(Typeface.MONOSPACE)
            setTextIsSelectable(true)
        }
        body.addView(log, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(8) })
        // There is no targeted refresh, so updating the log rebuilds the entire screen and re-runs
        // every check.
        body.addView(btn("Refresh log") { build() },
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(44)).apply {
                topMargin = dp(8)
            })
        body.addView(btn("Clear log") { ConnLog.clear(); build() },
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(44)).apply {
                topMargin = dp(6)
            })

        // Queries batteryOk again instead of reusing batteryOk. Both calls come from the same
        // build, so they normally agree.
        body.addView(label("Phone: ${Build.MANUFACTURER} ${Build.MODEL}, Android ${Build.VERSION.RELEASE}, " +
            "MoChat is ${if (Reliability.batteryOk(this)) "exempt from" else "restricted by"} battery optimisation",
            11f, false, Color.GRAY),
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(12) })
    }
}
