/*
 * Drives ChatActivity under Robolectric against the relay, with a Peer playing the other side, and
 * checks what the chat screen and Store show. Each test signs in, opens a chat through an intent
 * that carries a "peer" extra and optionally a "prefill" extra, and then acts through on-screen
 * labels with fill, click and long presses. Relay traffic is injected with Peer.send and read back
 * with Peer.next, which takes frames of a given type in arrival order. Asynchronous results are
 * awaited with Host.waitFor, and message states are matched as screen text such as " · sent".
 */
package online.welromex.chat

import android.app.Activity
import android.app.AlertDialog
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.view.View
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class ChatTest : AppTestBase() {
    /**
     * Builds the activity from the intent and runs it through setup, so the returned screen is
     * already created and resumed.
     */
    private fun open(intent: Intent) = Robolectric.buildActivity(ChatActivity::class.java, intent).setup().get()
    private fun openChat(peer: String, prefill: String? = null) =
        open(Intent(app, ChatActivity::class.java).putExtra("peer", peer).putExtra("prefill", prefill))
    private fun send(chat: Activity, text: String) { fill(chat, "Message" to text); click(chat, "Send") }
    private fun shows(chat: Activity, text: String) = Host.screen(chat).contains(text)
    /**
     * Long-clicks the parent of the first view whose text matches exactly, which is the message
     * row. The always-true waitFor gives the menu a turn to appear before callers read dialog().
     */
    private fun longPress(chat: Activity, text: String) {
        (views(chat).first { text(it) == text }.parent as View).performLongClick(); Host.waitFor("menu") { true }
    }
    /**
     * Message ids are chosen by the test so that later steps can ack or delete the message by id.
     */
    private fun Peer.say(id: String, text: String) = send("t" to "msg", "id" to id, "to" to ME, "text" to text)

    @Test fun aPrefilledTextIsSentAndItsRowGoesFromSentToDelivered() {
        signIn(); val bob = Peer()
        val chat = openChat(BOB, "Hello Bob")
        // Host.screen shows the message field in brackets. "[Hello Bob]" is the prefill, and
        // "[Message]" after sending means the field was cleared back to its hint.
        assertTrue(shows(chat, "[Hello Bob]"))
        // Sending waits until the header shows the name the relay returned for BOB.
        Host.waitFor("the relay's name in the header") { Host.screen(chat).startsWith("Bob\n") }
        click(chat, "Send")
        val msg = bob.next("msg")
        assertEquals("Hello Bob", msg.getString("text"))
        assertTrue(shows(chat, "[Message]"))
        Host.waitFor("sent") { shows(chat, " · sent") }
        // Only the peer's ack with the same id moves the row on from " · sent" to " · delivered".
        bob.send("t" to "ack", "id" to msg.getString("id"))
        Host.waitFor("delivered") { shows(chat, " · delivered") }
    }

    @Test fun aTextToAnUnknownNumberFailsAndOneWrittenOfflineGoesOutOnReconnect() {
        signIn(); val bob = Peer()
        // No Peer has signed in with this number, so the send ends as " · failed".
        val stranger = openChat("263779999999")
        send(stranger, "Anyone?")
        Host.waitFor("failed") { shows(stranger, " · failed") }
        Host.wifi(false); Host.waitFor("offline") { ChatClient.state == "nowifi" }
        val chat = openChat(BOB)
        send(chat, "Later")
        assertTrue(shows(chat, " · sending"))
        longPress(chat, "Later")
        // While the message is still " · sending", the long-press menu offers a single entry.
        assertEquals("an unsent message is only deleted for me", 1, dialog().listView.adapter.count)
        Host.wifi(true)
        assertEquals("Later", bob.next("msg").getString("text"))
        Host.waitFor("sent") { shows(chat, " · sent") }
    }

    @Test fun anIncomingMessageIsAckedCountedAndNotifiedAndTheNotificationOpensTheChat() {
        val main = signIn(); val bob = Peer()
        val notes = shadowOf(app.getSystemService(NotificationManager::class.java))
        bob.say("b1", "Hi Ann")
        // Bob receives "delivered" for b1, which shows that the client acknowledged the incoming
        // message.
        assertEquals("b1", bob.next("delivered").getString("id"))
        // The notification id is BOB.hashCode(), so each peer has one notification slot.
        Host.waitFor("notification") { notes.getNotification(BOB.hashCode()) != null }
        val note = notes.getNotification(BOB.hashCode())
        assertEquals("Bob", note.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("Hi Ann", note.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        Host.waitFor("chat list") { shows(main, "Hi Ann") }
        assertEquals(1, Store.peers().single().unread)

        // Sending the notification's PendingIntent starts the chat, which is then built from the
        // started intent.
        note.contentIntent.send()
        val chat = open(shadowOf(app).nextStartedActivity)
        assertTrue(shows(chat, "Hi Ann"))
        // Opening the chat cancels the notification. A second message that arrives while the chat
        // is open neither notifies nor raises the unread count.
        assertNull(notes.getNotification(BOB.hashCode()))
        bob.say("b2", "Still there?")
        Host.waitFor("second message") { shows(chat, "Still there?") }
        assertEquals(0, Store.peers().single().unread)
        assertNull(notes.getNotification(BOB.hashCode()))
    }

    @Test fun messagesAreDeletedForMeForEveryoneAndByThePeerAndTheChatIsDeleted() {
        val main = signIn(); val bob = Peer()
        val chat = openChat(BOB)
        send(chat, "mine")
        val mine = bob.next("msg").getString("id")
        bob.say("b1", "first"); bob.say("b2", "second")
        // Bob tries to delete both the test's own message and his b2. Only b2 becomes a tombstone.
        bob.send("t" to "del", "id" to mine, "to" to ME)
        bob.send("t" to "del", "id" to "b2", "to" to ME)
        Host.waitFor("tombstone") { shows(chat, "This message was deleted") }
        assertFalse(shows(chat, "second"))
        assertTrue("a peer may not delete my message", shows(chat, "mine"))

        longPress(chat, "first")
        // Bob's message offers one menu entry, so it can be deleted only for me.
        assertEquals(1, dialog().listView.adapter.count)
        pick("Delete for me")
        assertFalse(shows(chat, "first"))
        longPress(chat, "mine"); pick("Delete for everyone")
        assertEquals(mine, bob.next("del").getString("id"))
        assertFalse(shows(chat, "mine"))
        // The two tombstones are b2 and "mine", which was deleted for everyone. "first", deleted
        // only for me, is not among them.
        assertEquals(2, Store.messages(BOB).count { it.text.endsWith("This message was deleted") })

        click(chat, "⋮"); pick("Delete chat"); button(AlertDialog.BUTTON_POSITIVE)
        assertTrue(chat.isFinishing)
        Host.waitFor("chat list") { shows(main, "No chats yet") }
    }

    /**
     * Reads the relay's private "reports" list by reflection. The cast to List<JSONObject> is
     * unchecked, hence the suppression.
     */
    @Suppress("UNCHECKED_CAST")
    private fun reports() = Host.relay.javaClass.getDeclaredField("reports").apply { isAccessible = true }.get(Host.relay) as List<JSONObject>

    @Test fun aBlockedSendersMessagesAreDroppedAndAReportCarriesTheirLastMessages() {
        signIn(); val bob = Peer()
        for (i in 1..6) bob.say("b$i", "m$i")
        val chat = openChat(BOB)
        Host.waitFor("messages") { shows(chat, "m6") }
        send(chat, "mine")
        click(chat, "⋮"); pick("Block")
        Host.waitFor("header") { shows(chat, "Blocked") }
        click(chat, "⋮"); pick("Report")
        fill(dialog().window!!.decorView, "What is wrong?" to "Spam links"); button(AlertDialog.BUTTON_POSITIVE)
        Host.waitFor("report_ok") { ShadowToast.getTextOfLatestToast() == "Report sent. Thank you." }
        val report = reports().single()
        assertEquals(BOB, report.getString("phone"))
        assertEquals("Spam links", report.getString("reason"))
        // Six messages from Bob give samples m2 to m6: his last five, oldest first. The test's own
        // "mine" is not included.
        assertEquals("""["m2","m3","m4","m5","m6"]""", report.get("samples").toString())

        bob.say("b7", "m7")
        // Drains the queued "delivered" frames for b1 to b6 until b7's arrives. This shows that a
        // blocked sender's message is still acknowledged.
        while (bob.next("delivered").getString("id") != "b7") Unit
        click(chat, "⋮"); pick("Unblock")
        assertFalse(shows(chat, "Blocked"))
        bob.say("b8", "m8")
        Host.waitFor("message after unblock") { shows(chat, "m8") }
        // m7 arrived while Bob was blocked, so it stays hidden even after unblocking, while m8
        // shows.
        assertFalse(shows(chat, "m7"))
    }
}
