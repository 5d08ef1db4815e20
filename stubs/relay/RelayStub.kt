// A small working stand-in of the relay server, used by the app's tests and its start command.
// It is not the real server: plain in-memory state, one lock, no persistence, no hardening.
package relay

import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import okio.ByteString
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetAddress
import java.net.URLDecoder
import java.util.UUID

class RelayStub(private val updates: File? = System.getProperty("relay.updates")?.let(::File)) {
    private class User(val pin: String, var name: String, var about: String = "", var avatar: String = "") {
        val blocked = linkedSetOf<String>()
    }
    private class Stored(val bytes: ByteArray, val mime: String, val name: String)
    private class Group(val name: String, var owner: String, val members: MutableList<String>)
    private class Call(val caller: String, val callee: String, var accepted: Boolean = false) {
        fun other(p: String) = if (p == caller) callee else caller
        fun has(p: String) = p == caller || p == callee
    }

    private val server = MockWebServer()
    private val users = HashMap<String, User>()
    private val online = HashMap<String, WebSocket>()
    private val queues = HashMap<String, MutableList<String>>()
    private val pending = HashMap<String, String>()
    private val files = HashMap<String, Stored>()
    private val groups = HashMap<String, Group>()
    private val statuses = HashMap<String, MutableList<JSONObject>>()
    private val calls = LinkedHashMap<String, Call>()
    private val reports = ArrayList<JSONObject>()

    fun start(): String {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse =
                if (request.getHeader("Upgrade").equals("websocket", ignoreCase = true))
                    MockResponse().withWebSocketUpgrade(Conn())
                else http(request)
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        return "ws://127.0.0.1:${server.port}"
    }

    fun shutdown() = server.shutdown()

    /** One WebSocket connection; [phone] is set once it authenticated. */
    private inner class Conn : WebSocketListener() {
        var phone: String? = null
        override fun onMessage(webSocket: WebSocket, text: String) = onText(this, webSocket, JSONObject(text))
        override fun onMessage(webSocket: WebSocket, bytes: ByteString) = onBinary(this, bytes)
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
            gone(this, webSocket)
        }
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = gone(this, webSocket)
    }

    private fun obj(vararg p: Pair<String, Any?>) = JSONObject().apply { p.forEach { put(it.first, it.second) } }
    private fun strings(a: JSONArray?) = (0 until (a?.length() ?: 0)).map { a!!.optString(it) }
    private fun newId() = UUID.randomUUID().toString().replace("-", "").take(12)
    private fun send(ws: WebSocket, json: JSONObject) { ws.send(json.toString()) }

    /** Send to [phone] if it is online; calls events only (never queued). */
    private fun tell(phone: String, json: JSONObject) { online[phone]?.send(json.toString()) }

    /** Send to [phone] if it is online, else keep it in its offline queue. */
    private fun deliver(phone: String, json: JSONObject) {
        val s = json.toString()
        if (online[phone]?.send(s) != true) queues.getOrPut(phone) { mutableListOf() }.add(s)
    }

    private fun blocks(u: User) = obj("t" to "blocks", "phones" to JSONArray(u.blocked.toList()))
    private fun gerr(ws: WebSocket, reason: String, phones: List<String>? = null) =
        send(ws, obj("t" to "gerr", "reason" to reason, "phones" to phones?.let { JSONArray(it) }))

    private fun sendGroup(gid: String, g: Group) {
        val members = JSONArray()
        g.members.forEach { members.put(obj("phone" to it, "name" to users[it]?.name)) }
        val json = obj("t" to "group", "gid" to gid, "name" to g.name, "owner" to g.owner, "members" to members)
        g.members.forEach { deliver(it, json) }
    }

    private fun outMsg(m: JSONObject, from: String, u: User): JSONObject {
        val out = obj(
            "t" to "msg", "id" to m.opt("id"), "from" to from, "name" to u.name, "avatar" to u.avatar,
            "text" to m.optString("text"), "ts" to System.currentTimeMillis(), "kind" to m.optString("kind", "text"),
        )
        for (k in listOf("fid", "fname", "fsize", "fmime", "dur")) if (m.has(k)) out.put(k, m.get(k))
        return out
    }

    @Synchronized
    private fun onText(c: Conn, ws: WebSocket, m: JSONObject) {
        val t = m.optString("t")
        if (t == "auth") return auth(c, ws, m)
        val me = c.phone ?: return
        val user = users.getValue(me)
        val id = m.optString("id")
        when (t) {
            "msg" -> {
                val to = m.optString("to")
                if (to !in users) return send(ws, obj("t" to "err", "id" to id, "reason" to "no_user"))
                deliver(to, outMsg(m, me, user))
                pending[id] = me
                send(ws, obj("t" to "sent", "id" to id))
            }
            "gmsg" -> {
                val gid = m.optString("gid")
                val g = groups[gid] ?: return
                if (me !in g.members) return
                val out = outMsg(m, me, user).put("gid", gid).put("gname", g.name)
                g.members.filter { it != me }.forEach { deliver(it, out) }
                pending[id] = me
                send(ws, obj("t" to "sent", "id" to id))
            }
            "ack" -> pending.remove(id)?.let { deliver(it, obj("t" to "delivered", "id" to id)) }
            "del" -> {
                val gid = m.optString("gid")
                val ev = obj("t" to "del", "id" to id, "from" to me)
                if (gid.isEmpty()) deliver(m.optString("to"), ev)
                else groups[gid]?.let { g -> ev.put("gid", gid); g.members.filter { it != me }.forEach { deliver(it, ev) } }
            }
            "lookup" -> {
                val found = JSONArray()
                strings(m.optJSONArray("phones")).distinct().forEach { p ->
                    users[p]?.let { found.put(obj("phone" to p, "name" to it.name, "avatar" to it.avatar, "about" to it.about)) }
                }
                send(ws, obj("t" to "lookup", "users" to found))
            }
            "profile" -> {
                m.optString("name").let { if (it.isNotBlank()) user.name = it }
                if (m.has("about")) user.about = m.optString("about")
                if (m.has("avatar")) user.avatar = m.optString("avatar")
                send(ws, obj("t" to "profile_ok", "name" to user.name, "avatar" to user.avatar, "about" to user.about))
            }
            "block" -> { user.blocked.add(m.optString("phone")); send(ws, blocks(user)) }
            "unblock" -> { user.blocked.remove(m.optString("phone")); send(ws, blocks(user)) }
            "report" -> {
                reports.add(obj("from" to me, "phone" to m.optString("phone"), "reason" to m.optString("reason"), "samples" to m.opt("samples")))
                send(ws, obj("t" to "report_ok"))
            }
            "gcreate" -> {
                val name = m.optString("name").trim()
                if (name.isEmpty()) return gerr(ws, "no_name")
                val others = strings(m.optJSONArray("members")).filter { it != me }.distinct()
                val unknown = others.filter { it !in users }
                if (unknown.isNotEmpty()) return gerr(ws, "not_registered", unknown)
                if (others.isEmpty()) return gerr(ws, "no_members")
                if (others.size + 1 > MAX_MEMBERS) return gerr(ws, "full")
                val gid = newId()
                val g = Group(name, me, (listOf(me) + others).toMutableList())
                groups[gid] = g
                sendGroup(gid, g)
            }
            "gadd" -> {
                val gid = m.optString("gid")
                val g = groups[gid] ?: return
                val phone = m.optString("phone")
                if (g.owner != me) return gerr(ws, "not_owner")
                if (phone !in users) return gerr(ws, "not_registered", listOf(phone))
                if (g.members.size >= MAX_MEMBERS) return gerr(ws, "full")
                if (phone in g.members) return
                g.members.add(phone)
                sendGroup(gid, g)
            }
            "gremove" -> {
                val gid = m.optString("gid")
                val g = groups[gid] ?: return
                val phone = m.optString("phone")
                if (g.owner != me) return gerr(ws, "not_owner")
                if (!g.members.remove(phone)) return
                deliver(phone, obj("t" to "group_removed", "gid" to gid))
                sendGroup(gid, g)
            }
            "gleave" -> {
                val gid = m.optString("gid")
                val g = groups[gid] ?: return
                if (!g.members.remove(me)) return
                if (g.owner == me && g.members.isNotEmpty()) g.owner = g.members[0]
                deliver(me, obj("t" to "group_removed", "gid" to gid))
                sendGroup(gid, g)
            }
            "status_post" -> {
                statuses.getOrPut(me) { mutableListOf() }.add(
                    obj("id" to newId(), "fid" to m.optString("fid"), "caption" to m.optString("caption"), "ts" to System.currentTimeMillis())
                )
                send(ws, obj("t" to "status_ok"))
            }
            "status_get" -> {
                val items = JSONArray()
                (strings(m.optJSONArray("phones")) + me).distinct().forEach { p ->
                    val u = users[p] ?: return@forEach
                    items.put(obj("phone" to p, "name" to u.name, "avatar" to u.avatar, "list" to JSONArray(statuses[p] ?: emptyList<JSONObject>())))
                }
                send(ws, obj("t" to "statuses", "items" to items))
            }
            "status_del" -> {
                statuses[me]?.removeAll { it.optString("id") == id }
                send(ws, obj("t" to "status_ok"))
            }
            "call" -> {
                val to = m.optString("to")
                if (to !in online) return send(ws, obj("t" to "call_end", "id" to id, "reason" to "offline"))
                if (calls.values.any { it.has(me) || it.has(to) }) return send(ws, obj("t" to "call_end", "id" to id, "reason" to "busy"))
                calls[id] = Call(me, to)
                send(ws, obj("t" to "call_ringing", "id" to id))
                tell(to, obj("t" to "call", "id" to id, "from" to me, "name" to user.name, "video" to m.optBoolean("video")))
            }
            "call_accept" -> calls[id]?.let { it.accepted = true; tell(it.caller, obj("t" to "call_accept", "id" to id)) }
            "call_end" -> calls.remove(id)?.let { tell(it.other(me), obj("t" to "call_end", "id" to id, "reason" to m.optString("reason"))) }
            "call_video" -> calls[id]?.let { tell(it.other(me), obj("t" to "call_video", "id" to id, "on" to m.optBoolean("on"))) }
        }
    }

    private fun auth(c: Conn, ws: WebSocket, m: JSONObject) {
        val phone = m.optString("phone")
        val known = users[phone]
        if (known != null && known.pin != m.optString("pin")) return send(ws, obj("t" to "auth_fail"))
        val u = known ?: User(m.optString("pin"), m.optString("name")).also { users[phone] = it }
        c.phone = phone
        online[phone] = ws
        send(ws, obj("t" to "auth_ok", "name" to u.name, "avatar" to u.avatar, "about" to u.about))
        send(ws, blocks(u))
        queues.remove(phone)?.forEach { ws.send(it) }
    }

    @Synchronized
    private fun onBinary(c: Conn, bytes: ByteString) {
        val me = c.phone ?: return
        calls.values.firstOrNull { it.has(me) }?.let { online[it.other(me)]?.send(bytes) }
    }

    @Synchronized
    private fun gone(c: Conn, ws: WebSocket) {
        val me = c.phone ?: return
        if (online[me] !== ws) return
        online.remove(me)
        val it = calls.entries.iterator()
        while (it.hasNext()) {
            val (id, call) = it.next()
            if (!call.has(me)) continue
            it.remove()
            tell(call.other(me), obj("t" to "call_end", "id" to id, "reason" to "lost"))
        }
    }

    @Synchronized
    private fun http(r: RecordedRequest): MockResponse {
        val path = r.requestUrl?.encodedPath ?: ""
        val notFound = MockResponse().setResponseCode(404)
        return when {
            r.method == "POST" && path == "/upload" -> {
                val u = users[r.getHeader("X-Phone") ?: ""]
                if (u == null || u.pin != r.getHeader("X-Pin")) return MockResponse().setResponseCode(403)
                val id = newId()
                val name = URLDecoder.decode(r.getHeader("X-Name") ?: "", "UTF-8")
                files[id] = Stored(r.body.readByteArray(), r.getHeader("X-Mime") ?: "application/octet-stream", name)
                MockResponse().setHeader("Content-Type", "application/json").setBody(obj("id" to id).toString())
            }
            r.method == "GET" && path.startsWith("/f/") -> {
                val f = files[path.removePrefix("/f/")] ?: return notFound
                MockResponse().setHeader("Content-Type", f.mime).setBody(Buffer().write(f.bytes))
            }
            r.method == "GET" && (path == "/version.json" || path == "/download/MoChat.apk") -> {
                val f = updates?.resolve(path.substringAfterLast('/'))
                if (f == null || !f.isFile) return notFound
                val mime = if (path.endsWith(".json")) "application/json" else "application/vnd.android.package-archive"
                MockResponse().setHeader("Content-Type", mime).setBody(Buffer().write(f.readBytes()))
            }
            else -> notFound
        }
    }

    private companion object { const val MAX_MEMBERS = 50 }
}
