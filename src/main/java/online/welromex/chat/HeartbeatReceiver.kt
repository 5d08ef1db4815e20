package online.welromex.chat

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Receives the periodic heartbeat scheduled by [Reliability]. Each heartbeat
 * makes sure the chat service is running, pings the socket (see
 * [ChatClient.heartbeat]) and re-arms the next heartbeat.
 */
class HeartbeatReceiver : BroadcastReceiver() {
    /**
     * Returns before re-arming, so no further heartbeat is scheduled from here while signed out.
     */
    override fun onReceive(context: Context, intent: Intent) {
        if (Store.phone.isEmpty()) return   // not signed in yet
        ConnLog.add("heartbeat (state=${ChatClient.state})")
        ChatService.start(context)
        ChatClient.heartbeat()
        // Re-armed last, so every delivered heartbeat schedules the next one; without this the
        // chain stops after one tick.
        Reliability.scheduleHeartbeat(context)
    }
}
