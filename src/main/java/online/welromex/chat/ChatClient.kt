/*
 * Keeps one WebSocket connection to the chat server for the whole process. It authenticates when
 * the socket opens and turns each incoming JSON event into updates of Store, CallManager, Media
 * and notifications, while outgoing chat, group, status, block and profile requests go out on the
 * same socket as JSON text and call media as binary frames. The string state moves between
 * "offline", "nowifi", "connecting", "online" and "authfail" through start, heartbeat, lost and
 * handle, and every change reaches listeners on the main thread through changed(). lost()
 * schedules retries with exponential backoff and switches between the primary and fallback
 * servers, while heartbeat(), called from outside, catches stuck or silently dead sockets. init
 * must run before any Toast or notification is shown, and messages stay stored as pending until
 * flushPending sends them after auth_ok.
 */
package online.welromex.chat

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import java.io.File
import java.util.Collections
import java.util.HashSet
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString
import org.json.JSONArray
import org.json.JSONObject

object ChatClient {
    private lateinit var appCtx: Context
    /**
     * OkHttp sends a ping every 20 s and fails the socket, which reaches onFailure and then
     * lost(), when the pong does not come back in time; a connect attempt gives up after 15 s.
     */
    private val http = OkHttpClient.Builder()
        .pingInterval(20, TimeUnit.SECONDS)
        .connectTimeout(15, TimeUnit.SECONDS)
        .build()
    /**
     * Null means no live socket: start() only connects when it is null, and connect() and lost()
     * replace or clear it under the object lock.
     */
    private var ws: WebSocket? = null
    private val main = Handler(Looper.getMainLooper())
    /**
     * Counts consecutive lost connections on the current server; it sets the backoff delay and
     * when lost() switches servers, and onOpen, reconnectNow, a server switch and an offline
     * heartbeat reset it.
     */
    private var retry = 0
    /**
     * Set from outside; while false, start() moves to "nowifi" without opening a socket.
     */
    @Volatile var wifiReady = false
    /**
     * Start time of the current attempt; heartbeat compares it with the clock to spot a connect
     * that never finishes.
     */
    @Volatile private var connectingSince = 0L
    /**
     * True while a heartbeat probe is awaiting a reply; any incoming text frame clears it.
     */
    @Volatile private var hbPending = false
    /**
     * Chat currently on screen; incoming messages for this peer key raise no notification.
     */
    @Volatile var openPeer: String? = null
    fun init(c: Context) { appCtx = c.applicationContext }
    @Volatile var state = "offline"
    @Volatile var statusUsers: List<StatusUser> = emptyList()
    /**
     * Copy-on-write, so listeners can be added or removed from any thread while changed() iterates
     * them.
     */
    val listeners = CopyOnWriteArrayList<() -> Unit>()
    /**
     * Posted to the main looper because changes come from OkHttp and Media.exec threads while
     * listeners touch UI.
     */
    private fun changed() { main.post { listeners.forEach { it() } } }
    fun notifyChanged() = changed()

    fun start() {
        // authfail blocks automatic starts; only stop, dropConnection or reconnectNow reset the
        // state to something start accepts.
        if (Store.phone.isEmpty() || ws != null || state == "authfail") return
        if (!wifiReady) {
            state = "nowifi"; changed(); return
        }
        connect()
    }

    /**
     * Meant to be called periodically; each state gets its own recovery check, and a failed
     * authentication is left alone.
     */
    fun heartbeat() {
        if (Store.phone.isEmpty() || state == "authfail") return
        val now = System.currentTimeMillis()
        when (state) {
            "offline" -> {
                ConnLog.add("heartbeat: offline -> reconnecting")
                retry = 0
                // Posted so start runs on the main thread, like the delayed retries from lost().
                main.post { start() }
            }
            "nowifi" -> {
                if (wifiReady) {
                    ConnLog.add("heartbeat: wifi ready -> reconnecting")
                    main.post { reconnectNow() }
                }
            }
            "connecting" -> {
                // Example: the attempt began at t=0 and a heartbeat at t=50 s sees 50 000 > 45
                // 000, so the attempt is abandoned and restarted on the primary.
                if (now - connectingSince > 45_000) {
                    ConnLog.add("heartbeat: stuck connecting -> reconnecting")
                    reconnectNow()
                }
            }
            "online" -> {
                // A probe sent by the previous heartbeat is still unanswered, so the socket is
                // treated as dead even though OkHttp has reported no failure.
                if (hbPending) {
                    // Previous ping never got a reply -> half-open dead.
                    ConnLog.add("heartbeat: no reply from server, socket dead -> reconnecting")
                    hbPending = false
                    reconnectNow()
                } else {
                    hbPending = true
                    // An empty lookup serves as the probe; OkHttp's send returns false when the
                    // socket is closing or closed, and the ?: false covers a null socket.
                    val ok = ws?.send(JSONObject().put("t", "lookup").put("phones", JSONArray()).toString()) ?: false
                    if (!ok) {
                        ConnLog.add("heartbeat: send failed -> reconnecting")
                        hbPending = false
                        reconnectNow()
                    }
                }
            }
        }
    }

    fun stop() {
        // ws is cleared before OkHttp reports the cancel, so lost() sees a stale socket and
        // schedules no retry; the client stays offline until start or heartbeat runs.
        ws?.cancel(); ws = null; state = "offline"; changed()
        main.post { CallManager.onConnectionLost() }
    }

    /** Drops the current socket; logs it and resets the heartbeat. */
    fun dropConnection() {
        if (ws != null) ConnLog.add("connection dropped by app")
        ws?.cancel(); ws = null; hbPending = false
        // Unlike lost(), this schedules no retry; callers such as reconnectNow start again
        // themselves.
        state = if (!wifiReady) "nowifi" else "offline"
        changed(); main.post { CallManager.onConnectionLost() }
    }

    fun reconnectNow() {
        // Always start over on the primary server.
        Config.SERVER = Config.PRIMARY
        // dropConnection resets any authfail state first, so start() here is not blocked by it.
        dropConnection(); retry = 0; start()
    }

    /** The socket is assigned under this lock, so a callback that arrives before the assignment waits for it. */
    @Synchronized private fun live(webSocket: WebSocket) = webSocket === ws

    /**
     * Synchronized so ws is assigned before any callback's live() or lost() check can run on
     * OkHttp's thread.
     */
    @Synchronized private fun connect() {
        state = "connecting"; connectingSince = System.currentTimeMillis(); hbPending = false; changed()
        ConnLog.add("connecting to ${Config.SERVER}")
        val req = Request.Builder().url(Config.SERVER).build()
        ws = http.newWebSocket(req, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                // A successful open clears the failure count before authentication, so one open
                // connection resets the fallback sequence.
                retry = 0 // got through: reset fallback counter
                // The server answers with auth_ok or auth_fail, both handled in handle().
                webSocket.send(JSONObject().put("t", "auth").put("phone", Store.phone).put("name", Store.name).put("pin", Store.pin).toString())
            }
            // Ignore frames from a socket we already abandoned; lost() does the same check.
            override fun onMessage(webSocket: WebSocket, text: String) { if (!live(webSocket)) return; hbPending = false; handle(webSocket, text) }
            // Binary frames carry call media and go straight to CallManager on OkHttp's thread.
            override fun onMessage(webSocket: WebSocket, bytes: ByteString) { if (!live(webSocket)) return; CallManager.onMedia(bytes.toByteArray()) }
            // Logging is limited to the live socket, but lost() is still called because it makes
            // its own stale check.
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) { if (live(webSocket)) ConnLog.add("closed by server ($code)"); lost(webSocket) }
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { if (live(webSocket)) ConnLog.add("connection lost: ${t.message ?: t.javaClass.simpleName}"); lost(webSocket) }
        })
    }

    /** Under the same lock as connect, so a new socket assigned meanwhile is never cleared here. */
    @Synchronized private fun lost(webSocket: WebSocket) {
        if (webSocket !== ws) return // stale socket: the live connection is unaffected
        ws = null
        // authfail is kept so the branch below schedules no retry after a rejected login.
        if (state != "authfail") state = if (!wifiReady) "nowifi" else "offline"
        changed()
        main.post { CallManager.onConnectionLost() }
        // Trace: on the primary, losses at retry 0 and 1 wait 2 s and 4 s; the third loss sees
        // retry 2, switches to the fallback and waits 2 s; six fallback losses wait 2, 4, 8, 16,
        // 30, 30 s and the seventh switches back.
        if (state == "offline") {
            // Fallback: after 2 failed tries on the primary host switch to the fallback;
            // after 6 failed tries on the fallback switch back. Then retry.
            if (retry >= 2 && Config.SERVER == Config.PRIMARY) {
                Config.SERVER = Config.FALLBACK; retry = 0
            } else if (retry >= 6 && Config.SERVER == Config.FALLBACK) {
                Config.SERVER = Config.PRIMARY; retry = 0
            }
            // 2 000 shl 4 is 32 000, so the cap holds every later delay at 30 s.
            val delay = minOf(30_000L, 2_000L shl minOf(retry, 4)) // 2,4,8,16,30...
            // Incremented after the delay is computed, so the first retry on a server always waits
            // 2 s.
            retry++
            main.postDelayed({ start() }, delay)
        }
    }

    /**
     * Runs on OkHttp's reader thread; call events are posted to CallManager on the main thread,
     * while Store updates happen here and are followed by changed().
     */
    private fun handle(webSocket: WebSocket, text: String) {
        // A text frame that is not a JSON object is dropped, though the caller has already cleared
        // hbPending.
        val m = try { JSONObject(text) } catch (e: Exception) { return }
        when (m.optString("t")) {
            "call_ringing" -> { val id = m.getString("id"); main.post { CallManager.onRinging(id) } }
            "call" -> {
                val id = m.getString("id"); val from = m.getString("from"); val nm = m.optString("name", ""); val vid = m.optBoolean("video", false)
                main.post { CallManager.onIncoming(from, nm, id, vid) }
            }
            "call_accept" -> { val id = m.getString("id"); main.post { CallManager.onAccepted(id) } }
            "call_end" -> { val id = m.getString("id"); val reason = m.optString("reason", "ended"); main.post { CallManager.onEnded(id, reason) } }
            "auth_ok" -> {
                // state becomes "online" before flushPending, which returns early in any other
                // state; lookupPeers then refreshes peer profiles.
                state = "online"; ConnLog.add("ONLINE")
                Store.myAvatar = m.optString("avatar", ""); Store.myAbout = m.optString("about", "")
                // A blank name from the server leaves the locally set name unchanged.
                val sName = m.optString("name", ""); if (sName.isNotEmpty()) Store.name = sName
                Avatars.ensure(Store.myAvatar); changed(); flushPending(); lookupPeers()
            }
            "blocks" -> {
                // Replaces the whole blocked set; a missing array clears it.
                val a = m.optJSONArray("phones"); val list = if (a == null) emptyList() else (0 until a.length()).map { a.getString(it) }
                Store.setBlocked(list); changed()
            }
            "status_ok" -> requestStatuses()
            "report_ok" -> main.post { Toast.makeText(appCtx, "Report sent. Thank you.", Toast.LENGTH_LONG).show() }
            "auth_fail" -> { state = "authfail"; webSocket.close(1000, null); changed() }
            "sent" -> { Store.setStatus(m.getString("id"), "sent"); changed() }
            "delivered" -> { Store.setStatus(m.getString("id"), "delivered"); changed() }
            "del" -> {
                val id = m.getString("id"); val gid = m.optString("gid", ""); val from = m.getString("from")
                // Group chats are keyed by "g:" plus the group id, e.g. gid "7" gives "g:7";
                // one-to-one chats use the sender's phone.
                val peerKey = if (gid.isNotEmpty()) "g:$gid" else from
                // The local attachment is deleted only when markDeleted reports that it changed
                // something.
                if (Store.markDeleted(id, peerKey, from)) { Media.fileFor(id).delete(); changed() }
            }
            "group" -> {
                val gid = m.getString("gid"); val gname = m.getString("name"); val owner = m.getString("owner"); val members = m.getJSONArray("members")
                Store.saveGroup(gid, gname, owner, members)
                // The group name also becomes the chat's display name under its "g:" key.
                Store.setChatName("g:$gid", gname); changed()
            }
            "group_removed" -> { Store.removeGroup(m.getString("gid")); changed() }
            "gerr" -> {
                // Maps the server's reason code to the text of a Toast; unknown codes get a
                // generic message.
                val msg = when (m.optString("reason")) {
                    "full" -> "The group is full (50 members)"
                    "not_registered" -> {
                        val a = m.optJSONArray("phones")
                        // Example: phones ["123","456"] become "+123, +456"; a missing array
                        // leaves the list empty.
                        val list = if (a == null) "" else (0 until a.length()).joinToString(", ") { "+" + a.getString(it) }
                        "Not on MoChat: $list"
                    }
                    "not_owner" -> "Only the group owner can do that"
                    "no_name" -> "Enter a group name"
                    "no_members" -> "Add at least one registered phone number"
                    else -> "Group action failed"
                }
                // Toast needs a Looper thread, hence the post to main.
                main.post { Toast.makeText(appCtx, msg, Toast.LENGTH_LONG).show() }
            }
            "err" -> { Store.setStatus(m.getString("id"), "failed:" + m.optString("reason")); changed() }
            "msg" -> {
                val id = m.getString("id"); val from = m.getString("from")
                // Blocked sender: ack it but don't store it.
                if (Store.isBlocked(from)) { webSocket.send(JSONObject().put("t", "ack").put("id", id).toString()); return }
                val name = m.optString("name", "")
                val text = m.getString("text"); val kind = m.optString("kind", "text"); val fid = m.optString("fid", "")
                val gid = m.optString("gid", "")
                // The group key wins when gid is present, so the group's name and not the sender's
                // is passed as the chat name.
                val peer = if (gid.isNotEmpty()) "g:$gid" else from
                val disp = if (gid.isNotEmpty()) m.optString("gname", "") else name
                // Falls back to the local clock when the server sends no timestamp.
                val ts = m.optLong("ts", System.currentTimeMillis())
                val fnm = m.optString("fname", ""); val fsz = m.optLong("fsize", 0); val fmime = m.optString("fmime", "")
                val dur = m.optInt("dur", 0)
                // In group chats the sender's phone and name are kept per message; the ack below
                // is sent whether or not isNew is true.
                val isNew = Store.addMsg(peer, disp, id, false, text, ts, "in", kind, fid, fnm, fsz, fmime, dur,
                    sender = if (gid.isNotEmpty()) from else "", sname = if (gid.isNotEmpty()) name else "")
                webSocket.send(JSONObject().put("t", "ack").put("id", id).toString())
                // Cache the sender's avatar for one-to-one chats.
                val av = m.optString("avatar", "")
                // Only one-to-one messages update the sender's profile; the null about leaves that
                // field out of this call.
                if (gid.isEmpty() && av.isNotEmpty()) { Store.saveProfile(from, name, av, null); Avatars.ensure(av) }
                if (isNew) {
                    // Only image and voice attachments are fetched automatically; other kinds wait
                    // until something calls ensureMedia.
                    if ((kind == "image" || kind == "voice") && fid.isNotEmpty()) ensureMedia(id, fid)
                    if (peer != openPeer) {
                        // Example: group message "hi" from "123" with no name gives the body
                        // "+123: hi".
                        val who = if (name.isNotEmpty()) name else "+$from"
                        val body = if (gid.isNotEmpty()) "$who: $text" else text
                        Notifier.message(appCtx, peer, Store.displayName(peer), body)
                    }
                }
                changed()
            }
            "lookup" -> {
                // onMessage has already cleared hbPending for this frame, so a lookup reply also
                // answers the heartbeat probe.
                val a = m.getJSONArray("users")
                for (i in 0 until a.length()) {
                    val u = a.getJSONObject(i)
                    Store.saveProfile(u.getString("phone"), u.optString("name", ""), u.optString("avatar", ""), u.optString("about", ""))
                    Store.nameIfUnnamed(u.getString("phone"), u.optString("name", ""))
                    Avatars.ensure(u.optString("avatar", ""))
                }
                changed()
            }
            "profile_ok" -> {
                Store.myAvatar = m.optString("avatar", ""); Store.myAbout = m.optString("about", "")
                val sName = m.optString("name", ""); if (sName.isNotEmpty()) Store.name = sName
                changed()
            }
            "statuses" -> {
                // Replaces the whole list; users whose list is empty are left out.
                val a = m.optJSONArray("items") ?: JSONArray()
                val list = ArrayList<StatusUser>()
                for (i in 0 until a.length()) {
                    val u = a.getJSONObject(i); val st = u.optJSONArray("list") ?: JSONArray()
                    val items = (0 until st.length()).map { val s = st.getJSONObject(it); StatusItem(s.getString("id"), s.getString("fid"), s.optString("caption", ""), s.optLong("ts")) }
                    if (items.isNotEmpty()) {
                        list.add(StatusUser(u.getString("phone"), u.optString("name", ""), u.optString("avatar", ""), items))
                        Avatars.ensure(u.optString("avatar", ""))
                    }
                }
                // A new list is assigned at once, so readers of the volatile field never see it
                // half built.
                statusUsers = list; changed()
            }
            "call_video" -> { val id = m.getString("id"); val on = m.optBoolean("on", false); main.post { CallManager.onPeerVideo(id, on) } }
        }
    }

    /**
     * Example: peer "g:42" goes out as "gmsg" with gid "42", any other peer as "msg" with "to";
     * text messages carry only id and text, and the status changes only when a "sent", "delivered"
     * or "err" event arrives.
     */
    private fun transmit(peer: String, m: Msg) {
        val o = JSONObject().put("id", m.id).put("text", m.text)
        if (peer.startsWith("g:")) {
            o.put("t", "gmsg").put("gid", peer.substring(2))
        } else {
            o.put("t", "msg").put("to", peer)
        }
        if (m.kind != "text") o.put("kind", m.kind).put("fid", m.fid).put("fname", m.fname).put("fsize", m.fsize).put("fmime", m.fmime).put("dur", m.dur)
        ws?.send(o.toString())
    }

    /**
     * Holds message ids for uploads and "dl-" plus the id for downloads, so both kinds can be in
     * flight for one message.
     */
    private val busy = Collections.synchronizedSet(HashSet<String>()) // uploads and downloads in flight
    /**
     * Ids whose last download failed; ensureMedia without a callback skips them, while a call with
     * a callback retries.
     */
    val failedDl: MutableSet<String> = Collections.synchronizedSet(HashSet<String>())

    /**
     * Text goes out at once; each media message is uploaded on Media.exec and sent only after it
     * has a file id.
     */
    fun flushPending() {
        if (state != "online") return
        for ((peer, m) in Store.pending()) {
            if (m.kind == "text") { transmit(peer, m); continue }
            // Skip media that is already being uploaded.
            if (!busy.add(m.id)) continue
            Media.exec.execute {
                try {
                    var fid = m.fid
                    // A file id saved by an earlier upload is reused, so a retry after a lost
                    // connection sends without uploading again.
                    if (fid.isEmpty()) {
                        val f = Media.fileFor(m.id)
                        // return@execute still runs the finally below, which frees the id in busy.
                        if (!f.exists()) { Store.setStatus(m.id, "failed:nofile"); changed(); return@execute }
                        // A failed upload leaves the message pending with no fid, so the next
                        // flush tries again.
                        fid = Media.upload(f, m.fname, m.fmime) ?: ""
                        if (fid.isNotEmpty()) Store.setFid(m.id, fid)
                    }
                    // state is checked again because the upload may have outlasted the connection.
                    if (fid.isNotEmpty() && state == "online") transmit(peer, m.copy(fid = fid))
                } finally { busy.remove(m.id) }
            }
        }
    }

    fun send(peer: String, text: String) {
        // A random UUID is the message id in Store, in the outgoing frame and in the server's
        // sent, delivered and err events.
        val id = UUID.randomUUID().toString(); val now = System.currentTimeMillis()
        // Stored as pending first, so a message written while offline is sent by flushPending
        // after the next auth_ok.
        Store.addMsg(peer, null, id, true, text, now, "pending")
        if (state == "online") transmit(peer, Msg(id, true, text, now, "pending"))
        changed()
    }

    fun sendMedia(peer: String, kind: String, src: File, name: String, mime: String, size: Long, dur: Int) {
        val id = UUID.randomUUID().toString()
        val dst = Media.fileFor(id)
        // renameTo can fail, for example across filesystems, so the file is copied over any
        // existing one and the source removed.
        if (!src.renameTo(dst)) { src.copyTo(dst, true); src.delete() }
        // This preview is stored as the message text and is also what transmit sends in "text".
        val preview = when (kind) { "image" -> "📷 Photo"; "voice" -> "🎤 Voice message"; else -> "📎 $name" }
        Store.addMsg(peer, null, id, true, preview, System.currentTimeMillis(), "pending", kind, "", name, size, mime, dur)
        changed()
        // Does nothing unless online; otherwise it starts this message's upload.
        flushPending()
    }

    /** Downloads a message's attachment if it is missing; onDone runs on the main thread. */
    fun ensureMedia(id: String, fid: String, onDone: ((Boolean) -> Unit)? = null) {
        // With no file id nothing can be downloaded, and onDone is never called.
        if (fid.isEmpty()) return
        val f = Media.fileFor(id)
        // The file is already on disk, so success is reported without a download.
        if (f.exists()) { if (onDone != null) main.post { onDone(true) }; return }
        if (onDone == null && failedDl.contains(id)) return // list rows don't retry endlessly
        // The "dl-" key keeps a download from colliding with an upload of the same id and stops
        // parallel downloads of one file.
        if (!busy.add("dl-$id")) return
        Media.exec.execute {
            var ok = false
            try {
                ok = Media.download(fid, f)
                // Success clears the failure mark, so rows in a list show the file again.
                if (ok) failedDl.remove(id) else failedDl.add(id)
            } finally {
                busy.remove("dl-$id")
                // Runs even when download throws, with ok still false; the callback comes before
                // the listeners.
                main.post { onDone?.invoke(ok); changed() }
            }
        }
    }

    fun deleteForMe(peer: String, m: Msg) {
        // Local only: the peer's copy and the server are not told.
        Media.fileFor(m.id).delete()
        Store.deleteMsg(peer, m.id)
        changed()
    }

    fun deleteForEveryone(peer: String, m: Msg) {
        // With no socket only the local copy is removed and marked deleted; the frame is not kept
        // for later.
        val o = JSONObject().put("t", "del").put("id", m.id).put("fid", m.fid)
        if (peer.startsWith("g:")) o.put("gid", peer.substring(2)) else o.put("to", peer)
        ws?.send(o.toString())
        Media.fileFor(m.id).delete()
        Store.markDeleted(m.id, null)
        changed()
    }

    /** Ask server which of these phones are registered; result arrives as "lookup" event. */
    fun lookup(phones: List<String>) {
        // Example: 1 000 phones are sent as three frames of 400, 400 and 200.
        for (chunk in phones.chunked(400)) ws?.send(JSONObject().put("t", "lookup").put("phones", JSONArray(chunk)).toString())
    }
    /**
     * Group keys are left out because only phone numbers can be looked up.
     */
    fun lookupPeers() { val ph = Store.peers().map { it.phone }.filter { !it.startsWith("g:") }; if (ph.isNotEmpty()) lookup(ph) }

    /**
     * Returns false when there is no socket or OkHttp refuses the frame.
     */
    fun sendJson(o: JSONObject) = ws?.send(o.toString()) ?: false

    // ---- Video call (binary frames over the control socket) ----
    fun sendVideo(bytes: ByteArray) {
        val w = ws ?: return
        // queueSize counts bytes not yet written; above 30 000 a video frame is dropped instead of
        // queued behind the backlog.
        if (w.queueSize() > 30_000) return   // backpressure: drop the frame
        w.send(bytes.toByteString())
    }

    // ---- Audio call (binary frames over the control socket) ----
    fun sendAudio(bytes: ByteArray) { ws?.send(bytes.toByteString()) }

    /** Ask for the statuses of all one-to-one peers. */
    fun requestStatuses() {
        // Group keys and the "announce" chat are excluded; the reply is handled as the "statuses"
        // event.
        val ph = Store.peers().map { it.phone }.filter { !it.startsWith("g:") && it != "announce" }
        val a = JSONArray(); ph.forEach { a.put(it) }
        ws?.send(JSONObject().put("t", "status_get").put("phones", a).toString())
    }
    fun postStatus(fid: String, caption: String) { ws?.send(JSONObject().put("t", "status_post").put("fid", fid).put("caption", caption).toString()) }
    fun deleteStatus(id: String) { sendJson(JSONObject().put("t", "status_del").put("id", id)) }

    /** Toggle a block (cached locally + sent to server). */
    fun blockUser(phone: String, on: Boolean) {
        // The local set changes first, so the block takes effect even when the request cannot
        // reach the server.
        val cur = Store.blocked().toMutableSet()
        if (on) cur.add(phone) else cur.remove(phone)
        Store.setBlocked(cur)
        ws?.send(JSONObject().put("t", if (on) "block" else "unblock").put("phone", phone).toString())
        changed()
    }

    /** Submit a report with the given sample entries. */
    fun reportUser(phone: String, reason: String, samples: List<String>) {
        // Samples go out as a JSON array in the given order; the server's "report_ok" answer shows
        // a Toast.
        val arr = JSONArray(); samples.forEach { arr.put(it) }
        ws?.send(JSONObject().put("t", "report").put("phone", phone).put("reason", reason).put("samples", arr).toString())
    }

    fun createGroup(name: String, phones: List<String>) {
        val arr = JSONArray(); phones.forEach { arr.put(it) }
        // Errors come back as "gerr" events and a successful create as a "group" event.
        ws?.send(JSONObject().put("t", "gcreate").put("name", name).put("members", arr).toString())
    }
    fun addMember(gid: String, phone: String) { ws?.send(JSONObject().put("t", "gadd").put("gid", gid).put("phone", phone).toString()) }
    fun removeMember(gid: String, phone: String) { ws?.send(JSONObject().put("t", "gremove").put("gid", gid).put("phone", phone).toString()) }
    fun leaveGroup(gid: String) { ws?.send(JSONObject().put("t", "gleave").put("gid", gid).toString()) }

    fun sendProfile(name: String, about: String, avatar: String) {
        // The server's "profile_ok" reply overwrites the local avatar and about, and the name when
        // it is non-empty.
        ws?.send(JSONObject().put("t", "profile").put("name", name).put("about", about).put("avatar", avatar).toString())
    }
}
