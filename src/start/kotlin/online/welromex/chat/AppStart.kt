package online.welromex.chat

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * Starts the app as Android would, under Robolectric: the relay stand-in, then the
 * Application (Robolectric makes it), ChatService with the Wi-Fi network up, and
 * MainActivity; prints what the main screen shows. README's start command runs it.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test fun start() {
        println("relay stand-in at " + Host.boot())
        Host.startService()
        Host.wifi(true)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Host.waitFor("the main screen") { true }
        println("---- main screen ----\n" + Host.screen(main) + "---------------------")
        Host.shutdown()
    }
}
