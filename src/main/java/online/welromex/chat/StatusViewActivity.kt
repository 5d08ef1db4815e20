/*
 * Shows one contact's status photos fullscreen, one at a time, finding the contact by the "phone"
 * extra in ChatClient.statusUsers. show() draws the item at idx and marks it seen. It then either
 * decodes the cached photo or downloads it on Media.exec, and after that arms a single 5-second
 * advance runnable on the main-thread handler. next() and prev() move idx and call show() again,
 * while touches, the delete dialog and the lifecycle callbacks stop or re-arm that same runnable.
 * So idx and the handler are the state every path shares.
 */
package online.welromex.chat

import android.app.Activity
import android.app.AlertDialog
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/** Fullscreen status player with touch areas: left third = previous,
 *  right side = next (last item closes), hold = pause, Delete button for own statuses. */
class StatusViewActivity : Activity() {

    /**
     * Null only until onCreate finds the contact; the activity finishes if no contact matches.
     */
    private var user: StatusUser? = null
    /**
     * Index into user.list of the item on screen; next() and prev() keep it within the list's
     * bounds.
     */
    private var idx = 0

    private lateinit var img: ImageView
    private lateinit var cap: TextView
    private lateinit var who: TextView
    private lateinit var bars: LinearLayout
    /**
     * Main-looper handler, so the advance runnable runs on the UI thread and can touch views.
     */
    private val h = Handler(Looper.getMainLooper())
    private val tf = SimpleDateFormat("HH:mm", Locale.getDefault())
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    /**
     * A single runnable instance, so removeCallbacks(advance) cancels whatever schedule() posted.
     */
    private val advance = Runnable { next() }
    /**
     * Kept so onResume can tell whether the delete dialog is still open.
     */
    private var ask: AlertDialog? = null

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        actionBar?.hide()
        val phone = intent.getStringExtra("phone") ?: ""
        user = ChatClient.statusUsers.firstOrNull { it.phone == phone }
        // A missing contact or an empty list closes the screen before any views are built, so
        // show() never indexes an empty list.
        val u = user ?: run { finish(); return }
        if (u.list.isEmpty()) { finish(); return }
        // Starts at the first unseen item, or at 0 when all are seen: with seen flags [true,
        // false, false], idx becomes 1.
        idx = u.list.indexOfFirst { !Store.statusSeen(it.id) }.let { if (it >= 0) it else 0 }

        val root = FrameLayout(this).apply { setBackgroundColor(Color.BLACK) }
        img = ImageView(this).apply { scaleType = ImageView.ScaleType.FIT_CENTER }
        root.addView(img, FrameLayout.LayoutParams(-1, -1))

        // top overlay: progress bars + who + time
        val top = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.parseColor("#66000000"))
            setPadding(dp(12), dp(28), dp(12), dp(10))
        }
        bars = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        who = TextView(this).apply { textSize = 15f; setTextColor(Color.WHITE); setTypeface(null, Typeface.BOLD); setPadding(0, dp(8), 0, 0) }
        top.addView(bars, LinearLayout.LayoutParams(-1, dp(3)))
        top.addView(who, LinearLayout.LayoutParams(-1, -2))
        root.addView(top, FrameLayout.LayoutParams(-1, -2, Gravity.TOP))

        cap = TextView(this).apply {
            textSize = 16f; setTextColor(Color.WHITE); gravity = Gravity.CENTER
            setBackgroundColor(Color.parseColor("#88000000")); setPadding(dp(16), dp(12), dp(16), dp(12))
        }
        root.addView(cap, FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM))

        // own status → delete button
        if (u.phone == Store.phone) {
            val del = Button(this).apply {
                text = "Delete"; textSize = 12f
                setOnClickListener {
                    // The timer stays stopped while the dialog is open; Cancel, Back or a tap outside
                    // restarts a full 5 seconds.
                    h.removeCallbacks(advance)
                    // Delete removes the item at idx, which is the one on screen, and then closes
                    // the viewer.
                    ask = AlertDialog.Builder(this@StatusViewActivity)
                        .setTitle("Delete this status update?")
                        .setPositiveButton("Delete") { _, _ -> ChatClient.deleteStatus(u.list[idx].id); finish() }
                        .setNegativeButton("Cancel") { _, _ -> schedule() }
                        .setOnCancelListener { schedule() }
                        .show()
                }
            }
            root.addView(del, FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM or Gravity.END).apply {
                bottomMargin = dp(70); rightMargin = dp(12)
            })
        }

        // touch: hold=pause, release left=prev, right=next
        root.setOnTouchListener { v, e ->
            when (e.action) {
                // Pressing down cancels the pending advance, which is the pause; nothing restarts
                // it until the finger lifts.
                MotionEvent.ACTION_DOWN -> h.removeCallbacks(advance)
                MotionEvent.ACTION_UP -> {
                    // Every release navigates, so a hold also ends by moving: on a 900 px wide
                    // view, a lift at x < 300 goes back and a lift anywhere else goes forward.
                    if (e.x < v.width / 3f) prev() else next()
                }
            }
            // Consuming ACTION_DOWN is what lets this listener receive the later ACTION_UP.
            true
        }
        setContentView(root)
        show()
    }

    private fun label(ts: Long): String {
        val cal = Calendar.getInstance()
        val other = Calendar.getInstance().apply { timeInMillis = ts }
        // Day of year alone repeats every year, so the year is compared too.
        val day = if (cal.get(Calendar.DAY_OF_YEAR) == other.get(Calendar.DAY_OF_YEAR)
            && cal.get(Calendar.YEAR) == other.get(Calendar.YEAR)) "Today" else "Yesterday"
        return "$day, ${tf.format(Date(ts))}"
    }

    private fun show() {
        val u = user ?: return
        val it = u.list[idx]
        Store.markStatusSeen(it.id)
        // Own statuses read "My status"; a contact with an empty name falls back to "+" and the
        // phone digits.
        val name = if (u.phone == Store.phone) "My status" else u.name.ifEmpty { "+${u.phone}" }
        who.text = "$name   ${label(it.ts)}"
        cap.text = it.caption
        cap.visibility = if (it.caption.isEmpty()) View.GONE else View.VISIBLE
        // progress bars
        bars.removeAllViews()
        // One equal-weight segment per item; segments up to idx are solid white and later ones
        // half transparent, so with 3 items and idx 1 the first two are white.
        for (i in u.list.indices) {
            val seg = View(this).apply {
                setBackgroundColor(if (i <= idx) Color.WHITE else Color.parseColor("#80FFFFFF"))
            }
            bars.addView(seg, LinearLayout.LayoutParams(0, -1, 1f).apply { rightMargin = dp(3) })
        }
        // image
        val f = File(Media.dir, "st_" + it.fid)
        // A zero-length file counts as not cached and is fetched again.
        if (f.exists() && f.length() > 0) {
            img.setImageBitmap(BitmapFactory.decodeFile(f.path))
            schedule()
        } else {
            img.setImageDrawable(null)
            // idx is captured so that a download finishing after the user has moved on, or after
            // the screen has closed, does not overwrite the current item.
            val ix = idx
            Media.exec.execute {
                val ok = Media.download(it.fid, f)
                runOnUiThread {
                    if (isFinishing || ix != idx) return@runOnUiThread
                    // The timer starts only once a photo is on screen, so after a failed download
                    // the viewer waits for a tap.
                    if (ok) { img.setImageBitmap(BitmapFactory.decodeFile(f.path)); schedule() }
                    else { cap.text = "Could not load this photo"; cap.visibility = View.VISIBLE }
                }
            }
        }
    }

    /**
     * Removing first keeps at most one advance pending, so repeated calls, such as onCreate
     * followed by onResume, restart the 5 seconds instead of stacking.
     */
    private fun schedule() { h.removeCallbacks(advance); h.postDelayed(advance, 5000) }
    private fun next() {
        val u = user ?: return
        // Past the last item the viewer closes instead of wrapping around.
        if (idx + 1 >= u.list.size) { finish(); return }
        idx++; show()
    }
    /**
     * At the first item this redraws the same item, which also restarts its timer.
     */
    private fun prev() { if (idx > 0) idx--; show() }
    /**
     * Stops advancing while the activity is not in the foreground.
     */
    override fun onPause() { super.onPause(); h.removeCallbacks(advance) }
    /** A shown photo plays on after a pause, unless the delete dialog still holds it. */
    override fun onResume() { super.onResume(); if (!isFinishing && img.drawable != null && ask?.isShowing != true) schedule() }
}
