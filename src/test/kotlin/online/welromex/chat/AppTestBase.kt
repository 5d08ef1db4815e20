/*
 * Shared scaffolding for the screen tests: before each test it takes the Robolectric application
 * and boots Host, and after it shuts Host down. Helpers walk the decor view tree depth-first to
 * find views. They click the first visible view whose text starts with a label, fill EditTexts by
 * hint, and drive the latest AlertDialog. Each action then runs the main looper once, so posted
 * work has landed before the test goes on. Peer is an extra phone that talks to the relay over its
 * own OkHttp WebSocket, queuing JSON text and binary frames separately.
 */
package online.welromex.chat

import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import java.util.concurrent.LinkedBlockingQueue
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

const val ME = "263771000001"
const val BOB = "263772000002"

/** Each test: a new app and relay stand-in; the user acts on the screens, peers are raw relay clients. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTestBase {
    lateinit var app: Application
    lateinit var url: String

    @Before fun boot() { app = RuntimeEnvironment.getApplication(); url = Host.boot() }
    @After fun down() = Host.shutdown()

    /** Open the app, fill in the sign-in form, let the host start the service with Wi-Fi up. */
    fun signIn(phone: String = ME, name: String = "Ann", pin: String = "1234", online: Boolean = true): MainActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        fill(main, "Phone number" to phone, "Your name" to name, "PIN" to pin)
        click(main, "Sign in")
        // After the click has stored the login, the host creates the service and reports Wi-Fi
        // itself.
        Host.startService(); Host.wifi(true)
        // With online false this returns without waiting, so a test can inspect a sign-in that
        // does not connect.
        if (online) Host.waitFor("online") { ChatClient.state == "online" }
        return main
    }

    /** The next activity started for [cls] (the permission requests in between are the system's). */
    fun started(a: Activity, cls: Class<*>): Intent =
        generateSequence { shadowOf(a).nextStartedActivity }.first { it.component?.className == cls.name }

    /**
     * A pre-order list of the root and all its descendants, so first() prefers outer and earlier
     * views.
     */
    fun views(root: View): List<View> =
        listOf(root) + if (root is ViewGroup) (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else emptyList()
    fun views(a: Activity) = views(a.window.decorView)
    fun text(v: View) = (v as? TextView)?.text?.toString() ?: ""

    fun click(a: Activity, label: String) = click(a.window.decorView, label)
    fun click(root: View, label: String) {
        // startsWith also matches labels carrying extra text, and invisible views are skipped. The
        // first match wins, and no match throws NoSuchElementException.
        views(root).first { it.visibility == View.VISIBLE && text(it).startsWith(label) }.performClick()
        // With a condition that is always true, waitFor idles the main looper exactly once and
        // returns.
        Host.waitFor("click") { true }
    }
    fun fill(a: Activity, vararg fields: Pair<String, String>) = fill(a.window.decorView, *fields)
    fun fill(root: View, vararg fields: Pair<String, String>) {
        // A hint missing from the tree throws NoSuchElementException.
        for ((hint, value) in fields) (views(root).first { it is EditText && it.hint?.toString() == hint } as EditText).setText(value)
    }

    fun dialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog()
    fun pick(item: String) {
        val d = dialog(); val list = d.listView
        // Items are matched by their toString, so the adapter must hold values whose string form
        // is the shown label.
        val i = (0 until list.adapter.count).first { list.adapter.getItem(it).toString() == item }
        list.performItemClick(list.adapter.getView(i, null, list), i, i.toLong())
        Host.waitFor("pick") { true }
    }
    fun button(which: Int) { dialog().getButton(which).performClick(); Host.waitFor("button") { true } }

    /** A second phone on the relay, spoken to in the relay's own terms. */
    inner class Peer(val phone: String = BOB, name: String = "Bob", pin: String = "1111") {
        /**
         * Text messages are parsed as JSON here; binary frames go to frames untouched.
         */
        val inbox = LinkedBlockingQueue<JSONObject>()
        val frames = LinkedBlockingQueue<ByteArray>()
        val ws: WebSocket = OkHttpClient().newWebSocket(Request.Builder().url(url).build(), object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) { inbox.add(JSONObject(text)) }
            override fun onMessage(webSocket: WebSocket, bytes: ByteString) { frames.add(bytes.toByteArray()) }
        })
        /**
         * The constructor blocks until auth_ok, so a built Peer is already signed in.
         */
        init { send("t" to "auth", "phone" to phone, "name" to name, "pin" to pin); next("auth_ok") }
        fun send(vararg p: Pair<String, Any>) { ws.send(JSONObject(p.toMap()).toString()) }
        fun next(t: String): JSONObject {
            var got: JSONObject? = null
            Host.waitFor("$t for +$phone") {
                // Messages of other types polled on the way are dropped, so a later next() cannot
                // see them.
                generateSequence { inbox.poll() }.firstOrNull { it.optString("t") == t }?.also { got = it } != null
            }
            return got!!
        }
        /**
         * 1000 is the WebSocket normal-closure code.
         */
        fun close() = ws.close(1000, null)
    }
}
