package online.welromex.chat

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/** On-device store: chats + messages + peers + blocklist + session. */
object Store {
    /**
     * init must run before any other member; until then sp is unset and every access throws.
     */
    private lateinit var sp: SharedPreferences
    fun init(c: Context) { sp = c.getSharedPreferences("mochat", Context.MODE_PRIVATE) }

    var phone: String
        get() = sp.getString("phone", "") ?: ""
        set(v) { sp.edit().putString("phone", v).apply() }
    var name: String
        get() = sp.getString("name", "") ?: ""
        set(v) { sp.edit().putString("name", v).apply() }
    var pin: String
        get() = sp.getString("pin", "") ?: ""
        set(v) { sp.edit().putString("pin", v).apply() }

    // own profile cache (avatar + about text)
    var myAvatar: String
        get() = sp.getString("myAvatar", "") ?: ""
        set(v) { sp.edit().putString("myAvatar", v).apply() }
    var myAbout: String
        get() = sp.getString("myAbout", "") ?: ""
        set(v) { sp.edit().putString("myAbout", v).apply() }

    // local blocked-list cache (comma separated phones)
    @Synchronized fun blocked(): Set<String> =
        (sp.getString("blocked", "") ?: "").split(",").filter { it.isNotEmpty() }.toSet()
    fun isBlocked(p: String) = blocked().contains(p)
    @Synchronized fun setBlocked(list: Collection<String>) {
        // This is read back by blocked(), which splits on commas and drops empty pieces.
        sp.edit().putString("blocked", list.joinToString(",")).apply()
    }

    /**
     * Chats, profiles, groups, the blocklist and seen statuses survive logout.
     */
    fun clearLogin() {
        sp.edit().remove("phone").remove("name").remove("pin")
            .remove("myAvatar").remove("myAbout").apply()
    }

    @Synchronized private fun chats(): JSONObject =
        JSONObject(sp.getString("chats", "{}"))
    @Synchronized private fun save(j: JSONObject) { sp.edit().putString("chats", j.toString()).apply() }

    /**
     * Side effect: a missing peer gets an empty chat inserted into all. It is persisted only if
     * the caller then saves.
     */
    private fun chatOf(all: JSONObject, peer: String): JSONObject =
        all.optJSONObject(peer) ?: JSONObject().put("name", "").put("msgs", JSONArray()).also { all.put(peer, it) }

    @Synchronized fun ensureChat(peer: String) { val a = chats(); chatOf(a, peer); save(a) }

    /** returns true if inserted (not a duplicate) */
    @Synchronized fun addMsg(
        peer: String, peerName: String?, id: String, out: Boolean, text: String,
        ts: Long, status: String,
        kind: String = "text", fid: String = "", fname: String = "",
        fsize: Long = 0, fmime: String = "", dur: Int = 0,
        sender: String = "", sname: String = ""
    ): Boolean {
        val all = chats(); val c = chatOf(all, peer); val arr = c.getJSONArray("msgs")
        // A duplicate id returns before anything is written, so name and unread are left as they
        // were. A tombstoned row keeps its id, so a redelivered copy of a deleted message is still
        // rejected here.
        for (i in 0 until arr.length()) if (arr.getJSONObject(i).getString("id") == id) return false
        if (!peerName.isNullOrEmpty()) c.put("name", peerName)
        // unread counter: only incoming messages, and not for the chat
        // currently open on screen
        if (!out && status == "in" && ChatClient.openPeer != peer)
            c.put("unread", c.optInt("unread", 0) + 1)
        arr.put(JSONObject().put("id", id).put("out", out).put("text", text)
            .put("ts", ts).put("status", status)
            .put("kind", kind).put("fid", fid).put("fname", fname)
            .put("fsize", fsize).put("fmime", fmime).put("dur", dur)
            .put("sender", sender).put("sname", sname))
        save(all); return true
    }
    @Synchronized fun setStatus(id: String, status: String) {
        val all = chats()
        for (k in all.keys()) { val arr = all.getJSONObject(k).getJSONArray("msgs")
            for (i in 0 until arr.length()) { val m = arr.getJSONObject(i)
                if (m.getString("id") == id) {
                    // a 'delivered' status is never downgraded back to 'sent'
                    if (m.getString("status") == "delivered" && status == "sent") return
                    // Only the first row with this id is changed, in key order, and the search
                    // stops there.
                    m.put("status", status); save(all); return } } }
    }
    /** attach the server file-id to a message */
    @Synchronized fun setFid(id: String, fid: String) {
        val all = chats()
        for (k in all.keys()) { val arr = all.getJSONObject(k).getJSONArray("msgs")
            for (i in 0 until arr.length()) { val m = arr.getJSONObject(i)
                if (m.getString("id") == id) { m.put("fid", fid); save(all); return } } }
    }
    /** drop one message from a peer's chat */
    @Synchronized fun deleteMsg(peer: String, id: String) {
        val all = chats(); val arr = all.optJSONObject(peer)?.getJSONArray("msgs") ?: return
        for (i in 0 until arr.length()) if (arr.getJSONObject(i).getString("id") == id) {
            // Returning right after remove means the shift of later indices is never walked over.
            arr.remove(i); save(all); return } }
    /**
     * Soft-delete: replace a message's content with a tombstone, keeping the
     * row in place. With [fromPeer] set, only an incoming message in that
     * peer's chat may be deleted; with [fromPhone] also set, a message whose
     * sender is known must have been sent by that phone.
     */
    @Synchronized fun markDeleted(id: String, fromPeer: String?, fromPhone: String? = null): Boolean {
        val all = chats()
        for (p in all.keys()) {
            val arr = all.getJSONObject(p).getJSONArray("msgs")
            for (i in 0 until arr.length()) {
                val m = arr.getJSONObject(i)
                if (m.getString("id") != id) continue
                if (fromPeer != null) {
                    // The owner check runs only when fromPeer is given. With fromPeer null, any
                    // row with this id, incoming or outgoing, is tombstoned.
                    if (p != fromPeer || m.getBoolean("out")) return false   // must be an incoming row of that chat
                    val sd = m.optString("sender", "")
                    // group: a known sender must match the requesting phone
                    if (fromPhone != null && sd.isNotEmpty() && sd != fromPhone) return false
                }
                // Only content fields are reset. id, out, ts, status, sender and sname stay, so
                // the row keeps its place and order.
                m.put("text", "🚫 This message was deleted").put("kind", "text")
                    .put("fid", "").put("fname", "").put("fsize", 0)
                    .put("fmime", "").put("dur", 0)
                save(all); return true
            }
        }
        return false
    }
    @Synchronized fun messages(peer: String): List<Msg> {
        val arr = chats().optJSONObject(peer)?.getJSONArray("msgs") ?: return emptyList()
        return (0 until arr.length()).map {
            val m = arr.getJSONObject(it)
            Msg(m.getString("id"), m.getBoolean("out"), m.getString("text"), m.getLong("ts"),
                m.getString("status"),
                m.optString("kind", "text"), m.optString("fid", ""), m.optString("fname", ""),
                m.optLong("fsize", 0), m.optString("fmime", ""), m.optInt("dur", 0),
                m.optString("sender", ""), m.optString("sname", ""))
        }
    }

    /** every outgoing message still pending, paired with its peer */
    @Synchronized fun pending(): List<Pair<String, Msg>> {
        val all = chats()
        val res = ArrayList<Pair<String, Msg>>()
        for (p in all.keys())
            // messages() re-enters the same monitor. JVM locks are reentrant, so this cannot
            // deadlock.
            for (m in messages(p))
                if (m.out && m.status == "pending") res.add(p to m)
        return res
    }

    @Synchronized fun peers(): List<Peer> {
        val all = chats(); val res = ArrayList<Peer>()
        for (p in all.keys()) {
            val c = all.getJSONObject(p); val arr = c.getJSONArray("msgs")
            val last = if (arr.length() > 0) arr.getJSONObject(arr.length() - 1) else null
            res.add(Peer(p, c.optString("name", ""), last?.getString("text") ?: "",
                last?.getLong("ts") ?: c.optLong("created", 0), c.optInt("unread", 0)))
        }
        // A chat with no messages sorts by its "created" stamp, or by 0 if it was never named,
        // which puts it last.
        return res.sortedByDescending { it.ts }
    }

    /** the chat was opened — clear its unread badge */
    @Synchronized fun markRead(peer: String) {
        val all = chats(); val c = all.optJSONObject(peer) ?: return
        if (c.optInt("unread", 0) > 0) { c.put("unread", 0); save(all) }
    }

    /** call log, rebuilt from persisted call-event messages (ids starting
     *  with "call-"). Newest first. */
    @Synchronized fun calls(): List<CallRec> {
        val all = chats(); val res = ArrayList<CallRec>()
        for (p in all.keys()) {
            val c = all.getJSONObject(p); val arr = c.getJSONArray("msgs")
            for (i in 0 until arr.length()) {
                val m = arr.getJSONObject(i); val id = m.getString("id")
                if (id.startsWith("call-"))
                    // Only ids with the "call-" prefix count. The "📞 " prefix is stripped from the
                    // text for display.
                    res.add(CallRec(p, c.optString("name", ""), id, m.optBoolean("out"),
                        m.optString("text", "").removePrefix("📞 ").trim(), m.optLong("ts")))
            }
        }
        return res.sortedByDescending { it.ts }
    }

    /** ids of statuses already seen */
    @Synchronized fun statusSeen(id: String): Boolean =
        (sp.getString("seen_status", "") ?: "").split(",").contains(id)
    // keeps only the most recent 300 ids
    @Synchronized fun markStatusSeen(id: String) {
        val l = (sp.getString("seen_status", "") ?: "").split(",").filter { it.isNotEmpty() }.toMutableList()
        if (!l.contains(id)) l.add(id)
        // The list is capped at the newest 300 ids. With 300 stored, adding one drops the oldest,
        // so an id seen long ago reads as unseen again.
        sp.edit().putString("seen_status", l.takeLast(300).joinToString(",")).apply()
    }

    /** display name for a title bar: the chat's name, else "Group" for
     *  group chats (key "g:<id>"), else +phone */
    fun displayName(peer: String): String {
        val n = chats().optJSONObject(peer)?.optString("name", "") ?: ""
        // For example, an unnamed peer "15551234" shows as "+15551234".
        return n.ifEmpty { if (peer.startsWith("g:")) "Group" else "+" + peer }
    }

    /** drop the whole thread and every attachment file cached for it */
    @Synchronized fun deleteChat(peer: String) {
        val all = chats()
        val arr = all.optJSONObject(peer)?.getJSONArray("msgs")
        if (arr != null) for (i in 0 until arr.length()) {
            val mid = arr.getJSONObject(i).getString("id")
            // Cached files are keyed by message id. They are removed before the thread, while the
            // ids can still be read.
            Media.fileFor(mid).delete()
        }
        all.remove(peer); save(all)
    }

    // ---- peer profiles (phone -> {name,avatar,about}) ----
    @Synchronized private fun profs(): JSONObject = JSONObject(sp.getString("profiles", "{}"))
    /** Merge new profile fields into the stored profile (null fields and an empty name are skipped). */
    @Synchronized fun saveProfile(phone: String, name: String?, avatar: String?, about: String?) {
        val all = profs()
        // A first-time profile starts with all three fields empty, so profile() never sees a
        // missing key.
        val o = all.optJSONObject(phone) ?: JSONObject().put("name", "").put("avatar", "").put("about", "")
        // An empty name never overwrites a stored one. An empty avatar or about does overwrite.
        if (!name.isNullOrEmpty()) o.put("name", name)
        if (avatar != null) o.put("avatar", avatar)
        if (about != null) o.put("about", about)
        all.put(phone, o)
        sp.edit().putString("profiles", all.toString()).apply()
    }
    @Synchronized fun profile(phone: String): Profile? =
        profs().optJSONObject(phone)?.let {
            Profile(phone, it.optString("name", ""),
                    it.optString("avatar", ""), it.optString("about", "")) }

    // ---- cached groups ----
    @Synchronized private fun groups(): JSONObject = JSONObject(sp.getString("groups", "{}"))
    @Synchronized fun saveGroup(gid: String, name: String, owner: String, members: JSONArray) {
        val g = groups()
        // This replaces the whole entry. Each element of members must be an object with "phone",
        // or getGroup throws.
        g.put(gid, JSONObject().put("name", name).put("owner", owner).put("members", members))
        sp.edit().putString("groups", g.toString()).apply()
    }
    @Synchronized fun removeGroup(gid: String) {
        val g = groups(); g.remove(gid); sp.edit().putString("groups", g.toString()).apply()
    }
    @Synchronized fun getGroup(gid: String): Group? =
        groups().optJSONObject(gid)?.let { o ->
            val arr = o.getJSONArray("members")
            val ms = (0 until arr.length()).map { arr.getJSONObject(it).let { mo ->
                GMember(mo.getString("phone"), mo.optString("name", "")) } }
            Group(gid, o.getString("name"), o.getString("owner"), ms)
        }

    /** name a chat only while it has no name of its own (its display name is still +phone) */
    @Synchronized fun nameIfUnnamed(peer: String, name: String) {
        if (name.isNotEmpty() && displayName(peer).startsWith("+")) setChatName(peer, name)
    }

    /** set a chat's name, stamping its creation time on first use */
    @Synchronized fun setChatName(peer: String, name: String) {
        val a = chats(); val c = chatOf(a, peer); c.put("name", name)
        // The stamp is set only once, so renaming never moves the chat in peers().
        if (!c.has("created")) c.put("created", System.currentTimeMillis())  // sort time while the chat has no messages
        save(a)
    }
}
