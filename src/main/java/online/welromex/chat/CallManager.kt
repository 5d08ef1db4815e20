/*
 * Runs at most one voice or video call, through a state string that goes idle → calling → ringing
 * → active for calls we place and idle → incoming → active for calls we receive, and back to idle
 * through finish. Outgoing signals go out as JSON through ChatClient; the on* methods take the
 * relay's events and ignore any whose id isn't the current call. begin starts playback, the
 * microphone thread and, for video calls, the camera. finish tears all of these down, clears the
 * call notifications and writes the call-log message. init must run before any other method,
 * because ctx is set there.
 */
package online.welromex.chat

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.os.SystemClock
import java.util.UUID
import kotlin.math.max
import org.json.JSONObject

/**
 * One call at a time, signalled through the relay (call, call_ringing, call_accept,
 * call_end, call_video). Sound and video travel as binary frames on the same socket:
 * audio [65][16-bit PCM, 16 kHz mono], video [86][rotation][jpeg] (see [VideoEngine]).
 * Every call that ends is written to its chat as a "call-" message (see [Store.calls]).
 */
object CallManager {
    /**
     * At 16 kHz, 16-bit mono, 20 ms is 320 samples or 640 bytes, which sets the 641-byte frame
     * (marker + 640); the 6400-byte minimum buffer holds 200 ms.
     */
    private const val RATE = 16000
    /**
     * Notification id of the ongoing-call notice, posted in begin and cancelled in finish.
     */
    private const val ID_ONGOING = 9101
    private lateinit var ctx: Context
    fun init(c: Context) { ctx = c.applicationContext }

    /** idle, calling, ringing (the peer's phone rings), incoming or active */
    @Volatile var state = "idle"
        /**
         * Volatile because the microphone thread polls it to know when to stop.
         */
        private set
    var id = ""; private set
    var peer = ""; private set
    var peerName = ""; private set
    /**
     * True when we placed the call; chooses the wording of the log entry and its sender and
     * status.
     */
    var out = false; private set
    /** the call was placed as a video call */
    var videoCall = false; private set
    /** our camera is on / the peer's camera is on */
    var video = false; private set
    var peerVideo = false; private set
    /** elapsedRealtime when the call was answered, 0 before */
    var startedAt = 0L; private set
    /**
     * Single callback, set by CallActivity, that changed() fires after each state change.
     */
    var listener: (() -> Unit)? = null

    /**
     * Set up in startAudio and released in finish; onMedia writes the peer's sound into it, and
     * incoming audio is dropped while it is null.
     */
    @Volatile private var track: AudioTrack? = null
    /**
     * The recording thread; non-null stops startMic from starting a second one.
     */
    private var mic: Thread? = null

    private fun changed() = listener?.invoke()
    private fun signal(t: String) = ChatClient.sendJson(JSONObject().put("t", t).put("id", id))

    /**
     * Ignored unless idle; the new id tags every later signal for this call. If the offer can't be
     * sent, the call ends at once and is logged as "Failed call (not connected)".
     */
    fun call(to: String, withVideo: Boolean) {
        if (state != "idle") return
        id = UUID.randomUUID().toString(); peer = to; peerName = Store.displayName(to)
        out = true; videoCall = withVideo; peerVideo = false; startedAt = 0; state = "calling"
        val sent = ChatClient.sendJson(JSONObject().put("t", "call").put("id", id).put("to", to).put("video", withVideo))
        if (sent) changed() else finish("not connected")
    }

    /**
     * Only a call still in "calling" with the same id moves to "ringing".
     */
    fun onRinging(id: String) {
        if (id == this.id && state == "calling") { state = "ringing"; changed() }
    }

    fun onIncoming(from: String, name: String, id: String, video: Boolean) {
        // While already in a call, the new offer is refused with reason "busy" under its own id,
        // and the current call is left untouched.
        if (state != "idle") {
            ChatClient.sendJson(JSONObject().put("t", "call_end").put("id", id).put("reason", "busy")); return
        }
        this.id = id; peer = from; peerName = name.ifEmpty { Store.displayName(from) }
        out = false; videoCall = video; peerVideo = false; startedAt = 0; state = "incoming"
        Notifier.incomingCall(ctx, peerName)
        changed()
    }

    /**
     * Only from "incoming"; the acceptance goes out before the local audio starts.
     */
    fun answer() {
        if (state != "incoming") return
        signal("call_accept"); begin()
    }

    /**
     * The peer may accept before or after its ringing notice arrives, so both states lead to
     * begin.
     */
    fun onAccepted(id: String) {
        if (id == this.id && (state == "calling" || state == "ringing")) begin()
    }

    /** Hang up; an incoming call that wasn't answered is declined. */
    fun end() {
        if (state == "idle") return
        // The reason is chosen before finish resets the state: hanging up an unanswered incoming
        // call logs "Declined call", and any other hang-up logs "ended".
        val reason = if (state == "incoming") "declined" else "ended"
        ChatClient.sendJson(JSONObject().put("t", "call_end").put("id", id).put("reason", reason))
        finish(reason)
    }

    /**
     * The peer's reason feeds the log text; for example, a "busy" reply on an unanswered call logs
     * "Failed call (busy)".
     */
    fun onEnded(id: String, reason: String) { if (id == this.id && state != "idle") finish(reason) }

    /**
     * Records the peer's camera state for the screen; no state check, only an id match.
     */
    fun onPeerVideo(id: String, on: Boolean) { if (id == this.id) { peerVideo = on; changed() } }

    /**
     * An unanswered call is logged as "Failed … (lost)"; an answered one still gets its duration.
     */
    fun onConnectionLost() { if (state != "idle") finish("lost") }

    /**
     * The first byte tells the kind: 86 hands the whole frame to VideoEngine, and 65 plays the PCM
     * after the marker byte. Frames outside an active call are dropped.
     */
    fun onMedia(b: ByteArray) {
        if (b.isEmpty() || state != "active") return
        if (b[0] == 86.toByte()) VideoEngine.onFrame(b)
        else if (b[0] == 65.toByte()) track?.write(b, 1, b.size - 1)
    }

    /** Turn our camera on or off; false if it couldn't start. */
    fun setVideo(on: Boolean): Boolean {
        // Nothing happens before the call is answered. A camera that fails to start leaves video
        // off and sends no signal to the peer.
        if (state != "active") return false
        if (on && !VideoEngine.start(ctx, VideoEngine.front)) return false
        if (!on) VideoEngine.stop()
        video = on
        // Tells the peer so its screen can show or hide our picture (see onPeerVideo).
        ChatClient.sendJson(JSONObject().put("t", "call_video").put("id", id).put("on", on))
        changed(); return true
    }

    /**
     * Restarts capture on the other camera, only while our video is on.
     */
    fun switchCamera() { if (video) VideoEngine.start(ctx, !VideoEngine.front) }

    private fun begin() {
        // startedAt is set here, so the logged duration and the screen timer count from the
        // answer, not from dialling.
        state = "active"; startedAt = SystemClock.elapsedRealtime()
        Notifier.cancelCall(ctx)
        // Replaces the ringing notification with the ongoing-call one; a failure to post it is
        // ignored and the call goes on.
        try { ctx.getSystemService(NotificationManager::class.java).notify(ID_ONGOING, Notifier.ongoingCall(ctx)) } catch (_: Exception) {}
        startAudio()
        if (videoCall) setVideo(true)
        changed()
    }

    private fun startAudio() {
        val outMin = AudioTrack.getMinBufferSize(RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)
        // If the player can't be built, track stays null and incoming sound is dropped, but the
        // microphone still starts.
        track = try {
            AudioTrack.Builder()
                .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
                .setAudioFormat(AudioFormat.Builder().setSampleRate(RATE).setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
                .setBufferSizeInBytes(max(outMin, 6400)).build().apply { play() }
        } catch (_: Exception) { null }
        startMic()
    }

    /** Starts sending our sound once the call is active and RECORD_AUDIO is granted; also when it is granted later. */
    fun startMic() {
        // Requires an active call and no running thread; CallActivity calls this again once
        // RECORD_AUDIO is granted.
        if (state != "active" || mic != null) return
        if (ctx.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) return
        mic = Thread {
            val inMin = AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
            val rec = try {
                AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, max(inMin, 6400))
            } catch (_: Exception) { return@Thread }
            // 20 ms of sound a frame, behind its marker byte.
            val buf = ByteArray(641); buf[0] = 65
            try {
                rec.startRecording()
                // Stops when finish sets the state to idle or interrupts the thread, and on a
                // negative read, which signals an error.
                while (state == "active" && !Thread.currentThread().isInterrupted) {
                    val n = rec.read(buf, 1, 640)
                    // A fresh copy of the marker plus exactly n bytes is sent, because buf is
                    // reused for the next read.
                    if (n > 0) ChatClient.sendAudio(buf.copyOf(n + 1)) else if (n < 0) break
                }
            } catch (_: Exception) {
            } finally { try { rec.stop() } catch (_: Exception) {}; rec.release() }
        }.apply { start() }
    }

    private fun finish(reason: String) {
        // Measured before anything is reset; -1 means the call was never answered. Example:
        // answered 95 s ago gives 95, logged as "1:35".
        val secs = if (startedAt > 0) ((SystemClock.elapsedRealtime() - startedAt) / 1000).toInt() else -1
        state = "idle"
        // Interrupting and the idle state together end the mic loop, which stops and releases the
        // recorder itself.
        mic?.interrupt(); mic = null
        track?.let { try { it.stop() } catch (_: Exception) {}; it.release() }; track = null
        VideoEngine.stop(); video = false; peerVideo = false
        Notifier.cancelCall(ctx)
        try { ctx.getSystemService(NotificationManager::class.java).cancel(ID_ONGOING) } catch (_: Exception) {}
        // Calls with no recorded peer leave no log entry; peer is cleared at the end of finish.
        if (peer.isNotEmpty()) {
            val kind = if (videoCall) "video call" else "call"
            // An answered call shows its duration; otherwise the reason decides: "ended" on a call
            // we placed reads "Outgoing call, no answer", and on a received call reads "Missed
            // call".
            val text = when {
                secs >= 0 -> "${if (out) "Outgoing" else "Incoming"} $kind, ${secs / 60}:${"%02d".format(secs % 60)}"
                reason == "declined" -> if (out) "Declined by the other side" else "Declined $kind"
                reason == "ended" -> if (out) "Outgoing $kind, no answer" else "Missed $kind"
                else -> "Failed $kind ($reason)"
            }
            // The message id is "call-" plus the call id; our calls are stored as outgoing with
            // status "sent", received ones with the peer's name and status "in".
            Store.addMsg(peer, if (out) null else peerName, "call-$id", out, "📞 $text", System.currentTimeMillis(), if (out) "sent" else "in")
            ChatClient.notifyChanged()
        }
        // Cleared only after the log entry is written, since the entry uses them.
        peer = ""; id = ""; startedAt = 0
        changed()
    }
}
