/*
 * Call tests that drive the app's call screens while a Peer plays the other phone. Robolectric's
 * AudioTrack listener collects each buffer the app writes to the speaker into played. The
 * microphone permission is granted before each test, and a test may deny it. The tests cover an
 * outgoing call with a late microphone grant and its log entries, and incoming calls answered from
 * the notification, declined or missed. They also cover an offline callee, simultaneous calls,
 * remote video and losing the network mid-call.
 */
package online.welromex.chat

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO
import okio.ByteString.Companion.toByteString
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioTrack

class CallTest : AppTestBase() {
    /**
     * A blocking queue because the listener may be called off the test thread.
     */
    private val played = LinkedBlockingQueue<ByteArray>()
    private val speaker = ShadowAudioTrack.OnAudioDataWrittenListener { _, data, _ -> played.add(data) }

    @Before fun sound() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        ShadowAudioTrack.addAudioDataListener(speaker)
    }
    /**
     * The listener is registered statically, so it is removed to keep it from reaching later
     * tests.
     */
    @After fun silence() = ShadowAudioTrack.removeAudioDataListener(speaker)

    /**
     * The autocall extra lets a test have the chat place a call as soon as it opens.
     */
    private fun chatWithBob(autocall: Boolean = false) = Robolectric.buildActivity(ChatActivity::class.java,
        Intent(app, ChatActivity::class.java).putExtra("peer", BOB).putExtra("autocall", autocall)).setup().get()
    private fun callScreen(intent: Intent) = Robolectric.buildActivity(CallActivity::class.java, intent).setup().get()
    private fun callLog() = Store.calls().map { it.text }
    private fun ring(bob: Peer, id: String) {
        bob.send("t" to "call", "id" to id, "to" to ME, "video" to false)
        // Returns only once CallManager reports the call as incoming.
        Host.waitFor("incoming call") { CallManager.state == "incoming" }
    }

    @Test fun aCallFromTheChatIsAnsweredHeardOnceTheMicrophoneIsAllowedAndLogged() {
        // Denied first, so the call starts with no microphone.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        val main = signIn(); val bob = Peer(); val chat = chatWithBob()
        click(chat, "📞")
        // The call screen is built from the intent the chat started.
        val screen = callScreen(shadowOf(chat).nextStartedActivity)
        val id = bob.next("call").getString("id")
        Host.waitFor("ringing") { Host.screen(screen).contains("Ringing…") }
        bob.send("t" to "call_accept", "id" to id)
        Host.waitFor("answered") { CallManager.state == "active" }
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)  // the user allows it only now
        // Delivers the permission result as the screen would receive it after its own request with
        // code 1.
        screen.onRequestPermissionsResult(1, arrayOf(Manifest.permission.RECORD_AUDIO), intArrayOf(PackageManager.PERMISSION_GRANTED))
        // One frame is polled per looper pass, and frames that do not match are dropped.
        Host.waitFor("microphone frames at the peer") { bob.frames.poll()?.let { it[0] == 65.toByte() && it.size == 641 } == true }
        // The speaker is expected to receive this frame without its first byte.
        bob.ws.send(byteArrayOf(65, 1, 2, 3, 4).toByteString())
        Host.waitFor("the peer's sound played") { played.any { it.contentEquals(byteArrayOf(1, 2, 3, 4)) } }
        // Advances the main looper's clock by 5.5 s; a timer shown in whole seconds reads 0:05.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5500))  // the time shows to the second
        assertTrue(Host.screen(screen), Host.screen(screen).contains("0:05"))
        click(screen, "End")
        assertEquals("ended", bob.next("call_end").getString("reason"))
        assertTrue(screen.isFinishing)
        // The call's length is logged both in the chat and in the main screen's call list.
        Host.waitFor("the call in the chat") { Host.screen(chat).contains("📞 Outgoing call, 0:05") }
        Host.waitFor("the main screen's calls") { Host.screen(main).contains(": Outgoing call, 0:05") }
    }

    @Test fun anIncomingCallRingsAndIsAnsweredDeclinedOrMissed() {
        val main = signIn(); val bob = Peer()
        val notes = shadowOf(app.getSystemService(NotificationManager::class.java))
        ring(bob, "c1")
        // The incoming alert is read by its notification id, and its title is the caller's name.
        val alert = notes.getNotification(9100)
        assertEquals("Bob", alert.extras.getString(Notification.EXTRA_TITLE))
        // Building the screen from the saved intent of the alert's first action stands in for
        // tapping it; the accept the peer then receives shows that this answers the call.
        val screen = callScreen(shadowOf(alert.actions[0].actionIntent).savedIntent)
        bob.next("call_accept")
        // After answering, the ringing alert is cancelled and an in-call notification is posted.
        assertEquals(null, notes.getNotification(9100))
        assertEquals("MoChat call in progress", notes.getNotification(9101).extras.getString(Notification.EXTRA_TITLE))
        bob.send("t" to "call_end", "id" to "c1", "reason" to "ended")
        Host.waitFor("call over") { screen.isFinishing && notes.getNotification(9101) == null }
        ring(bob, "c2")
        // Sending the second action's intent declines the call.
        notes.getNotification(9100).actions[1].actionIntent.send()
        assertEquals("declined", bob.next("call_end").getString("reason"))
        ring(bob, "c3")
        // A call the caller ends before it is answered is logged as missed.
        bob.send("t" to "call_end", "id" to "c3", "reason" to "ended")
        Host.waitFor("missed") { CallManager.state == "idle" }
        // Compared as a set because the order of log entries is not asserted.
        assertEquals(setOf("Incoming call, 0:00", "Declined call", "Missed call"), callLog().toSet())
        Host.waitFor("the caller's name") { Host.screen(main).contains("Bob: Missed call") }
    }

    @Test fun offlinePeerGlareVideoAndLostConnection() {
        signIn(); val chat = chatWithBob(autocall = true)
        // No Peer is connected yet, so the call started by autocall fails as offline.
        Host.waitFor("offline peer") { CallManager.state == "idle" }
        assertEquals(listOf("Failed call (offline)"), callLog())

        val bob = Peer()
        // Both call at once: the relay takes the peer's call first (its ringing proves it),
        // and the app must not see that call before it places its own, so no looper runs here.
        bob.send("t" to "call", "id" to "c1", "to" to ME, "video" to false)
        // Reads the inbox with a 10 s blocking poll instead of next(), because next() would run
        // the looper.
        generateSequence { bob.inbox.poll(10, TimeUnit.SECONDS) }.first { it.getString("t") == "call_ringing" }
        click(chat, "📞")
        // The app's own call made during the peer's ringing call is refused as busy.
        assertEquals("busy", bob.next("call_end").getString("reason"))
        Host.waitFor("own call refused") { "Failed call (busy)" in callLog() }

        ring(bob, "c2")
        // Opened with a plain intent; the Answer button on the screen accepts the ringing call.
        val screen = callScreen(Intent(app, CallActivity::class.java))
        click(screen, "Answer")
        bob.next("call_accept")
        // A minimal 8×8 JPEG to send as the peer's picture.
        val jpeg = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", it) }
        bob.send("t" to "call_video", "id" to "c2", "on" to true)
        // The binary frame carries two header bytes ahead of the JPEG.
        bob.ws.send((byteArrayOf(86, 0) + jpeg.toByteArray()).toByteString())
        // The remote picture is the first child of the screen's top layout.
        val remote = (screen.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(0) as ImageView
        Host.waitFor("the peer's picture") { remote.visibility == View.VISIBLE && remote.drawable != null }
        bob.send("t" to "call_video", "id" to "c2", "on" to false)
        Host.waitFor("the peer's camera off") { remote.visibility != View.VISIBLE }
        // Losing the network mid-call makes the app end the call with reason "lost".
        Host.wifi(false)
        assertEquals("lost", bob.next("call_end").getString("reason"))
        Host.waitFor("call over") { screen.isFinishing }
    }
}
