/*
 * Builds the call screen in code and keeps it in step with CallManager, which holds all call
 * state; this screen only shows that state and forwards button presses. onCreate registers
 * CallManager.listener and the two VideoEngine frame callbacks, and onDestroy clears them, so only
 * a live screen is called back. The view is redrawn on every CallManager change and also once a
 * second by a self-reposting tick, which keeps the elapsed-time display moving. Answering first
 * asks for any missing microphone or camera permission and finishes in onRequestPermissionsResult.
 */
package online.welromex.chat

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

/** The call screen: who, the call's state and time, Answer, Decline / End, video and camera switch. */
class CallActivity : Activity() {
    private lateinit var stateTv: TextView
    private lateinit var nameTv: TextView
    private lateinit var answerBtn: Button
    private lateinit var endBtn: Button
    private lateinit var videoBtn: Button
    private lateinit var switchBtn: Button
    private lateinit var remoteIv: ImageView
    private lateinit var localIv: ImageView
    /**
     * Set when the permission request was made on the way to answering, so the result callback for
     * request 1 can finish the answer and then clear the flag.
     */
    private var answerWhenAllowed = false
    private val h = Handler(Looper.getMainLooper())
    /**
     * Redraws every second and reposts itself until onDestroy removes it; between CallManager
     * changes, this is the only thing that advances the call timer.
     */
    private val tick = object : Runnable { override fun run() { refresh(); h.postDelayed(this, 1000) } }

    private fun btn(text: String, color: String, onClick: () -> Unit) = Button(this).apply {
        this.text = text; setTextColor(Color.WHITE)
        background = GradientDrawable().apply { cornerRadius = dp(24).toFloat(); setColor(Color.parseColor(color)) }
        setOnClickListener { onClick() }
    }

    override fun onCreate(b: Bundle?) {
        super.onCreate(b); actionBar?.hide()
        // With no call in progress there is nothing to show, so the screen closes before building
        // its views or registering any callbacks.
        if (CallManager.state == "idle") { finish(); return }
        val root = FrameLayout(this).apply { setBackgroundColor(Color.parseColor("#102027")) }
        remoteIv = ImageView(this).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
        root.addView(remoteIv, FrameLayout.LayoutParams(-1, -1))
        localIv = ImageView(this).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
        // A 110×150 dp preview of our own camera sits in the top-right corner, over the
        // full-screen image of the peer's video.
        root.addView(localIv, FrameLayout.LayoutParams(dp(110), dp(150), Gravity.TOP or Gravity.END).apply {
            topMargin = dp(36); rightMargin = dp(12)
        })
        val top = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(24), dp(48), dp(24), 0) }
        nameTv = TextView(this).apply { textSize = 26f; setTextColor(Color.WHITE); setTypeface(null, Typeface.BOLD) }
        stateTv = TextView(this).apply { textSize = 16f; setTextColor(Color.LTGRAY) }
        top.addView(nameTv); top.addView(stateTv)
        root.addView(top, FrameLayout.LayoutParams(-1, -2, Gravity.TOP))

        val bar = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(24), 0, dp(24), dp(32)) }
        val row = LinearLayout(this)
        videoBtn = btn("Video on", "#455A64") { toggleVideo() }
        switchBtn = btn("Switch camera", "#455A64") { CallManager.switchCamera() }
        row.addView(videoBtn, LinearLayout.LayoutParams(0, dp(48), 1f).apply { rightMargin = dp(8) })
        row.addView(switchBtn, LinearLayout.LayoutParams(0, dp(48), 1f))
        bar.addView(row)
        answerBtn = btn("Answer", "#2E7D32") { answer() }
        endBtn = btn("End", "#C62828") { CallManager.end() }
        bar.addView(answerBtn, LinearLayout.LayoutParams(-1, dp(52)).apply { topMargin = dp(12) })
        bar.addView(endBtn, LinearLayout.LayoutParams(-1, dp(52)).apply { topMargin = dp(12) })
        root.addView(bar, FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM))
        setContentView(root)

        CallManager.listener = { refresh() }
        VideoEngine.onLocal = { localIv.setImageBitmap(it) }
        VideoEngine.onRemote = { remoteIv.setImageBitmap(it) }
        // Launched with "answer" (for example from the notification), the call is answered at
        // once, after any permission prompt; otherwise permissions are only requested, and request
        // 1's result starts the microphone.
        if (intent.getBooleanExtra("answer", false)) answer() else askPermissions(false)
        h.post(tick)
    }

    /**
     * Covers launches that reach a screen that is already open: only an "answer" request acts
     * here.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        if (intent.getBooleanExtra("answer", false)) answer()
    }

    /**
     * Microphone is always needed and the camera only for calls placed as video; returns just
     * those not yet granted, e.g. [CAMERA] for a video call whose microphone is already allowed.
     */
    private fun missing(): List<String> =
        listOfNotNull(Manifest.permission.RECORD_AUDIO, if (CallManager.videoCall) Manifest.permission.CAMERA else null)
            .filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }

    /**
     * True means a request is now pending and the caller must wait for onRequestPermissionsResult;
     * false means everything is already granted.
     */
    private fun askPermissions(thenAnswer: Boolean): Boolean {
        val m = missing()
        if (m.isEmpty()) return false
        answerWhenAllowed = thenAnswer
        requestPermissions(m.toTypedArray(), 1)
        return true
    }

    /**
     * Answers straight away only when nothing is missing; otherwise the answer waits for the
     * permission result.
     */
    private fun answer() { if (!askPermissions(true)) CallManager.answer() }

    private fun toggleVideo() {
        // Without camera permission, video is not toggled here; request 2's result turns it on if
        // the permission is granted.
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
            requestPermissions(arrayOf(Manifest.permission.CAMERA), 2)
        else CallManager.setVideo(!CallManager.video)
    }

    override fun onRequestPermissionsResult(req: Int, perms: Array<out String>, res: IntArray) {
        // The call is answered even if the user refused; CallManager.startMic checks RECORD_AUDIO
        // itself, so a denied microphone just sends no sound.
        if (req == 1 && answerWhenAllowed) { answerWhenAllowed = false; CallManager.answer() }
        // Covers calls that went active before the microphone was allowed; startMic ignores the
        // call if the call isn't active or a mic thread already runs.
        if (req == 1) CallManager.startMic()
        if (req == 2 && res.firstOrNull() == PackageManager.PERMISSION_GRANTED) CallManager.setVideo(true)
    }

    private fun refresh() {
        val s = CallManager.state
        // Closes the screen when the call has ended, whichever side ended it.
        if (s == "idle") { finish(); return }
        nameTv.text = CallManager.peerName
        val kind = if (CallManager.videoCall) "video call" else "call"
        stateTv.text = when (s) {
            "calling" -> "Calling…"
            "ringing" -> "Ringing…"
            "incoming" -> "Incoming $kind"
            else -> ((SystemClock.elapsedRealtime() - CallManager.startedAt) / 1000).let { "%d:%02d".format(it / 60, it % 60) }
        }
        // Answer appears only for an incoming call, and End then reads Decline; CallManager.end
        // reports that case to the peer as "declined".
        answerBtn.visibility = if (s == "incoming") View.VISIBLE else View.GONE
        endBtn.text = if (s == "incoming") "Decline" else "End"
        // Video controls only make sense once the call is active; camera switching additionally
        // needs our camera on.
        videoBtn.visibility = if (s == "active") View.VISIBLE else View.GONE
        videoBtn.text = if (CallManager.video) "Video off" else "Video on"
        switchBtn.visibility = if (s == "active" && CallManager.video) View.VISIBLE else View.GONE
        remoteIv.visibility = if (CallManager.peerVideo) View.VISIBLE else View.INVISIBLE
        localIv.visibility = if (CallManager.video) View.VISIBLE else View.GONE
    }

    /**
     * Stops the tick and detaches the callbacks so CallManager and VideoEngine no longer reach
     * this screen's views.
     */
    override fun onDestroy() {
        h.removeCallbacks(tick)
        CallManager.listener = null
        VideoEngine.onLocal = null; VideoEngine.onRemote = null
        super.onDestroy()
    }
}
