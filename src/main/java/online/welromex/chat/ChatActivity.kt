/*
 * Shows one chat, either with a person or with a group, built entirely in code. While the screen
 * is resumed it listens to ChatClient and rebuilds the header and every message row from Store on
 * each change; opening also marks the chat read and dismisses its notification. Sending, deleting,
 * blocking, reporting, group edits and calls are handed to ChatClient or CallManager. Attachments
 * pass through request codes (11 gallery, 12 camera, 13 file, 14 microphone permission); the
 * result callbacks copy or compress the file on Media.exec and then call ChatClient.sendMedia.
 */
package online.welromex.chat

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.FileProvider
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * One chat (extra "peer": a phone, or "g:<gid>" for a group; "prefill" fills the compose
 * field; "autocall" places a call). Messages with their status, photos, files, voice,
 * delete, block / report, group info and calls.
 */
class ChatActivity : Activity() {
    private lateinit var peer: String
    /**
     * "g:abc" gives "abc"; empty for a one-to-one chat, which is how the rest of the screen tells
     * the two apart.
     */
    private val gid get() = if (peer.startsWith("g:")) peer.substring(2) else ""
    private lateinit var titleTv: TextView
    private lateinit var aboutTv: TextView
    private lateinit var avatarBox: FrameLayout
    private lateinit var list: LinearLayout
    private lateinit var scroll: ScrollView
    private lateinit var input: EditText
    private lateinit var micBtn: Button
    private val tf = SimpleDateFormat("HH:mm", Locale.getDefault())
    /**
     * Kept in a field so onPause can remove the very object onResume added.
     */
    private val listener: () -> Unit = { refresh() }

    private fun toast(s: String) = Toast.makeText(this, s, Toast.LENGTH_LONG).show()
    private fun granted(p: String) = checkSelfPermission(p) == PackageManager.PERMISSION_GRANTED

    private fun smallBtn(text: String, onClick: () -> Unit) = Button(this).apply {
        this.text = text; setOnClickListener { onClick() }
    }

    override fun onCreate(b: Bundle?) {
        super.onCreate(b); actionBar?.hide()
        // Without a peer there is no chat to show, so the screen closes at once.
        peer = intent.getStringExtra("peer") ?: run { finish(); return }
        // Makes sure the chat exists in Store before anything else reads from it.
        Store.ensureChat(peer)

        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(Color.parseColor("#ECE5DD")) }
        val head = LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL; setBackgroundColor(Color.parseColor("#1565C0")); setPadding(dp(8), dp(28), dp(8), dp(8))
        }
        avatarBox = FrameLayout(this)
        head.addView(avatarBox, LinearLayout.LayoutParams(dp(40), dp(40)).apply { rightMargin = dp(8) })
        val names = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        titleTv = TextView(this).apply { textSize = 18f; setTextColor(Color.WHITE); setTypeface(null, Typeface.BOLD) }
        aboutTv = TextView(this).apply { textSize = 12f; setTextColor(Color.parseColor("#BBDEFB")) }
        names.addView(titleTv); names.addView(aboutTv)
        head.addView(names, LinearLayout.LayoutParams(0, -2, 1f))
        // Calls exist only for one-to-one chats.
        if (gid.isEmpty()) {
            head.addView(smallBtn("📞") { call(false) })
            head.addView(smallBtn("🎥") { call(true) })
        }
        head.addView(smallBtn("⋮") { menu() })
        root.addView(head)

        list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(8), dp(8), dp(8), dp(8)) }
        scroll = ScrollView(this).apply { addView(list) }
        // Height 0 with weight 1 lets the message list take all space left between header and
        // compose row.
        root.addView(scroll, LinearLayout.LayoutParams(-1, 0, 1f))

        val compose = LinearLayout(this).apply { gravity = Gravity.CENTER_VERTICAL; setBackgroundColor(Color.WHITE) }
        compose.addView(smallBtn("📎") { attach() })
        input = EditText(this).apply {
            hint = "Message"; inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE or
                InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
        }
        compose.addView(input, LinearLayout.LayoutParams(0, -2, 1f))
        micBtn = smallBtn("🎤") { mic() }
        compose.addView(micBtn)
        compose.addView(smallBtn("Send") { send() })
        root.addView(compose)
        setContentView(root)

        intent.getStringExtra("prefill")?.let { input.setText(it) }
        // Only phone chats are looked up; groups have no single number to look up.
        if (gid.isEmpty()) ChatClient.lookup(listOf(peer))
        // b == null limits autocall to the first creation, so a recreated screen (e.g. after
        // rotation) doesn't dial again.
        if (b == null && gid.isEmpty() && intent.getBooleanExtra("autocall", false)) call(false)
    }

    override fun onResume() {
        super.onResume()
        // Tells ChatClient which chat is on screen while it is resumed.
        ChatClient.openPeer = peer
        Store.markRead(peer); Notifier.cancel(this, peer)
        ChatClient.listeners.add(listener)
        refresh()
    }

    override fun onPause() {
        super.onPause()
        // Cleared only if still ours, since another chat screen may have claimed it in the
        // meantime.
        if (ChatClient.openPeer == peer) ChatClient.openPeer = null
        ChatClient.listeners.remove(listener)
        // A recording in progress is thrown away rather than sent, and playback stops, when the
        // screen leaves the foreground.
        if (Voice.isRecording) { Voice.cancelRecording(); micBtn.text = "🎤" }
        Voice.stopPlay()
    }

    /**
     * Rebuilds everything on each change. The subtitle shows group members, "Blocked", or the
     * profile's about text, in that priority. Groups pass no avatar id, so they always get a
     * coloured disc.
     */
    private fun refresh() {
        titleTv.text = Store.displayName(peer)
        val g = if (gid.isEmpty()) null else Store.getGroup(gid)
        val prof = if (gid.isEmpty()) Store.profile(peer) else null
        aboutTv.text = when {
            g != null -> g.members.joinToString(", ") { it.name.ifEmpty { "+" + it.phone } }
            Store.isBlocked(peer) -> "Blocked"
            else -> prof?.about ?: ""
        }
        avatarBox.removeAllViews()
        avatarBox.addView(Avatars.view(this, prof?.avatar ?: "", titleTv.text.toString(), 40), FrameLayout.LayoutParams(-1, -1))
        list.removeAllViews()
        for (m in Store.messages(peer)) list.addView(row(m))
        // Posted so the scroll happens after the new rows are laid out.
        scroll.post { scroll.fullScroll(View.FOCUS_DOWN) }
    }

    private fun label(s: String, size: Float, color: Int) = TextView(this).apply { text = s; textSize = size; setTextColor(color) }

    private fun row(m: Msg): View {
        val bubble = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setPadding(dp(10), dp(6), dp(10), dp(6))
            background = GradientDrawable().apply {
                cornerRadius = dp(10).toFloat(); setColor(if (m.out) Color.parseColor("#DCF8C6") else Color.WHITE)
            }
        }
        // Sender names are shown only on incoming group messages.
        if (gid.isNotEmpty() && !m.out && m.sender.isNotEmpty())
            bubble.addView(label(m.sname.ifEmpty { "+" + m.sender }, 12f, Color.parseColor("#1565C0")).apply { setTypeface(null, Typeface.BOLD) })
        // Every attachment kind is stored under its message id, so this path serves images, files
        // and voice alike.
        val f = Media.fileFor(m.id)
        when (m.kind) {
            "image" -> {
                // Three cases: a readable local file is shown and opens on tap; an attachment
                // whose earlier download failed offers a retry; anything else asks ChatClient for
                // the file on each refresh and shows a placeholder.
                val bmp = if (f.exists()) BitmapFactory.decodeFile(f.path) else null
                if (bmp != null) bubble.addView(ImageView(this).apply {
                    scaleType = ImageView.ScaleType.CENTER_CROP; setImageBitmap(bmp)
                    setOnClickListener { Media.open(this@ChatActivity, f, m.fmime.ifEmpty { "image/jpeg" }, m.fname.ifEmpty { "photo.jpg" }) }
                }, LinearLayout.LayoutParams(dp(220), dp(220)))
                else if (m.fid.isNotEmpty() && ChatClient.failedDl.contains(m.id))
                    bubble.addView(label("📷 Photo did not download. Tap to retry", 15f, Color.BLACK).apply {
                        setOnClickListener { ChatClient.ensureMedia(m.id, m.fid) { if (!it) toast("Download failed") } }
                    })
                else {
                    if (m.fid.isNotEmpty()) ChatClient.ensureMedia(m.id, m.fid)
                    bubble.addView(label("📷 Photo…", 15f, Color.BLACK))
                }
            }
            "file" -> bubble.addView(label("📎 ${m.fname} (${Media.fmtSize(m.fsize)})", 15f, Color.BLACK).apply {
                setOnClickListener { withFile(m) { Media.open(this@ChatActivity, f, m.fmime, m.fname) } }
            })
            "voice" -> bubble.addView(label("${if (Voice.playingId == m.id) "■" else "▶"} 🎤 ${m.dur / 60}:${"%02d".format(m.dur % 60)}",
                15f, Color.BLACK).apply {
                // Playback reports back through refresh so the ▶ / ■ mark follows it.
                setOnClickListener { withFile(m) { Voice.toggle(m.id, f) { refresh() } } }
            })
            else -> bubble.addView(label(m.text, 15f, Color.BLACK))
        }
        // Only our own messages show a status: "pending" reads as sending, any status starting
        // with "failed" as failed, anything else as stored.
        val st = when {
            !m.out -> ""
            m.status == "pending" -> " · sending"
            m.status.startsWith("failed") -> " · failed"
            else -> " · " + m.status
        }
        bubble.addView(label(tf.format(Date(m.ts)) + st, 11f, Color.GRAY))
        bubble.setOnLongClickListener { deleteMenu(m); true }
        return LinearLayout(this).apply {
            gravity = if (m.out) Gravity.END else Gravity.START; setPadding(0, dp(3), 0, dp(3))
            // The 48 dp gap on the far side keeps sent and received bubbles visibly apart.
            addView(bubble, LinearLayout.LayoutParams(-2, -2).apply { if (m.out) leftMargin = dp(48) else rightMargin = dp(48) })
        }
    }

    /** Run [then] once the message's attachment is here, fetching it first if needed. */
    private fun withFile(m: Msg, then: () -> Unit) {
        // A failed fetch shows a toast and never runs [then].
        if (Media.fileFor(m.id).exists()) then()
        else ChatClient.ensureMedia(m.id, m.fid) { if (it) then() else toast("Download failed") }
    }

    private fun deleteMenu(m: Msg) {
        // Delete for everyone is offered only for our own messages that have left "pending"; item
        // 0 is always Delete for me.
        val items = if (m.out && m.status != "pending") arrayOf("Delete for me", "Delete for everyone") else arrayOf("Delete for me")
        AlertDialog.Builder(this).setItems(items) { _, i ->
            if (i == 0) ChatClient.deleteForMe(peer, m) else ChatClient.deleteForEveryone(peer, m)
        }.show()
    }

    private fun send() {
        val t = input.text.toString().trim()
        // Whitespace-only input is ignored; the field is cleared only after a send.
        if (t.isEmpty()) return
        ChatClient.send(peer, t); input.setText("")
    }

    private fun call(video: Boolean) {
        // The call screen opens even if CallManager ignored the call or couldn't send it; that
        // screen closes itself once the call is idle.
        CallManager.call(peer, video)
        startActivity(Intent(this, CallActivity::class.java))
    }

    private fun menu() {
        val g = gid
        // Items are matched by their label below, so the labels here and in the when branches must
        // stay identical.
        val items = if (g.isEmpty()) arrayOf(if (Store.isBlocked(peer)) "Unblock" else "Block", "Report", "Delete chat")
                    else arrayOf("Group info", "Leave group", "Delete chat")
        AlertDialog.Builder(this).setItems(items) { _, i ->
            when (items[i]) {
                "Block", "Unblock" -> ChatClient.blockUser(peer, !Store.isBlocked(peer))
                "Report" -> report()
                "Group info" -> groupInfo()
                "Leave group" -> { ChatClient.leaveGroup(g); finish() }
                "Delete chat" -> AlertDialog.Builder(this).setTitle("Delete this chat?")
                    .setPositiveButton("Delete") { _, _ -> Store.deleteChat(peer); ChatClient.notifyChanged(); finish() }
                    .setNegativeButton("Cancel", null).show()
            }
        }.show()
    }

    private fun report() {
        val reason = EditText(this).apply { hint = "What is wrong?" }
        AlertDialog.Builder(this).setTitle("Report ${Store.displayName(peer)}").setView(reason)
            .setPositiveButton("Report") { _, _ ->
                val samples = Store.messages(peer).filter { !it.out }.takeLast(5).map { it.text }
                ChatClient.reportUser(peer, reason.text.toString().trim().ifEmpty { "spam" }, samples)
            }.setNegativeButton("Cancel", null).show()
    }

    private fun groupInfo() {
        val g = Store.getGroup(gid) ?: run { toast("Group details are not loaded yet"); return }
        // Owner rights are decided by comparing the group's owner with our own phone.
        val owner = g.owner == Store.phone
        val rows = g.members.map { (it.name.ifEmpty { "+" + it.phone }) + (if (it.phone == g.owner) " (owner)" else "") }
        val d = AlertDialog.Builder(this).setTitle(g.name)
            .setItems(rows.toTypedArray()) { _, i ->
                val mem = g.members[i]
                // Only the owner can remove members, and never themselves; taps by other members
                // do nothing.
                if (owner && mem.phone != Store.phone) AlertDialog.Builder(this).setTitle("Remove ${rows[i]}?")
                    .setPositiveButton("Remove") { _, _ -> ChatClient.removeMember(g.gid, mem.phone) }
                    .setNegativeButton("Cancel", null).show()
            }
            .setNegativeButton("Close", null)
        if (owner) d.setPositiveButton("Add member") { _, _ ->
            val ph = EditText(this).apply { hint = "Phone number"; inputType = InputType.TYPE_CLASS_PHONE }
            AlertDialog.Builder(this).setTitle("Add member").setView(ph)
                .setPositiveButton("Add") { _, _ -> ChatClient.addMember(g.gid, Config.normalize(ph.text.toString())) }
                .setNegativeButton("Cancel", null).show()
        }
        d.show()
    }

    // ---- attachments ----
    private fun attach() {
        AlertDialog.Builder(this).setItems(arrayOf("Photo from gallery", "Take a photo", "File")) { _, i ->
            when (i) {
                0 -> startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), 11)
                // Without camera permission, request 12 is asked first, and its result opens the
                // camera.
                1 -> if (granted(Manifest.permission.CAMERA)) camera() else requestPermissions(arrayOf(Manifest.permission.CAMERA), 12)
                else -> startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("*/*")
                    .addCategory(Intent.CATEGORY_OPENABLE), 13)
            }
        }.show()
    }

    private fun camera() {
        try {
            // The shot always goes to the same file, deleted first so an old picture is never sent
            // for a cancelled shot.
            val shot = File(Media.dir, "cam_shot.jpg").apply { delete() }
            // This authority must match the FileProvider the app declares, or getUriForFile throws
            // and the toast below is shown.
            val uri = FileProvider.getUriForFile(this, "online.welromex.chat.fileprovider", shot)
            startActivityForResult(Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, uri)
                .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION), 12)
        } catch (e: Exception) { toast("Could not open the camera") }
    }

    override fun onRequestPermissionsResult(req: Int, perms: Array<out String>, res: IntArray) {
        // Only the first result is checked, since each of these requests asks for one permission.
        if (res.firstOrNull() != PackageManager.PERMISSION_GRANTED) return
        if (req == 12) camera() else if (req == 14) mic()
    }

    override fun onActivityResult(req: Int, res: Int, d: Intent?) {
        super.onActivityResult(req, res, d)
        // Cancelled pickers and cameras send nothing.
        if (res != RESULT_OK) return
        val uri = d?.data
        when (req) {
            // The camera result carries no data, so uri is null, which sendPhoto takes to mean the
            // shot file.
            11, 12 -> sendPhoto(uri)
            13 -> if (uri != null) sendFile(uri)
        }
    }

    /** A picked photo (uri) or the camera's shot (null), shrunk and sent. */
    private fun sendPhoto(uri: Uri?) = Media.exec.execute {
        val src = File(Media.dir, "pick_${System.nanoTime()}")
        val got = if (uri != null) Media.copyUri(uri, src) else File(Media.dir, "cam_shot.jpg").renameTo(src)
        val out = File(Media.dir, "img_${System.nanoTime()}.jpg")
        if (got && Media.compressImage(src, out)) {
            val name = if (uri != null) Media.info(uri).first else "photo.jpg"
            ChatClient.sendMedia(peer, "image", out, name, "image/jpeg", out.length(), 0)
        } else runOnUiThread { toast("Could not read that photo") }
        // The uncompressed copy is always removed, whether or not sending went ahead.
        src.delete()
    }

    private fun sendFile(uri: Uri) = Media.exec.execute {
        val (name, size) = Media.info(uri)
        val tooBig = "Files up to ${Media.fmtSize(Media.MAX_FILE)} can be sent"
        // The size the provider reports is checked first, and the copied length again below, so an
        // oversized file is refused either way.
        if (size > Media.MAX_FILE) { runOnUiThread { toast(tooBig) }; return@execute }
        val tmp = File(Media.dir, "up_${System.nanoTime()}")
        if (!Media.copyUri(uri, tmp)) { runOnUiThread { toast("Could not read that file") }; return@execute }
        if (tmp.length() > Media.MAX_FILE) { tmp.delete(); runOnUiThread { toast(tooBig) }; return@execute }
        // Falls back to a generic binary type when the provider gives none.
        val mime = contentResolver.getType(uri) ?: "application/octet-stream"
        ChatClient.sendMedia(peer, "file", tmp, name, mime, tmp.length(), 0)
    }

    private fun mic() {
        // The button toggles: while recording it stops and sends, and otherwise it starts
        // recording once RECORD_AUDIO is granted (request 14).
        if (Voice.isRecording) {
            micBtn.text = "🎤"
            // A null result means the clip was too short, so nothing is sent.
            val r = Voice.stopRecording() ?: run { toast("Too short: record for at least a second"); return }
            ChatClient.sendMedia(peer, "voice", r.first, "voice.m4a", "audio/mp4", r.first.length(), r.second)
        } else if (!granted(Manifest.permission.RECORD_AUDIO)) requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), 14)
        else if (Voice.startRecording(this)) micBtn.text = "■ Stop"
        else toast("Could not start recording")
    }
}
