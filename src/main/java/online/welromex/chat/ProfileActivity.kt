/*
 * Lets the user edit their display name, about text and avatar, and sends the result to the chat
 * server. Tapping the avatar opens a chooser that offers the camera or the gallery.
 * onActivityResult copies the picked image on the Media executor, squares it through Avatars and
 * keeps the output in pending while showing a preview. Save checks the fields, then on the same
 * executor uploads any pending photo, sends the profile, updates Store and closes the screen.
 * Request code 41 ties choosePhoto to onActivityResult, and the shared file name prof_cam.jpg ties
 * both to the camera capture.
 */
package online.welromex.chat

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Parcelable
import android.provider.MediaStore
import android.text.InputType
import android.view.Gravity
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.FileProvider
import java.io.File

class ProfileActivity : Activity() {

    /**
     * Shows the current avatar and later the squared preview of a new pick. Its click listener
     * opens the photo chooser.
     */
    private lateinit var avatarIv: ImageView
    private lateinit var nameEt: EditText
    private lateinit var aboutEt: EditText
    // A newly chosen photo, uploaded when you tap Save.
    private var pending: File? = null

    private fun toast(t: String) = Toast.makeText(this, t, Toast.LENGTH_LONG).show()

    override fun onCreate(b: Bundle?) {
        super.onCreate(b); actionBar?.hide()

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL
            setBackgroundColor(Color.WHITE)
            setPadding(dp(24), dp(40), dp(24), dp(24))
        }

        root.addView(TextView(this).apply {
            text = "Profile"; textSize = 24f; setTypeface(null, Typeface.BOLD)
            setTextColor(Color.parseColor("#1565C0"))
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            .apply { bottomMargin = dp(20) })

        avatarIv = Avatars.view(this, Store.myAvatar, Store.name, 120)
        avatarIv.setOnClickListener { choosePhoto() }
        root.addView(avatarIv, LinearLayout.LayoutParams(dp(120), dp(120)))
        root.addView(TextView(this).apply {
            text = "Tap the picture to change it"; textSize = 13f; setTextColor(Color.GRAY)
            gravity = Gravity.CENTER; setPadding(0, dp(8), 0, dp(16))
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        nameEt = EditText(this).apply {
            hint = "Your name"; setText(Store.name)
            inputType = InputType.TYPE_CLASS_TEXT or
                InputType.TYPE_TEXT_FLAG_CAP_WORDS
        }
        root.addView(nameEt, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        aboutEt = EditText(this).apply {
            hint = "About (e.g. Selling phones in Harare)"; setText(Store.myAbout)
            inputType = InputType.TYPE_CLASS_TEXT or
                InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
        }
        root.addView(aboutEt, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        root.addView(TextView(this).apply {
            text = "Your number: +${Store.phone}"; textSize = 14f; setTextColor(Color.GRAY)
            setPadding(0, dp(12), 0, dp(20))
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        val save = Button(this).apply {
            text = "Save"; setTextColor(Color.WHITE)
            background = GradientDrawable().apply {
                cornerRadius = dp(24).toFloat(); setColor(Color.parseColor("#1565C0"))
            }
        }
        root.addView(save, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(52)))

        root.addView(Button(this).apply { text = "Cancel"; setOnClickListener { finish() } },
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))


        root.addView(Button(this).apply {
            text = "Background settings and connection log"
            setOnClickListener { startActivity(Intent(this@ProfileActivity, ReliableActivity::class.java)) }
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        setContentView(ScrollView(this).apply { isFillViewport = true; addView(root) })
        save.setOnClickListener { saveProfile() }
    }

    private fun choosePhoto() {
        try {
            // The earlier shot is deleted first because onActivityResult treats any existing,
            // non-empty prof_cam.jpg as the new camera picture. Without this, a stale file would
            // be reused if the camera wrote nothing.
            val shot = File(Media.dir, "prof_cam.jpg").apply { delete() }
            val shotUri = FileProvider.getUriForFile(this,
                "online.welromex.chat.fileprovider", shot)
            // The camera writes straight to shotUri, so the grant flags let the camera app write
            // and read that FileProvider URI.
            val cam = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, shotUri)
                .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            val pick = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
            // The chooser lists gallery apps for pick and adds the camera intent as an extra
            // option. The result comes back under request code 41.
            startActivityForResult(Intent.createChooser(pick, "Profile picture")
                .putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf<Parcelable>(cam)), 41)
        } catch (e: Exception) { toast("Could not open the gallery") }
    }

    override fun onActivityResult(req: Int, res: Int, d: Intent?) {
        super.onActivityResult(req, res, d)
        // Other request codes and cancelled picks are ignored, so pending and the preview keep
        // their previous state.
        if (req != 41 || res != RESULT_OK) return
        val uri = d?.data   // null means the camera picture
        Media.exec.execute {
            // The nanoTime suffix keeps each copy distinct. The copy is deleted at the end whether
            // or not squaring worked.
            val src = File(Media.dir, "prof_src_${System.nanoTime()}")
            val got = if (uri != null) Media.copyUri(uri, src)
                      else File(Media.dir, "prof_cam.jpg").let {
                          // The camera branch succeeds only when the shot exists, has some bytes,
                          // and copying it to src produced a file.
                          it.exists() && it.length() > 0 && it.copyTo(src, overwrite = true).exists() }
            if (!got) { runOnUiThread { toast("Could not read that photo") } }
            else {
                val out = File(Media.dir, "prof_new_${System.nanoTime()}.jpg")
                if (Avatars.makeSquare(src, out)) {
                    // This replaces any earlier choice. Nothing is uploaded until Save is tapped,
                    // so Cancel leaves the stored profile unchanged.
                    pending = out
                    val bmp = BitmapFactory.decodeFile(out.path)
                    runOnUiThread { avatarIv.setImageBitmap(bmp) }
                } else runOnUiThread { toast("Could not read that photo") }
            }
            src.delete()
        }
    }

    private fun saveProfile() {
        val nm = nameEt.text.toString().trim()
        val about = aboutEt.text.toString().trim()
        // Both texts are trimmed, so a name made only of spaces is rejected, while an empty about
        // text is allowed.
        if (nm.isEmpty()) { toast("Enter your name"); return }
        // Saving is refused unless ChatClient.state is exactly the string online. In that case
        // nothing is changed locally either.
        if (ChatClient.state != "online") { toast("Connect to WelroMex WiFi to save your profile"); return }
        // Takes a snapshot of pending so the background task uploads the file that was chosen when
        // Save was tapped.
        val pend = pending
        Media.exec.execute {
            // With no new photo, the existing avatar id is sent unchanged.
            var fid = Store.myAvatar
            if (pend != null) {
                val up = Media.upload(pend, "avatar.jpg", "image/jpeg")
                // A failed upload ends the whole save: no profile is sent, Store is untouched, and
                // the screen stays open for another try.
                if (up == null) { runOnUiThread { toast("Could not upload the photo - try again") }; return@execute }
                fid = up
                // Keep the local copy under the id everyone else will use.
                pend.renameTo(Avatars.file(fid))
            }
            // The server is told first, then Store is updated and listeners notified. Only after
            // that does the screen close on the UI thread.
            ChatClient.sendProfile(nm, about, fid)
            Store.name = nm; Store.myAbout = about; Store.myAvatar = fid
            ChatClient.notifyChanged()
            runOnUiThread { toast("Saved"); finish() }
        }
    }
}
