package online.welromex.chat

import android.app.Activity
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowNetwork
import java.io.File
import relay.RelayStub

/**
 * Android's part of a run, done under Robolectric: the relay stand-in on 127.0.0.1 with the
 * app's relay addresses pointed at it, creating the service that the app asks for, reporting
 * the Wi-Fi network, running the main looper, and reading what a screen shows.
 */
object Host {
    lateinit var relay: RelayStub

    fun boot(updates: File? = null): String {
        relay = if (updates == null) RelayStub() else RelayStub(updates)
        val url = relay.start()
        // As in a new process: no network reported yet, no chat open, nothing fetched.
        ChatClient.wifiReady = false; ChatClient.openPeer = null
        ChatClient.statusUsers = emptyList(); ChatClient.failedDl.clear(); ChatClient.listeners.clear()
        Config.PRIMARY = url; Config.FALLBACK = url; Config.SERVER = url
        // The device's microphone gives 20 ms of sound a read, paced like a real one.
        ShadowAudioRecord.setSourceProvider { object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(data: ByteArray, offset: Int, size: Int, blocking: Boolean): Int {
                Thread.sleep(20); data.fill(7, offset, offset + size); return size
            }
        } }
        return url
    }

    fun startService(): ServiceController<ChatService> =
        Robolectric.buildService(ChatService::class.java).create().startCommand(0, 1)

    /** Report the Wi-Fi network up or down to every registered callback. */
    fun wifi(up: Boolean) {
        val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        val net = ShadowNetwork.newInstance(1)
        for (cb in shadowOf(cm).networkCallbacks) if (up) cb.onAvailable(net) else cb.onLost(net)
    }

    /** Run the main looper until [cond] holds. */
    fun waitFor(what: String, ms: Long = 10_000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what; connection log:\n" + ConnLog.dump())
            Thread.sleep(20)
        }
    }

    /** The texts a screen shows, one line each (an empty field shows its hint in brackets). */
    fun screen(a: Activity): String {
        val out = StringBuilder()
        fun walk(v: View) {
            if (v.visibility != View.VISIBLE) return
            if (v is EditText) out.append(if (v.text.isEmpty()) "[${v.hint}]" else "[${v.text}]").append('\n')
            else if (v is TextView && v.text.isNotEmpty()) out.append(v.text).append('\n')
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(a.window.decorView)
        return out.toString()
    }

    fun shutdown() {
        ChatClient.stop()
        shadowOf(Looper.getMainLooper()).idle()
        relay.shutdown()
    }
}
