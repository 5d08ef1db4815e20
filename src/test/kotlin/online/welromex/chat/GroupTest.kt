/*
 * Exercises group chats through MainActivity's "New group" dialog and ChatActivity's menu, with
 * Peers receiving the relay's "group" frames. A group's gid is taken from the frame a member
 * receives and is later used to send group messages and to check the Store.
 */
package online.welromex.chat

import android.app.AlertDialog
import android.view.View
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class GroupTest : AppTestBase() {
    private fun newGroup(main: MainActivity, name: String, phones: String) {
        click(main, "New group")
        fill(dialog().window!!.decorView, "Group name" to name, "Phone numbers, separated by commas" to phones)
        button(AlertDialog.BUTTON_POSITIVE)
    }

    private fun openGroup(main: MainActivity): ChatActivity {
        Host.waitFor("the group in the chat list") { Host.screen(main).contains("Friends") }
        (views(main).first { text(it) == "Friends" }.parent.parent as View).performClick()
        return Robolectric.buildActivity(ChatActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
    }

    private fun waitForToast(text: String) = Host.waitFor(text) { ShadowToast.getTextOfLatestToast() == text }

    @Test fun aNewGroupShowsMessagesWithTheSendersName() {
        val main = signIn(); val bob = Peer()
        newGroup(main, "Friends", "0772 000 002")
        val gid = bob.next("group").getString("gid")
        val chat = openGroup(main)
        bob.send("t" to "gmsg", "id" to "g1", "gid" to gid, "text" to "Hi all")
        // Group messages render the sender's name on a line above the text.
        Host.waitFor("the group message") { Host.screen(chat).contains("Bob\nHi all") }
    }

    @Test fun theOwnerAddsAndRemovesMembersAndGroupErrorsShowAsToasts() {
        val main = signIn(); val bob = Peer(); val cat = Peer("263773000003", "Cat", "2222")
        // A blank name is refused with a toast before anything is sent.
        newGroup(main, " ", "0772000002")
        waitForToast("Enter a group name")
        newGroup(main, "Friends", "0772000002, 0779 999 999")
        // "0779 999 999" is normalized to +263779999999, and the toast names it as unregistered.
        waitForToast("Not on MoChat: +263779999999")
        newGroup(main, "Friends", "0772000002")
        val gid = bob.next("group").getString("gid")
        val chat = openGroup(main)
        // The positive button of Group info opens the add-member dialog that the next line fills.
        click(chat, "⋮"); pick("Group info"); button(AlertDialog.BUTTON_POSITIVE)
        fill(dialog().window!!.decorView, "Phone number" to "0773 000 003"); button(AlertDialog.BUTTON_POSITIVE)
        cat.next("group")
        Host.waitFor("Cat in the group") { Host.screen(chat).contains("Ann, Bob, Cat") }
        click(chat, "⋮"); pick("Group info"); pick("Cat"); button(AlertDialog.BUTTON_POSITIVE)
        cat.next("group_removed")
        // The trailing newline makes sure the member line is exactly "Ann, Bob" and not the start
        // of "Ann, Bob, Cat".
        Host.waitFor("Cat out of the group") { Host.screen(chat).contains("Ann, Bob\n") }
        click(chat, "⋮"); pick("Leave group")
        // Leaving the group removes it from the Store.
        Host.waitFor("the group left") { Store.getGroup(gid) == null }
    }
}
