/*
 * Builds the whole start screen in code and rebuilds it from scratch whenever ChatClient notifies
 * its listeners while the activity is resumed. build() chooses the sign-in form when no phone is
 * stored or the client state is "authfail". Otherwise it shows the main view: the connection line,
 * an optional reliability prompt, action buttons, statuses, chats from Store.peers and the call
 * log. Sign-in saves phone, name and PIN to Store, then starts the service and the client. A
 * status photo comes back through onActivityResult, which copies, compresses and uploads it on
 * Media.exec before posting it.
 */
package online.welromex.chat

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.widget.Button
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The start screen: sign-in while there is no login (or the relay refused the PIN), else the
 * connection state, statuses, chats and calls.
 */
class MainActivity : Activity() {
    /**
     * Day/month and 24-hour time in the default locale, used for the call list, e.g. 05/03 14:07.
     */
    private val tf = SimpleDateFormat("dd/MM HH:mm", Locale.getDefault())
    /**
     * Kept as one field so onPause removes the same instance onResume added; a fresh lambda would
     * not match on removal.
     */
    private val listener: () -> Unit = { build() }
    private val brand = Color.parseColor("#1565C0")

    private fun toast(s: String) = Toast.makeText(this, s, Toast.LENGTH_LONG).show()
    /**
     * A refused PIN counts as signed out even with a stored phone, so the form comes back with the
     * refusal message.
     */
    private fun signedIn() = Store.phone.isNotEmpty() && ChatClient.state != "authfail"

    private fun btn(text: String, onClick: () -> Unit) = Button(this).apply {
        this.text = text; setTextColor(Color.WHITE)
        background = GradientDrawable().apply { cornerRadius = dp(20).toFloat(); setColor(brand) }
        setOnClickListener { onClick() }
    }

    private fun label(s: String, size: Float, color: Int, bold: Boolean = false) = TextView(this).apply {
        text = s; textSize = size; setTextColor(color); if (bold) setTypeface(null, Typeface.BOLD)
    }

    override fun onCreate(b: Bundle?) {
        super.onCreate(b); actionBar?.hide()
        // The service is started here only when a login is already stored; otherwise the sign-in
        // button starts it.
        if (Store.phone.isNotEmpty()) ChatService.start(this)
        // Posting notifications is a runtime permission from API 33 onward.
        if (Build.VERSION.SDK_INT >= 33) requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
        // Only on a fresh create; after recreation from saved state the launch intent's link was
        // already handled.
        if (b == null) intent?.data?.let { Links.open(this, it) }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // A link delivered to an already running instance arrives here rather than in onCreate.
        intent.data?.let { Links.open(this, it) }
    }

    override fun onResume() {
        super.onResume()
        ChatClient.listeners.add(listener)
        // Reset so an online state seen on resume counts as a new transition and statuses and the
        // update check are requested again.
        wasOnline = false
        build()
        Updater.resumePending(this)
    }

    override fun onPause() { super.onPause(); ChatClient.listeners.remove(listener) }

    /** Statuses and updates are asked for when the screen shows online: on resume, or once it connects. */
    private var wasOnline = false

    /**
     * Replaces the whole content view on each call. Text typed into the sign-in fields is lost on
     * a redraw, apart from phone and name, which are prefilled from Store.
     */
    private fun build() {
        val online = ChatClient.state == "online"
        // Fires only on the edge into online: the sequence connecting, online, online requests
        // once.
        if (online && !wasOnline) { ChatClient.requestStatuses(); Updater.check(this) }
        wasOnline = online
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setBackgroundColor(Color.WHITE); setPadding(dp(16), dp(32), dp(16), dp(16))
        }
        root.addView(label("MoChat", 26f, brand, true))
        if (signedIn()) main(root) else signIn(root)
        setContentView(ScrollView(this).apply { isFillViewport = true; addView(root) })
    }

    private fun signIn(root: LinearLayout) {
        if (ChatClient.state == "authfail")
            root.addView(label("The relay refused this PIN for +${Store.phone}. Check it and sign in again.", 14f, Color.RED))
        val phone = EditText(this).apply { hint = "Phone number"; inputType = InputType.TYPE_CLASS_PHONE; setText(Store.phone) }
        val name = EditText(this).apply { hint = "Your name"; inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS; setText(Store.name) }
        val pin = EditText(this).apply { hint = "PIN"; inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD }
        for (v in listOf(phone, name, pin)) root.addView(v)
        root.addView(btn("Sign in") {
            val p = Config.normalize(phone.text.toString()); val n = name.text.toString().trim(); val k = pin.text.toString().trim()
            // A number under 9 characters after normalizing, or an empty name or PIN, keeps the
            // form up and stores nothing.
            if (p.length < 9 || n.isEmpty() || k.isEmpty()) { toast("Enter your phone number, name and PIN"); return@btn }
            Store.phone = p; Store.name = n; Store.pin = k
            // A client left in the refused state is stopped before it is started again with the
            // newly stored credentials.
            if (ChatClient.state == "authfail") ChatClient.stop()
            ChatService.start(this); ChatClient.start(); build()
        }, LinearLayout.LayoutParams(-1, dp(48)).apply { topMargin = dp(12) })
    }

    private fun main(root: LinearLayout) {
        // Any state not listed, including unknown ones, shows as offline; "authfail" never reaches
        // here because signedIn() routes it to the form.
        val state = when (ChatClient.state) {
            "online" -> "● Online"; "connecting" -> "Connecting…"; "nowifi" -> "No Wi-Fi: connect to WelroMex WiFi"
            else -> "Offline, retrying"
        }
        root.addView(label("+${Store.phone}   $state", 13f, Color.DKGRAY))
        // The prompt appears only while Reliability reports something needing attention, and it
        // opens the settings screen.
        if (Reliability.needsAttention(this)) root.addView(btn("⚠ Messages may be late. Tap to make MoChat reliable") {
            startActivity(Intent(this, ReliableActivity::class.java))
        }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(8) })

        val actions = LinearLayout(this)
        // Bound method references and lambdas share one list of label-to-action pairs; each
        // becomes a 44dp button in a horizontally scrolling row.
        for ((t, f) in listOf<Pair<String, () -> Unit>>("New chat" to ::newChat, "New group" to ::newGroup,
                "Profile" to { startActivity(Intent(this, ProfileActivity::class.java)) },
                "Marketplace" to { startActivity(Intent(this, MarketActivity::class.java)) }, "Sign out" to ::signOut))
            actions.addView(btn(t, f), LinearLayout.LayoutParams(-2, dp(44)).apply { rightMargin = dp(6) })
        root.addView(HorizontalScrollView(this).apply { addView(actions) }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(8) })

        root.addView(label("Status", 18f, brand, true).apply { setPadding(0, dp(16), 0, dp(4)) })
        val st = LinearLayout(this)
        // The user's own entry is found by phone. Without one, the button posts a new status; with
        // one, it opens the viewer and a separate + button posts another.
        val mine = ChatClient.statusUsers.firstOrNull { it.phone == Store.phone }
        st.addView(btn(if (mine == null) "＋ My status" else "My status") {
            if (mine == null) pickStatus() else viewStatus(Store.phone)
        }, LinearLayout.LayoutParams(-2, dp(44)).apply { rightMargin = dp(6) })
        if (mine != null) st.addView(btn("＋") { pickStatus() }, LinearLayout.LayoutParams(-2, dp(44)).apply { rightMargin = dp(6) })
        for (u in ChatClient.statusUsers) if (u.phone != Store.phone) {
            // A contact is marked with a dot, bold and the brand colour if any of their items is
            // not yet marked seen in Store.
            val unseen = u.list.any { !Store.statusSeen(it.id) }
            // An empty name falls back to +phone.
            st.addView(label((if (unseen) "● " else "") + u.name.ifEmpty { "+" + u.phone }, 15f, if (unseen) brand else Color.GRAY, unseen).apply {
                setPadding(dp(10), dp(10), dp(10), dp(10)); setOnClickListener { viewStatus(u.phone) }
            })
        }
        root.addView(HorizontalScrollView(this).apply { addView(st) })

        root.addView(label("Chats", 18f, brand, true).apply { setPadding(0, dp(16), 0, dp(4)) })
        val peers = Store.peers()
        if (peers.isEmpty()) root.addView(label("No chats yet. Tap New chat.", 14f, Color.GRAY))
        for (p in peers) {
            val row = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL; setPadding(0, dp(8), 0, dp(8))
                setOnClickListener { startActivity(Intent(this@MainActivity, ChatActivity::class.java).putExtra("peer", p.phone)) }
            }
            val top = LinearLayout(this).apply { gravity = Gravity.CENTER_VERTICAL }
            // Weight 1 with zero width lets the name take the remaining space, pushing the unread
            // badge to the right end.
            top.addView(label(Store.displayName(p.phone), 16f, Color.BLACK, true), LinearLayout.LayoutParams(0, -2, 1f))
            // The badge appears only for a positive count; the spaces pad the number inside the
            // rounded green background.
            if (p.unread > 0) top.addView(label(" ${p.unread} ", 13f, Color.WHITE, true).apply {
                background = GradientDrawable().apply { cornerRadius = dp(10).toFloat(); setColor(Color.parseColor("#2E7D32")) }
            })
            row.addView(top)
            row.addView(label(p.last, 14f, Color.DKGRAY).apply { maxLines = 1 })
            root.addView(row)
        }

        val calls = Store.calls()
        if (calls.isNotEmpty()) root.addView(label("Calls", 18f, brand, true).apply { setPadding(0, dp(16), 0, dp(4)) })
        // Each row reads as name, text and time, e.g. "Bob: Missed call   05/03 14:07"; an empty
        // name falls back to +peer.
        for (c in calls) root.addView(label("${c.name.ifEmpty { "+" + c.peer }}: ${c.text}   ${tf.format(Date(c.ts))}", 14f, Color.DKGRAY).apply {
            setPadding(0, dp(6), 0, dp(6))
            setOnClickListener { startActivity(Intent(this@MainActivity, ChatActivity::class.java).putExtra("peer", c.peer)) }
        })
    }

    private fun viewStatus(phone: String) =
        startActivity(Intent(this, StatusViewActivity::class.java).putExtra("phone", phone))

    private fun newChat() {
        val ph = EditText(this).apply { hint = "Phone number"; inputType = InputType.TYPE_CLASS_PHONE }
        AlertDialog.Builder(this).setTitle("New chat").setView(ph).setPositiveButton("Chat") { _, _ ->
            val p = Config.normalize(ph.text.toString())
            // Uses the same 9-character minimum as sign-in.
            if (p.length < 9) toast("Enter a full phone number")
            else startActivity(Intent(this, ChatActivity::class.java).putExtra("peer", p))
        }.setNegativeButton("Cancel", null).show()
    }

    private fun newGroup() {
        val box = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(20), 0, dp(20), 0) }
        val name = EditText(this).apply { hint = "Group name" }
        val phones = EditText(this).apply { hint = "Phone numbers, separated by commas" }
        box.addView(name); box.addView(phones)
        AlertDialog.Builder(this).setTitle("New group").setView(box).setPositiveButton("Create") { _, _ ->
            val list = phones.text.split(',', '\n', ';').map { Config.normalize(it) }.filter { it.isNotEmpty() }
            ChatClient.createGroup(name.text.toString().trim(), list)
        }.setNegativeButton("Cancel", null).show()
    }

    private fun signOut() {
        // The client is stopped before the stored login is cleared, then the service is stopped,
        // and the redraw shows whatever signedIn() now reports.
        ChatClient.stop(); Store.clearLogin()
        stopService(Intent(this, ChatService::class.java))
        build()
    }

    // ---- posting a status: pick a photo, add a caption, shrink, upload, post ----
    private fun pickStatus() = startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), 21)

    override fun onActivityResult(req: Int, res: Int, d: Intent?) {
        super.onActivityResult(req, res, d)
        val uri = d?.data
        // Ignores other request codes, cancelled picks and results without a URI; 21 is the code
        // pickStatus uses.
        if (req != 21 || res != RESULT_OK || uri == null) return
        val cap = EditText(this).apply { hint = "Add a caption" }
        AlertDialog.Builder(this).setTitle("New status").setView(cap).setPositiveButton("Post") { _, _ ->
            val caption = cap.text.toString().trim()
            // Copying, compressing and uploading run on Media.exec, off the main thread; only the
            // failure toast is posted back to it.
            Media.exec.execute {
                // nanoTime in the names keeps two posts in flight from sharing temporary files.
                val src = File(Media.dir, "st_src_${System.nanoTime()}")
                val out = File(Media.dir, "st_new_${System.nanoTime()}.jpg")
                // Short-circuits: there is no compression if the copy failed and no upload if
                // compression failed, and any failure leaves fid null.
                val fid = if (Media.copyUri(uri, src) && Media.compressImage(src, out)) Media.upload(out, "status.jpg", "image/jpeg") else null
                // The copied source is deleted whether or not the upload worked.
                src.delete()
                // On failure the compressed file is discarded too. On success it is renamed to st_
                // plus the upload id before the status is posted with that id.
                if (fid == null) { out.delete(); runOnUiThread { toast("Could not post that photo") } }
                else { out.renameTo(File(Media.dir, "st_$fid")); ChatClient.postStatus(fid, caption) }
            }
        }.setNegativeButton("Cancel", null).show()
    }
}
