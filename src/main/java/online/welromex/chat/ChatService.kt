/*
 * Keeps the chat connection tied to the device's network state. onCreate goes foreground, then
 * registers a callback for networks with internet capability, narrowed to Wi-Fi transport when
 * Config.WIFI_ONLY is set. That callback flips ChatClient.wifiReady and posts start or
 * dropConnection to the main thread. onStartCommand starts the client and schedules the heartbeat
 * on every start request, and onDestroy unregisters the same callback object.
 */
package online.welromex.chat

import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper

/**
 * Foreground service that keeps the relay connection up: it follows the network
 * (Wi-Fi only while [Config.WIFI_ONLY]), starts [ChatClient] and arms the heartbeat.
 */
class ChatService : Service() {
    private val main = Handler(Looper.getMainLooper())
    /**
     * Network callbacks are not delivered on the main looper, so the flag is set at once while the
     * client calls are posted to the main thread.
     */
    private val net = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            ChatClient.wifiReady = true; ConnLog.add("network up")
            main.post { ChatClient.start() }
        }
        override fun onLost(network: Network) {
            ChatClient.wifiReady = false; ConnLog.add("network lost")
            main.post { ChatClient.dropConnection() }
        }
    }

    override fun onCreate() {
        super.onCreate()
        // When started through startForegroundService on API 26+, the service must call
        // startForeground promptly, so this comes before the network registration.
        startForeground(1, Notifier.serviceNotification(this))
        val req = NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        if (Config.WIFI_ONLY) req.addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        getSystemService(ConnectivityManager::class.java).registerNetworkCallback(req.build(), net)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        ChatClient.start()
        Reliability.scheduleHeartbeat(this)
        // START_STICKY asks the system to recreate the service after it is killed; the intent is
        // never read, so a null one is fine.
        return START_STICKY
    }

    override fun onDestroy() {
        getSystemService(ConnectivityManager::class.java).unregisterNetworkCallback(net)
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        fun start(c: Context) {
            val i = Intent(c, ChatService::class.java)
            // startForegroundService exists only from API 26.
            if (Build.VERSION.SDK_INT >= 26) c.startForegroundService(i) else c.startService(i)
        }
    }
}
