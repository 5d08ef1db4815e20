/*
 * Tests MainActivity's sign-in form: a normalized phone going online, sign-out clearing the phone,
 * a wrong PIN for an already registered phone, and an incomplete form.
 */
package online.welromex.chat

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowToast

class SignInTest : AppTestBase() {
    @Test fun signInShowsTheMainScreenAndSignOutReturnsToTheForm() {
        val main = signIn(phone = "0771 000 001")
        assertEquals(ME, Store.phone)
        Host.waitFor("main screen") { Host.screen(main).contains("● Online") }
        assertTrue(Host.screen(main).contains("+$ME"))
        click(main, "Sign out")
        // Sign-out empties Store.phone and leaves ChatClient offline.
        assertEquals("", Store.phone)
        assertEquals("offline", ChatClient.state)
        assertTrue(Host.screen(main).contains("Sign in"))
    }

    @Test fun anotherPinForAKnownPhoneIsRefusedAndTheFormComesBack() {
        // Registers ME with PIN 9999 first, so the sign-in that follows is refused with
        // "authfail".
        Peer(ME, "Ann", "9999").close()
        val main = signIn(online = false)
        Host.waitFor("auth_fail") { ChatClient.state == "authfail" }
        assertTrue(Host.screen(main).contains("refused this PIN"))
        fill(main, "PIN" to "9999"); click(main, "Sign in")
        Host.waitFor("online with the right PIN") { ChatClient.state == "online" }
    }

    @Test fun anIncompleteFormIsRefused() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The PIN is left empty, so nothing is stored and a toast explains it.
        fill(main, "Phone number" to "0771000001", "Your name" to "Ann")
        click(main, "Sign in")
        assertEquals("", Store.phone)
        assertEquals("Enter your phone number, name and PIN", ShadowToast.getTextOfLatestToast())
    }
}
