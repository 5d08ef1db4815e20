/*
 * Keeps a rolling connection-event log in SharedPreferences as one newline-joined string. Call
 * init first: before it, add drops messages, dump reports "(empty)" and clear does nothing. add
 * appends a timestamped line and keeps only the newest MAX lines, while dump reverses their order.
 */
package online.welromex.chat

import android.content.Context
import android.content.SharedPreferences
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Tiny persisted connection-state event log, keeping the last MAX lines;
 *  dump() returns them newest first. */
object ConnLog {
    private const val MAX = 80
    private var sp: SharedPreferences? = null
    private val fmt = SimpleDateFormat("dd/MM HH:mm:ss", Locale.getDefault())

    fun init(c: Context) {
        if (sp == null) sp = c.applicationContext.getSharedPreferences("mochat_connlog", Context.MODE_PRIVATE)
    }

    @Synchronized
    fun add(msg: String) {
        val p = sp ?: return
        val line = "${fmt.format(Date())}  $msg"
        // Filtering out empties means that after clear the first add starts from an empty list
        // rather than one blank entry.
        val cur = p.getString("log", "")!!.split("\n").filter { it.isNotEmpty() }
        p.edit().putString("log", (cur + line).takeLast(MAX).joinToString("\n")).apply()
    }

    fun dump(): String {
        val s = sp?.getString("log", "") ?: ""
        return if (s.isEmpty()) "(empty)" else s.split("\n").reversed().joinToString("\n")
    }

    fun clear() { sp?.edit()?.putString("log", "")?.apply() }
}
