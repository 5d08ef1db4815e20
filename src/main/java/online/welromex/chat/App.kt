package online.welromex.chat

import android.app.Application

/** Sets up the shared objects before any component runs (the heartbeat can start with no screen open). */
class App : Application() {
    override fun onCreate() {
        super.onCreate()
        Store.init(this); ConnLog.init(this); Media.init(this); ChatClient.init(this); Notifier.init(this)
        CallManager.init(this)
    }
}
