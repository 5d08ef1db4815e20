/*
 * Checks that a saved profile (name, about, picture) reaches what peers look up from the relay,
 * that a peer's profile fills the chat header, and that statuses can be posted, viewed, deleted,
 * and shown as unseen until opened. Pictures come from MediaTestBase's JPEG and picker helpers.
 */
package online.welromex.chat

import android.app.AlertDialog
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class ProfileStatusTest : MediaTestBase() {
    @Test fun aSavedProfileIsWhatPeersLookUp() {
        val main = signIn(); val bob = Peer()
        val photo = shared(jpeg("me.jpg", 800, 600))
        click(main, "Profile")
        val profile = Robolectric.buildActivity(ProfileActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        fill(profile, "Your name" to "Annie", "About (e.g. Selling phones in Harare)" to "Fixing radios")
        // Tapping the profile picture opens the picker, which is answered with the shared photo.
        picture(profile).performClick(); answer(profile, photo)
        Host.waitFor("new picture") { picture(profile).drawable is BitmapDrawable }
        click(profile, "Save")
        lateinit var u: JSONObject
        // Saving is asynchronous, so the lookup is repeated until the relay returns the new about
        // text.
        Host.waitFor("Bob sees the profile") {
            bob.send("t" to "lookup", "phones" to JSONArray(listOf(ME)))
            u = bob.next("lookup").getJSONArray("users").getJSONObject(0); u["about"] == "Fixing radios"
        }
        assertEquals("Annie ${Store.myAvatar}", "${u["name"]} ${u["avatar"]}")
        assertTrue(Avatars.file(Store.myAvatar).exists())
        // The 800×600 photo is stored as a 512-wide avatar whose fid is Store.myAvatar.
        assertEquals(512, width(Store.myAvatar))
    }

    @Test fun aPeersAboutAndPictureShowInTheChatHeader() {
        signIn(); val bob = Peer()
        val fid = upload(bob, jpeg("bob.jpg", 64, 64))
        // Waiting for profile_ok makes sure the relay holds Bob's profile before the chat asks for
        // it.
        bob.send("t" to "profile", "name" to "Bob", "about" to "At work", "avatar" to fid); bob.next("profile_ok")
        val chat = openChat()
        Host.waitFor("header") { Host.screen(chat).contains("At work") && picture(chat).drawable is BitmapDrawable }
        assertTrue(Avatars.file(fid).exists())
    }

    @Test fun aPostedStatusShowsAsMineAndDeleteInTheViewerRemovesIt() {
        val main = signIn()
        click(main, "＋ My status"); answer(main, shared(jpeg("lake.jpg", 200, 100)))
        fill(dialog().window!!.decorView, "Add a caption" to "At the lake"); button(AlertDialog.BUTTON_POSITIVE)
        // The exact line "My status" replaces the "＋ My status" row once a status exists.
        Host.waitFor("my status") { Host.screen(main).lines().contains("My status") }
        click(main, "My status")
        val viewer = Robolectric.buildActivity(StatusViewActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        assertTrue(Host.screen(viewer).contains("At the lake"))
        click(viewer, "Delete"); button(AlertDialog.BUTTON_POSITIVE)
        Host.waitFor("status gone") { Host.screen(main).contains("＋ My status") }
    }

    @Test fun aPeersStatusIsMarkedUnseenUntilViewed() {
        signIn(); val bob = Peer()
        bob.send("t" to "status_post", "fid" to upload(bob, jpeg("sun.jpg", 90, 90)), "caption" to "Sunset"); bob.next("status_ok")
        bob.send("t" to "msg", "id" to "m1", "to" to ME, "text" to "Hi")
        // The home screen is opened only after Bob is in Store.peers(). "● Bob" marks his unseen
        // status.
        Host.waitFor("Bob's chat") { Store.peers().isNotEmpty() }
        val home = Robolectric.buildActivity(MainActivity::class.java).setup()
        Host.waitFor("Bob's status") { Host.screen(home.get()).contains("● Bob") }
        click(home.get(), "● Bob")
        val viewer = Robolectric.buildActivity(StatusViewActivity::class.java, shadowOf(home.get()).nextStartedActivity).setup().get()
        Host.waitFor("photo") { picture(viewer).drawable is BitmapDrawable }
        assertTrue(Host.screen(viewer).contains("Sunset"))
        // Pausing and resuming refreshes the list, and the viewed status loses its dot.
        home.pause().resume()
        assertFalse(Host.screen(home.get()).contains("● Bob"))
    }
}
