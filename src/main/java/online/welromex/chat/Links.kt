package online.welromex.chat

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast

/**
 * Opens mochat:// deep links. A parsed link opens (or creates) the peer's chat
 * with the optional ?text= pre-filled. mochat://call/ links additionally open
 * the chat and start the call.
 */
object Links {
    fun open(ctx: Context, uri: Uri): Boolean {
        // False leaves other schemes for the caller to handle.
        if (uri.scheme != "mochat") return false
        val phone = Config.normalize(uri.getQueryParameter("phone") ?: "")
        // Under 9 characters after normalizing counts as no number; returning true still marks the
        // link as handled.
        if (phone.length < 9) {
            Toast.makeText(ctx, "This seller has no phone number", Toast.LENGTH_LONG).show()
            return true
        }
        if (phone == Store.phone) {
            Toast.makeText(ctx, "This is your own advert", Toast.LENGTH_LONG).show()
            return true
        }
        val name = uri.getQueryParameter("name") ?: ""
        // Only name the chat if it has no name yet (display name is still the raw number)
        Store.nameIfUnnamed(phone, name)
        val intent = Intent(ctx, ChatActivity::class.java).putExtra("peer", phone)
        // An empty text parameter adds no prefill.
        uri.getQueryParameter("text")?.let { if (it.isNotEmpty()) intent.putExtra("prefill", it) }
        if (uri.host == "call") intent.putExtra("autocall", true)
        // Starting an activity from a non-Activity context needs a new task.
        if (ctx !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        ctx.startActivity(intent)
        return true
    }
}
