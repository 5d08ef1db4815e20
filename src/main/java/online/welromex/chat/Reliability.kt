/*
 * Gathers the checks and actions that keep the app running in the background. These cover whether
 * battery optimisation is lifted, a stored flag that the user finished the manual setup,
 * exact-alarm permission, and the recurring heartbeat alarm. needsAttention combines the battery
 * check and the stored flag to decide whether the user still has to act. scheduleHeartbeat arms a
 * one-shot alarm that fires HeartbeatReceiver. openAutostart tries manufacturer settings screens
 * before falling back to openAppInfo.
 */
package online.welromex.chat

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings

/**
 * Helpers for staying reachable in the background: the battery optimisation
 * exemption check, heartbeat alarms, and brand-specific autostart screens.
 */
object Reliability {

    /**
     * Default heartbeat delay: 5 × 60 × 1000 = 300000 ms, which is five minutes.
     */
    private const val BEAT_MS = 5 * 60 * 1000L

    /**
     * Any exception counts as not exempt, so the app asks the user to act rather than assuming the
     * exemption.
     */
    fun batteryOk(c: Context): Boolean = try {
        c.getSystemService(PowerManager::class.java).isIgnoringBatteryOptimizations(c.packageName)
    } catch (e: Exception) { false }

    /** Did the user confirm they've done the brand-specific steps? */
    fun confirmed(c: Context): Boolean =
        c.getSharedPreferences("mochat", Context.MODE_PRIVATE).getBoolean("rel_done", false)
    /**
     * Writes asynchronously with apply. confirmed reads the same key, rel_done in mochat, and
     * defaults to false.
     */
    fun setConfirmed(c: Context, v: Boolean) =
        c.getSharedPreferences("mochat", Context.MODE_PRIVATE).edit().putBoolean("rel_done", v).apply()

    /**
     * Returns false only when the exemption is granted and the user has confirmed; a missing one
     * of either gives true.
     */
    fun needsAttention(c: Context): Boolean = !batteryOk(c) || !confirmed(c)

    /**
     * Below Android 12 (S), exact alarms need no permission, so this returns true there.
     */
    fun exactOk(c: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            c.getSystemService(AlarmManager::class.java).canScheduleExactAlarms()

    /** Schedule the heartbeat, preferring exact (survives Doze) with a safe fallback. */
    fun scheduleHeartbeat(c: Context, delayMs: Long = BEAT_MS) {
        try {
            val am = c.getSystemService(AlarmManager::class.java)
            // The fixed request code 77 and the same intent give the same PendingIntent on every
            // call. Each scheduling therefore replaces the previous alarm instead of adding
            // another.
            val pi = PendingIntent.getBroadcast(c, 77,
                Intent(c, HeartbeatReceiver::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            val at = System.currentTimeMillis() + delayMs
            try {
                if (exactOk(c)) am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi)
                else am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi)
            } catch (e: SecurityException) {
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi)
            }
        } catch (e: Exception) {}
    }

    // Vendor "autostart" / background-run screens. Tried in order; first that
    // opens wins. Unknown brands fall back to the standard app-details page.
    private fun comp(pkg: String, cls: String) =
        Intent().setComponent(ComponentName(pkg, cls))

    /** Open the brand's background/autostart screen. Returns true if one opened. */
    fun openAutostart(c: Context): Boolean {
        // Matching is by lowercase substring of the manufacturer, so one device can match several
        // branches and collect intents from each in list order.
        val m = Build.MANUFACTURER.lowercase()
        val tries = mutableListOf<Intent>()
        if (m.contains("xiaomi") || m.contains("redmi") || m.contains("poco"))
            tries += comp("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity")
        if (m.contains("huawei") || m.contains("honor")) {
            tries += comp("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity")
            tries += comp("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity")
        }
        if (m.contains("oppo") || m.contains("realme")) {
            tries += comp("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity")
            tries += comp("com.oppo.safe", "com.oppo.safe.permission.startup.StartupAppListActivity")
        }
        if (m.contains("vivo") || m.contains("iqoo"))
            tries += comp("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity")
        if (m.contains("samsung"))
            tries += comp("com.samsung.android.lool", "com.samsung.android.sm.ui.battery.BatteryActivity")
        if (m.contains("tecno") || m.contains("infinix") || m.contains("itel") || m.contains("transsion")) {
            tries += comp("com.transsion.phonemaster", "com.cyin.himgr.autostart.AutoStartActivity")
            tries += comp("com.itel.autobootmanager", "com.itel.autobootmanager.activity.AutoBootMainActivity")
            tries += comp("com.transsion.phonemanager", "com.itel.autobootmanager.activity.AutoBootMainActivity")
            // Last resort: the phone manager's own launch screen.
            c.packageManager.getLaunchIntentForPackage("com.transsion.phonemaster")
                ?.let { tries += it }
        }
        // Each intent gets NEW_TASK because c may not be an activity. A candidate that is missing
        // or cannot be started throws, and the loop moves on to the next.
        for (i in tries) {
            try {
                c.startActivity(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); return true
            } catch (e: Exception) {}
        }
        // Returns false even when the app details page opens, which tells callers that no
        // brand-specific screen was found.
        openAppInfo(c); return false
    }

    fun openAppInfo(c: Context) {
        try {
            // The package: URI points the standard details screen at this app.
            c.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + c.packageName)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: Exception) {}
    }
}
