/*
 * Tests sending and receiving photos, files and voice notes in a chat. MediaTestBase writes JPEGs
 * into Media.dir, hands them out as FileProvider Uris through a faked picker result, and uploads
 * or downloads bytes over the relay's HTTP endpoints on a Peer's behalf. Each test signs in, opens
 * the chat with BOB, and reads the resulting "msg" frame's kind, fid, fname, fsize, fmime and dur
 * fields.
 */
package online.welromex.chat

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Looper
import android.widget.ImageView
import androidx.core.content.FileProvider
import java.io.File
import java.io.RandomAccessFile
import java.time.Duration
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Pickers answer with the app's FileProvider Uris; peers upload and fetch over the relay's HTTP. */
abstract class MediaTestBase : AppTestBase() {
    /**
     * FileProvider keeps path strategies in the static sCache. Clearing it before each test stops
     * an earlier test's strategy from being reused.
     */
    @Before fun clearProviderCache() =
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()

    /**
     * Writes a solid RGB_565 bitmap of the given size as a quality-90 JPEG.
     */
    fun jpeg(name: String, w: Int, h: Int) = File(Media.dir, name).apply {
        outputStream().use { Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565).compress(Bitmap.CompressFormat.JPEG, 90, it) }
    }
    fun shared(f: File): Uri = FileProvider.getUriForFile(app, "online.welromex.chat.fileprovider", f)
    fun answer(a: Activity, uri: Uri) {
        // Answers the last startActivityForResult with RESULT_OK and the Uri as data, as a picker
        // would.
        shadowOf(a).run { receiveResult(nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri)) }
        Host.waitFor("result") { true }
    }
    fun openChat(): ChatActivity =
        Robolectric.buildActivity(ChatActivity::class.java, Intent(app, ChatActivity::class.java).putExtra("peer", BOB)).setup().get()
    fun picture(a: Activity) = views(a).first { it is ImageView } as ImageView
    fun upload(from: Peer, f: File, mime: String = "image/jpeg"): String = OkHttpClient().newCall(Request.Builder().url(Config.SERVER.replaceFirst("ws", "http") + "/upload")
        .header("X-Phone", from.phone).header("X-Pin", "1111").post(f.asRequestBody(mime.toMediaType())).build())
        .execute().use { JSONObject(it.body!!.string()).getString("id") }
    /**
     * Downloads the fid into Media.dir/got and decodes only its width.
     */
    fun width(fid: String) = File(Media.dir, "got").let { Media.download(fid, it); BitmapFactory.decodeFile(it.path).width }
}

class MediaTest : MediaTestBase() {
    @Test fun aPickedPhotoIsShrunkUploadedAndSentAsAnImage() {
        signIn(); val bob = Peer(); val chat = openChat()
        click(chat, "📎"); pick("Photo from gallery")
        answer(chat, shared(jpeg("beach.jpg", 3000, 2000)))
        val m = bob.next("msg")
        assertEquals("image beach.jpg image/jpeg", "${m["kind"]} ${m["fname"]} ${m["fmime"]}")
        // A 3000×2000 photo arrives 1280 wide.
        assertEquals(1280, width(m.getString("fid")))
    }

    @Test fun aFileOverTheLimitIsRefusedAndOneWithinItIsSent() {
        signIn(); val bob = Peer(); val chat = openChat()
        // setLength makes a file one byte over Media.MAX_FILE without writing its content.
        val big = File(Media.dir, "film.mp4").apply { RandomAccessFile(this, "rw").use { it.setLength(Media.MAX_FILE + 1) } }
        for (f in listOf(big, File(Media.dir, "notes.txt").apply { writeText("minutes") })) {
            click(chat, "📎"); pick("File"); answer(chat, shared(f))
        }
        val m = bob.next("msg")
        assertEquals("Files up to 20.0 MB can be sent", ShadowToast.getTextOfLatestToast())
        // fsize 7 is the byte length of "minutes". The oversized film sends nothing, so the Store
        // holds one message.
        assertEquals("file notes.txt 7 text/plain", "${m["kind"]} ${m["fname"]} ${m["fsize"]} ${m["fmime"]}")
        assertEquals(1, Store.messages(BOB).size)
    }

    @Test fun aRecordingUnderASecondSendsNothingAndALongerOneIsSentAsVoice() {
        signIn(); val bob = Peer(); shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO); val chat = openChat()
        for (ms in longArrayOf(900, 2000)) {
            click(chat, "🎤")
            File(Media.dir, "rec_tmp.m4a").writeBytes(ByteArray(300)) // what a device's recorder would have written
            // Advances the main looper's clock so that 900 ms and then 2000 ms pass between start
            // and stop. The first is refused, and the second is sent with dur 2.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
            click(chat, "■ Stop")
        }
        assertEquals("Too short: record for at least a second", ShadowToast.getTextOfLatestToast())
        val m = bob.next("msg")
        assertEquals("voice 2", "${m["kind"]} ${m["dur"]}")
        assertEquals(1, Store.messages(BOB).size)
    }

    @Test fun aPeersPhotoAndFileDownloadAndOpenAndAMissingPhotoOffersARetry() {
        signIn(); val bob = Peer()
        fun send(id: String, kind: String, fid: String, name: String, mime: String) = bob.send("t" to "msg", "id" to id,
            "to" to ME, "text" to name, "kind" to kind, "fid" to fid, "fname" to name, "fsize" to 1536, "fmime" to mime)
        send("p1", "image", upload(bob, jpeg("cat.jpg", 60, 40)), "cat.jpg", "image/jpeg")
        send("f1", "file", upload(bob, File(Media.dir, "a.txt").apply { writeText("agenda") }, "text/plain"), "plan.txt", "text/plain")
        // "nosuchfile" was never uploaded, so p2's download fails and p2 lands in
        // ChatClient.failedDl.
        send("p2", "image", "nosuchfile", "dog.jpg", "image/jpeg")
        Host.waitFor("downloads") { Media.fileFor("p1").exists() && "p2" in ChatClient.failedDl }
        val chat = openChat()
        // Only cat.jpg has a bitmap. The failed p2 shows a retry label instead.
        assertEquals(1, views(chat).count { (it as? ImageView)?.drawable is BitmapDrawable })
        click(chat, "📷 Photo did not download. Tap to retry")
        Host.waitFor("retry fails") { ShadowToast.getTextOfLatestToast() == "Download failed" }
        click(chat, "📎 plan.txt (1 KB)")
        lateinit var view: Intent
        // Keeps draining started intents until an ACTION_VIEW appears, remembering it in view.
        Host.waitFor("viewer") { generateSequence { shadowOf(app).nextStartedActivity }.any { view = it; it.action == Intent.ACTION_VIEW } }
        assertEquals("online.welromex.chat.fileprovider text/plain", "${view.data!!.authority} ${view.type}")
        // The viewer gets a FileProvider Uri whose content is the uploaded "agenda", under the
        // message's name plan.txt rather than a.txt.
        assertEquals("agenda", app.contentResolver.openInputStream(view.data!!)!!.reader().readText())
    }
}
