/*
 * Tests MainActivity's chat list and "New chat" dialog, and ReliableActivity, the guide behind the
 * ⚠ prompt, including its autostart button, which depends on the device manufacturer.
 */
package online.welromex.chat

import android.app.AlertDialog
import android.os.PowerManager
import android.provider.Settings
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowToast

class MainScreenTest : AppTestBase() {
    @Test fun thePromptOpensTheGuideAndGoesAwayOnceDoneAndExempt() {
        val main = signIn()
        click(main, "⚠")
        val guide = Robolectric.buildActivity(ReliableActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        val log = Host.screen(guide)
        // The log lists the later ONLINE entry above the earlier "connecting to" entry.
        assertTrue(log.indexOf("ONLINE") in 0 until log.indexOf("connecting to"))
        click(guide, "I did all the steps")
        assertTrue(Host.screen(guide).contains("✅ Marked as done"))
        ChatClient.notifyChanged(); Host.waitFor("main screen") { true }
        // Marking the steps done is not enough. The prompt goes only once the app is also exempt
        // from battery optimization.
        assertTrue(Host.screen(main).contains("⚠"))
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        ChatClient.notifyChanged()
        Host.waitFor("the prompt gone") { !Host.screen(main).contains("⚠") }
        click(guide, "Clear log")
        assertTrue(Host.screen(guide).contains("(empty)"))
    }

    @Test fun autostartOpensTheBrandsScreenElseTheAppInfo() {
        val guide = Robolectric.buildActivity(ReliableActivity::class.java).setup().get()
        ShadowBuild.setManufacturer("Xiaomi")
        click(guide, "Open autostart settings")
        // For Xiaomi the button opens a component in com.miui.securitycenter. For an unlisted
        // manufacturer it falls back to the app's details page and shows a toast.
        assertEquals("com.miui.securitycenter", shadowOf(guide).nextStartedActivity.component!!.packageName)
        ShadowBuild.setManufacturer("Acme")
        click(guide, "Open autostart settings")
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(guide).nextStartedActivity.action)
        assertEquals("Opened MoChat info. Look for Battery / Autostart.", ShadowToast.getTextOfLatestToast())
    }

    @Test fun aPeersMessageShowsInTheChatListAndTheRowOpensTheChat() {
        val main = signIn()
        Peer().send("t" to "msg", "id" to "m1", "to" to ME, "text" to "Hello Ann")
        // The row reads name, the unread badge " 1 ", then the last message.
        Host.waitFor("the chat row") { Host.screen(main).contains("Bob\n 1 \nHello Ann") }
        (views(main).first { text(it) == "Bob" }.parent.parent as View).performClick()
        assertEquals(BOB, shadowOf(main).nextStartedActivity.getStringExtra("peer"))
    }

    @Test fun newChatOpensTheChatWithTheNormalizedNumberAndRefusesAShortOne() {
        val main = signIn()
        fun newChat(number: String): String? {
            click(main, "New chat")
            fill(dialog().window!!.decorView, "Phone number" to number)
            button(AlertDialog.BUTTON_POSITIVE)
            return shadowOf(main).nextStartedActivity?.getStringExtra("peer")
        }
        assertEquals(BOB, newChat("0772 000 002"))
        // Both "0772 000 002" and the 00263 international form normalize to BOB. "0772" is too
        // short, so no chat starts.
        assertEquals(BOB, newChat("00263 772 000 002"))
        assertNull(newChat("0772"))
        assertEquals("Enter a full phone number", ShadowToast.getTextOfLatestToast())
    }
}
