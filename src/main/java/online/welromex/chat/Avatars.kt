package online.welromex.chat

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.widget.ImageView
import java.io.File
import java.util.Collections
import java.util.HashSet
import kotlin.math.min

/** Profile pictures: downloaded once by file id into filesDir/media, shown as pictures or plain discs. */
object Avatars {
    private val loading = Collections.synchronizedSet(HashSet<String>())
    private val palette = intArrayOf(0xFF1565C0.toInt(), 0xFF2E7D32.toInt(), 0xFFC62828.toInt(),
        0xFF6A1B9A.toInt(), 0xFFEF6C00.toInt(), 0xFF00838F.toInt())

    fun file(fid: String) = File(Media.dir, "av_$fid")

    /** Fetch an avatar that isn't here yet; the listeners are told once it is. */
    fun ensure(fid: String) {
        if (fid.isEmpty() || file(fid).exists() || !loading.add(fid)) return
        Media.exec.execute {
            try { if (Media.download(fid, file(fid))) ChatClient.notifyChanged() } finally { loading.remove(fid) }
        }
    }

    /** The avatar, or a plain disc whose colour comes from the name. */
    fun view(ctx: Context, fid: String, name: String, sizeDp: Int): ImageView {
        val iv = ImageView(ctx).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
        val f = file(fid)
        val bmp = if (fid.isNotEmpty() && f.exists()) BitmapFactory.decodeFile(f.path) else null
        if (bmp != null) iv.setImageBitmap(bmp)
        else iv.setImageDrawable(GradientDrawable().apply {
            shape = GradientDrawable.OVAL; setSize(dp(ctx, sizeDp), dp(ctx, sizeDp))
            setColor(if (name.isEmpty()) Color.LTGRAY else palette[Math.floorMod(name.hashCode(), palette.size)])
        })
        return iv
    }

    /** Centre-crop a photo to a square JPEG of at most 512 px; false if it can't be read. */
    fun makeSquare(src: File, out: File): Boolean = try {
        val o = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(src.path, o)
        var s = 1
        while (min(o.outWidth, o.outHeight) / (s * 2) >= 512) s *= 2
        val bmp = BitmapFactory.decodeFile(src.path, BitmapFactory.Options().apply { inSampleSize = s })
        if (bmp == null) false else {
            val side = min(bmp.width, bmp.height)
            val sq = Bitmap.createBitmap(bmp, (bmp.width - side) / 2, (bmp.height - side) / 2, side, side)
            val done = if (side > 512) Bitmap.createScaledBitmap(sq, 512, 512, true) else sq
            out.outputStream().use { done.compress(Bitmap.CompressFormat.JPEG, 85, it) }
            true
        }
    } catch (_: Exception) { false }
}
