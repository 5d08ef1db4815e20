/*
 * Checks how ChatClient.state moves between "online", "nowifi" and "offline". The cases are Wi-Fi
 * loss and return, a heartbeat alarm that reconnects a dropped client and stops after sign-out,
 * and a switch from an unreachable primary server to the fallback.
 */
package online.welromex.chat

import android.app.AlarmManager
import android.os.Looper.getMainLooper
import java.net.InetAddress
import java.net.ServerSocket
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ConnectionTest : AppTestBase() {
    @Test fun wifiDownShowsNoWifiAndWifiUpReconnects() {
        val main = signIn()
        Host.wifi(false)
        Host.waitFor("no Wi-Fi") { Host.screen(main).contains("No Wi-Fi") }
        assertEquals("nowifi", ChatClient.state)
        Host.wifi(true)
        Host.waitFor("online again") { ChatClient.state == "online" }
    }

    @Test fun theHeartbeatReconnectsAnOfflineClientAndReArmsUntilSignOut() {
        val main = signIn()
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        ChatClient.dropConnection()
        assertEquals("offline", ChatClient.state)
        // The heartbeat is the next alarm scheduled on the shadow AlarmManager. Firing it
        // reconnects, and a new alarm is scheduled again.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm())
        Host.waitFor("online after the heartbeat") { ChatClient.state == "online" }
        assertNotNull(alarms.peekNextScheduledAlarm())
        click(main, "Sign out")
        alarms.fireAlarm(alarms.peekNextScheduledAlarm())
        Host.waitFor("the heartbeat") { true }
        // After sign-out, firing the alarm schedules no further one and does not reconnect.
        assertNull(alarms.peekNextScheduledAlarm())
        assertEquals("offline", ChatClient.state)
    }

    @Test fun failuresOnThePrimarySwitchToTheFallback() {
        // Binds a free loopback port and closes it at once, so connections to this address are
        // refused.
        val dead = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { "ws://127.0.0.1:${it.localPort}" }
        Config.PRIMARY = dead; Config.SERVER = dead
        signIn(online = false)
        Host.waitFor("online through the fallback") {
            // Each check advances the main looper's clock by two seconds, so retry delays elapse.
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2)); ChatClient.state == "online"
        }
        assertEquals(url, Config.SERVER)
        // The log records exactly three connection attempts to the dead address before the switch,
        // and SERVER then equals the working relay's url.
        assertEquals(3, ConnLog.dump().lines().count { it.endsWith("connecting to $dead") })
    }
}
