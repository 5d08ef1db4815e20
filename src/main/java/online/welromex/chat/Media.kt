package online.welromex.chat

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.provider.OpenableColumns
import android.widget.Toast
import androidx.core.content.FileProvider
import java.io.File
import java.net.URLEncoder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.math.max
import kotlin.math.min
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import org.json.JSONObject

/**
 * Image / video / file messages travel through a separate file drive
 * (POST /upload, GET /f/<id>). Local copies live in filesDir/media.
 * Transfers run on a background pool.
 */
object Media {
    /**
     * 20 × 1024 × 1024 bytes, shown by fmtSize as "20.0 MB".
     */
    const val MAX_FILE = 20971520L

    /**
     * At most two transfers run at once; further ones queue.
     */
    val exec: ExecutorService = Executors.newFixedThreadPool(2)
    private lateinit var ctx: Context

    /**
     * Keeps the application context so no Activity is held; dir and everything using ctx need this
     * call first.
     */
    fun init(c: Context) { ctx = c.applicationContext; dir.mkdirs() }

    val dir: File get() = File(ctx.filesDir, "media")

    fun fileFor(id: String) = File(dir, id)

    /**
     * Integer division below 1 MB, so 1536 gives "1 KB" while 1572864 gives "1.5 MB".
     */
    fun fmtSize(b: Long): String = when {
        b >= 1024 * 1024 -> "%.1f MB".format(b / (1024.0 * 1024.0))
        b >= 1024 -> "%d KB".format(b / 1024)
        else -> "$b B"
    }

    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .writeTimeout(180, TimeUnit.SECONDS)
        .readTimeout(180, TimeUnit.SECONDS)
        .build()

    private val base get() = Config.SERVER.replaceFirst("ws", "http")

    /** Upload a file, authenticated with phone + pin headers. Returns the file id or null. */
    fun upload(file: File, name: String, mime: String): String? {
        // Only printable ASCII survives, as header values require; a result that is still not a
        // valid media type makes toMediaType throw, so upload returns null.
        val ct = mime.filter { it.code in 32..126 }.ifEmpty { "application/octet-stream" }
        return try {
            val req = Request.Builder().url("$base/upload")
                .post(file.asRequestBody(ct.toMediaType()))
                .header("X-Phone", Store.phone)
                .header("X-Pin", Store.pin)
                .header("X-Name", URLEncoder.encode(name, "UTF-8"))
                .header("X-Mime", ct)
                .build()
            http.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return null
                // A reply without an "id" field throws and yields null.
                JSONObject(resp.body!!.string()).getString("id")
            }
        } catch (_: Exception) { null }
    }

    /** Download a file to [dest]; returns true on success. Atomic via a temp file. */
    fun download(fid: String, dest: File): Boolean = try {
        val req = Request.Builder().url("$base/f/$fid").build()
        http.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) return false
            // Writing to a .part file keeps dest from ever holding a partial download; renameTo's
            // result is the return value.
            val tmp = File(dest.path + ".part")
            resp.body!!.byteStream().use { input -> tmp.outputStream().use { input.copyTo(it) } }
            tmp.renameTo(dest)
        }
    } catch (_: Exception) { false }

    /** Display name + size of a content URI (file picker / camera result). */
    fun info(uri: Uri): Pair<String, Long> {
        var name = "file"
        // -1 means the provider reported no size.
        var size = -1L
        try {
            ctx.contentResolver.query(uri, null, null, null, null)?.use { c ->
                if (c.moveToFirst()) {
                    c.getColumnIndex(OpenableColumns.DISPLAY_NAME).let { if (it >= 0) name = c.getString(it) ?: "file" }
                    c.getColumnIndex(OpenableColumns.SIZE).let { if (it >= 0 && !c.isNull(it)) size = c.getLong(it) }
                }
            }
        } catch (_: Exception) {}
        return name to size
    }

    /** Copy a content URI to a private file; true on success. */
    fun copyUri(uri: Uri, dest: File): Boolean = try {
        // A null stream from the resolver yields false.
        ctx.contentResolver.openInputStream(uri)?.use { i -> dest.outputStream().use { i.copyTo(it) } } != null
    } catch (_: Exception) { false }

    /** Downscale a photo to at most 1280 px on its longer side, apply the EXIF
     *  rotation and save it as JPEG. */
    fun compressImage(src: File, out: File): Boolean = try {
        val o = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(src.path, o)
        var s = 1
        // Largest power of two that keeps both sides at least 1280 px. Example: 4000×3000 gives
        // s=2, decoding 2000×1500.
        while (o.outWidth / (s * 2) >= 1280 || o.outHeight / (s * 2) >= 1280) s *= 2
        val bmp = BitmapFactory.decodeFile(src.path,
            BitmapFactory.Options().apply { inSampleSize = s }) ?: return false
        // Never upscales. Continuing the example, 1280/2000 = 0.64 gives 1280×960.
        val scale = min(1f, 1280f / max(bmp.width, bmp.height))
        val rot = try {
            when (ExifInterface(src.path).getAttributeInt(ExifInterface.TAG_ORIENTATION, 1)) {
                ExifInterface.ORIENTATION_ROTATE_90 -> 90f
                ExifInterface.ORIENTATION_ROTATE_180 -> 180f
                ExifInterface.ORIENTATION_ROTATE_270 -> 270f
                else -> 0f
            }
        } catch (_: Exception) { 0f }
        val m = Matrix().apply { postScale(scale, scale); if (rot != 0f) postRotate(rot) }
        val done = Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, m, true)
        // JPEG at quality 80.
        out.outputStream().use { done.compress(Bitmap.CompressFormat.JPEG, 80, it) }
        true
    } catch (_: Exception) { false }

    /**
     * Open a file in an external viewer. The file is first copied under a
     * sanitized name into media/open and shared from there via the FileProvider.
     */
    fun open(c: Context, f: File, mime: String, name: String) {
        try {
            val d = File(dir, "open"); d.mkdirs()
            // Removes path separators so the copy stays in media/open. Example: "Report
            // (v2)/final.pdf" becomes "Report _v2__final.pdf".
            val safe = name.replace(Regex("[^A-Za-z0-9._ -]"), "_").ifEmpty { "file" }
            val copy = File(d, safe)
            // Overwrites an earlier copy with the same name.
            f.copyTo(copy, overwrite = true)
            // Must match the declared FileProvider authority, or this throws and the toast below
            // shows.
            val uri = FileProvider.getUriForFile(c, "online.welromex.chat.fileprovider", copy)
            val i = Intent(Intent.ACTION_VIEW).setDataAndType(uri, mime)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            c.startActivity(i)
        } catch (_: Exception) {
            Toast.makeText(c, "No app found to open this file", Toast.LENGTH_LONG).show()
        }
    }
}
