package online.welromex.chat

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Decline from the incoming-call notification, without opening the app. */
class CallActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) { CallManager.end() }
}
