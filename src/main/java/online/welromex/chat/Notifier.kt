/*
 * Builds and posts the app's system notifications for new messages, the always-on service,
 * incoming calls and calls in progress. init must run before posting on API 26 and up, since each
 * builder is bound to one of the four channels it creates. Message notifications use the peer's
 * hashCode as both notification id and request code, so message and cancel for the same peer hit
 * the same entry. The single incoming-call notification uses a fixed id that cancelCall removes.
 * serviceNotification and ongoingCall only build and return a Notification; posting it is left to
 * the caller.
 */
package online.welromex.chat

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build

object Notifier {
    private const val CH_MSG = "messages"
    private const val CH_SVC = "service"
    private const val CH_CALL = "calls_incoming"
    private const val CH_CALL_ON = "calls_ongoing"
    /**
     * Fixed id, so a second incomingCall replaces the first rather than stacking, and cancelCall
     * needs no argument.
     */
    private const val ID_CALL = 9100
    /**
     * FLAG_UPDATE_CURRENT makes a reused PendingIntent take the newest extras, such as a changed
     * peer.
     */
    private const val FLAGS =
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE

    fun init(c: Context) {
        // Channels exist only from API 26; older versions get priority and defaults on each
        // builder instead.
        if (Build.VERSION.SDK_INT < 26) return
        val nm = c.getSystemService(NotificationManager::class.java)
        // Each channel is created only when missing, because the system keeps a channel's sound
        // and importance once it exists, so later edits here would not reach existing installs.
        if (nm.getNotificationChannel(CH_MSG) == null) {
            nm.createNotificationChannel(NotificationChannel(
                CH_MSG, "Messages", NotificationManager.IMPORTANCE_HIGH).apply {
                description = "New message alerts"; enableVibration(true)
                setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
            })
        }
        if (nm.getNotificationChannel(CH_SVC) == null) {
            nm.createNotificationChannel(NotificationChannel(
                CH_SVC, "MoChat running", NotificationManager.IMPORTANCE_MIN).apply {
                description = "Keeps MoChat connected so messages arrive"
            })
        }
        // Incoming-call channel is silent: no sound, no vibration.
        if (nm.getNotificationChannel(CH_CALL) == null) {
            nm.createNotificationChannel(NotificationChannel(
                CH_CALL, "Incoming calls", NotificationManager.IMPORTANCE_HIGH).apply {
                description = "Shows when someone calls you"
                setSound(null, null); enableVibration(false)
            })
        }
        // Ongoing call uses LOW importance so it stays off the heads-up path.
        if (nm.getNotificationChannel(CH_CALL_ON) == null) {
            nm.createNotificationChannel(NotificationChannel(
                CH_CALL_ON, "Call in progress", NotificationManager.IMPORTANCE_LOW))
        }
    }

    /**
     * Below API 26 the channel id is dropped, since the older constructor takes none.
     */
    private fun builder(c: Context, ch: String) =
        if (Build.VERSION.SDK_INT >= 26) Notification.Builder(c, ch) else Notification.Builder(c)

    fun message(c: Context, peer: String, title: String, text: String) {
        val open = Intent(c, ChatActivity::class.java)
            .putExtra("peer", peer).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // The request code is per peer, so two chats get separate PendingIntents and each opens
        // its own peer. Two peers whose hashCodes are equal would share one.
        val pi = PendingIntent.getActivity(c, peer.hashCode(), open, FLAGS)
        val b = builder(c, CH_MSG)
            .setSmallIcon(android.R.drawable.stat_notify_chat)
            .setContentTitle(title).setContentText(text)
            .setStyle(Notification.BigTextStyle().bigText(text))
            .setCategory(Notification.CATEGORY_MESSAGE)
            .setContentIntent(pi).setAutoCancel(true)
        if (Build.VERSION.SDK_INT < 26)   // pre-O needs explicit importance
            b.setDefaults(Notification.DEFAULT_ALL).setPriority(Notification.PRIORITY_HIGH)
        // Posting with peer.hashCode() replaces the previous alert from that peer instead of
        // adding one. Any exception here is caught and dropped, so callers never see it.
        try { c.getSystemService(NotificationManager::class.java).notify(peer.hashCode(), b.build()) }
        catch (e: Exception) {}
    }

    /**
     * Uses the same hashCode id as message, so it removes only that peer's alert.
     */
    fun cancel(c: Context, peer: String) {
        try { c.getSystemService(NotificationManager::class.java).cancel(peer.hashCode()) } catch (e: Exception) {}
    }

    /**
     * Request code 0 keeps this PendingIntent apart from the chat and call ones.
     */
    fun serviceNotification(c: Context): Notification {
        val pi = PendingIntent.getActivity(c, 0, Intent(c, MainActivity::class.java), FLAGS)
        val b = builder(c, CH_SVC)
            .setSmallIcon(android.R.drawable.stat_notify_chat).setContentTitle("MoChat is on")
            .setContentText("Waiting for messages and calls").setContentIntent(pi).setOngoing(true)
        if (Build.VERSION.SDK_INT < 26) b.setPriority(Notification.PRIORITY_MIN)
        return b.build()
    }

    /** Heads-up "Incoming call" notification with a full-screen intent and
     *  Answer/Decline actions. Answer opens the call UI; Decline is sent to
     *  CallActionReceiver without opening the app. */
    fun incomingCall(c: Context, name: String) {
        // Extras are not part of Intent matching, so open and answer, both aimed at CallActivity,
        // need distinct request codes (9001 and 9002). Otherwise FLAG_UPDATE_CURRENT would merge
        // them into one PendingIntent.
        val open = PendingIntent.getActivity(c, 9001,
            Intent(c, CallActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), FLAGS)
        val answer = PendingIntent.getActivity(c, 9002,
            Intent(c, CallActivity::class.java).putExtra("answer", true).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), FLAGS)
        // A broadcast, so Decline reaches the receiver without bringing any activity forward.
        val decline = PendingIntent.getBroadcast(c, 9003,
            Intent(c, CallActionReceiver::class.java), FLAGS)
        val b = builder(c, CH_CALL)
            .setSmallIcon(android.R.drawable.sym_call_incoming)
            .setContentTitle(name).setContentText("Incoming MoChat call")
            .setCategory(Notification.CATEGORY_CALL)
            .setOngoing(true)
            .setContentIntent(open).setFullScreenIntent(open, true)
            .addAction(android.R.drawable.ic_menu_call, "Answer", answer)
            .addAction(android.R.drawable.ic_menu_close_clear_cancel, "Decline", decline)
        if (Build.VERSION.SDK_INT < 26)
            b.setPriority(Notification.PRIORITY_HIGH)
        // Only this call posts the incoming-call notification, under ID_CALL.
        try { c.getSystemService(NotificationManager::class.java).notify(ID_CALL, b.build()) }
        catch (e: Exception) {}
    }

    fun cancelCall(c: Context) {
        try { c.getSystemService(NotificationManager::class.java).cancel(ID_CALL) } catch (e: Exception) {}
    }

    /** Ongoing-call notification; tapping it returns to the call screen. */
    fun ongoingCall(c: Context): Notification {
        // Request code 9004 stays apart from the incoming-call codes, so this intent never
        // overwrites those.
        val open = PendingIntent.getActivity(c, 9004,
            Intent(c, CallActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), FLAGS)
        return builder(c, CH_CALL_ON)
            .setSmallIcon(android.R.drawable.stat_sys_phone_call)
            .setContentTitle("MoChat call in progress")
            .setContentText("Tap to return to the call")
            .setCategory(Notification.CATEGORY_CALL)
            .setContentIntent(open)
            .setOngoing(true)
            .build()
    }
}
