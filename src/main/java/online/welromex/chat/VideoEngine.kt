/*
 * Captures frames from a chosen camera, throttles them, compresses each to JPEG and passes it with
 * a two-byte header to ChatClient.sendVideo, while incoming frames in the same layout are decoded
 * on one worker thread. start opens the camera asynchronously on its own HandlerThread; onOpened
 * leads to createSession, whose repeating request feeds the ImageReader that calls onImage on that
 * thread. running, handler and device are shared by start, stop and the camera callbacks, which
 * compare against them to discard a camera or session from a stopped or replaced start. Decoded
 * bitmaps reach onLocal and onRemote only through the main-thread Handler.
 */
package online.welromex.chat

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.YuvImage
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.media.Image
import android.media.ImageReader
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.SystemClock
import java.io.ByteArrayOutputStream
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.abs

/** Camera YUV -> JPEG -> video frames sent; remote frames are decoded on a background thread. */
internal object VideoEngine {
    /**
     * onImage drops any image within 125 ms of the last sent one, capping output at about 8 frames
     * per second.
     */
    private const val FRAME_GAP_MS = 125L
    private const val JPEG_QUALITY = 40
    private var thread: HandlerThread? = null
    private var handler: Handler? = null
    private var device: CameraDevice? = null
    private var session: CameraCaptureSession? = null
    private var reader: ImageReader? = null
    /**
     * Sensor orientation in degrees, read in start; 90 is used when the camera reports none.
     */
    private var sensor = 90
    @Volatile private var running = false
    @Volatile private var lastSent = 0L
    /**
     * Set by start from the opened lens, and decides whether the local preview is mirrored.
     */
    @Volatile var front = true

    var onLocal: ((Bitmap) -> Unit)? = null
    var onRemote: ((Bitmap) -> Unit)? = null

    private val main = Handler(Looper.getMainLooper())
    private val decoder = Executors.newSingleThreadExecutor()
    /**
     * True while a remote frame is decoding; onFrame drops new frames until the finally block
     * clears it.
     */
    private val decoding = AtomicBoolean(false)

    @Synchronized
    fun start(ctx: Context, useFront: Boolean): Boolean {
        // Releases any previous camera, reader and thread before a new open.
        stop()
        if (ctx.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) return false
        return try {
            val cm = ctx.getSystemService(Context.CAMERA_SERVICE) as CameraManager
            var id: String? = null
            for (cid in cm.cameraIdList) {
                val f = cm.getCameraCharacteristics(cid).get(CameraCharacteristics.LENS_FACING) ?: continue
                if (f == if (useFront) CameraCharacteristics.LENS_FACING_FRONT else CameraCharacteristics.LENS_FACING_BACK) {
                    id = cid; break
                }
            }
            // Falls back to the first camera of any facing; front is then taken from that camera's
            // real facing.
            if (id == null) id = cm.cameraIdList.firstOrNull() ?: return false
            val ch = cm.getCameraCharacteristics(id)
            sensor = ch.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 90
            front = ch.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT
            val map = ch.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP) ?: return false
            val sizes = map.getOutputSizes(ImageFormat.YUV_420_888) ?: return false
            // The size whose area is nearest 320x240, 4:3 preferred
            val size = sizes.minByOrNull {
                // Area distance plus a 100000 penalty for non-4:3 sizes: 320x240 scores 0 and
                // 640x480 scores 230400, but 352x288 scores 24576 + 100000 = 124576 and still
                // beats 640x480.
                abs(it.width * it.height - 320 * 240) +
                    (if (abs(it.width * 3 - it.height * 4) < 4) 0 else 100000)
            } ?: return false

            // Camera callbacks and image deliveries all run on this thread, so onImage never
            // blocks the main thread.
            val th = HandlerThread("mochat-cam").apply { start() }; thread = th
            val h = Handler(th.looper); handler = h
            // At most 2 images are held; onImage takes the latest and discards older pending ones.
            val rd = ImageReader.newInstance(size.width, size.height, ImageFormat.YUV_420_888, 2)
            rd.setOnImageAvailableListener({ r -> onImage(r) }, h); reader = rd
            // Set before openCamera so the onOpened guard treats this start as live.
            running = true
            cm.openCamera(id, object : CameraDevice.StateCallback() {
                override fun onOpened(d: CameraDevice) {
                    // Opening is asynchronous; stop, or a newer start with its own thread, may have
                    // run meanwhile, and this camera would then never be closed.
                    synchronized(this@VideoEngine) {
                        if (!running || handler !== h) { d.close(); return }
                        device = d; createSession(d)
                    }
                }
                override fun onDisconnected(d: CameraDevice) { d.close() }
                override fun onError(d: CameraDevice, error: Int) { d.close() }
            }, h)
            // True means the open was requested; later failures only show up as no frames.
            true
        } catch (_: Exception) { stop(); false }
    }

    /**
     * Runs from onOpened while holding the VideoEngine lock; the session callback runs later on
     * handler without it.
     */
    private fun createSession(d: CameraDevice) {
        try {
            val surf = reader?.surface ?: return
            d.createCaptureSession(listOf(surf), object : CameraCaptureSession.StateCallback() {
                override fun onConfigured(s: CameraCaptureSession) {
                    // Same guard as onOpened, for a stop or a newer start that lands during session
                    // setup.
                    if (!running || device !== d) { s.close(); return }
                    session = s
                    try {
                        val rb = d.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW)
                        rb.addTarget(surf)
                        s.setRepeatingRequest(rb.build(), null, handler)
                    } catch (_: Exception) {}
                }
                override fun onConfigureFailed(s: CameraCaptureSession) {}
            }, handler)
        } catch (_: Exception) {}
    }

    @Synchronized
    fun stop() {
        // Cleared first so onImage and pending camera callbacks see the stop before resources
        // close.
        running = false
        // Each close has its own try so one failure doesn't skip the rest.
        try { session?.close() } catch (_: Exception) {}
        try { device?.close() } catch (_: Exception) {}
        try { reader?.close() } catch (_: Exception) {}
        try { thread?.quitSafely() } catch (_: Exception) {}
        session = null; device = null; reader = null; thread = null; handler = null
    }

    private fun onImage(r: ImageReader) {
        val image = try { r.acquireLatestImage() } catch (_: Exception) { null } ?: return
        try {
            val now = SystemClock.elapsedRealtime()
            // With images at 0, 33, 66, 100 and 133 ms and the last send at 0, only the 133 ms
            // image is sent.
            if (!running || now - lastSent < FRAME_GAP_MS) return
            lastSent = now
            val jpeg = toJpeg(image)
            // Quarter turns for the header byte: sensor 90 gives 1, 270 gives 3.
            val rot = (sensor / 90) and 3
            // Sent as [VIDEO][rot][jpeg...]
            val frame = ByteArray(jpeg.size + 2)
            // Byte 0 is the marker onFrame checks; byte 1 is the rotation the receiver applies.
            frame[0] = 86; frame[1] = rot.toByte()
            System.arraycopy(jpeg, 0, frame, 2, jpeg.size)
            ChatClient.sendVideo(frame)
            if (onLocal != null) {
                // The preview comes from the same JPEG that was sent, mirrored for the front
                // camera.
                val bmp = decode(jpeg, 0, rot, front)
                if (bmp != null) main.post { onLocal?.invoke(bmp) }
            }
        } catch (_: Exception) {
        } finally {
            // Images must be closed, or the 2-image reader fills and delivery stops.
            try { image.close() } catch (_: Exception) {}
        }
    }

    /**
     * Packs the YUV_420_888 planes into a tight NV21 array, full Y then interleaved V and U at
     * half resolution, as YuvImage needs; 320x240 gives 76800 + 38400 = 115200 bytes.
     */
    private fun toJpeg(img: Image): ByteArray {
        val w = img.width; val h = img.height
        val yp = img.planes[0]; val up = img.planes[1]; val vp = img.planes[2]
        val out = ByteArray(w * h * 3 / 2)
        var p = 0
        val yb = yp.buffer
        for (row in 0 until h) {
            // Rows may be padded beyond w bytes, so each row is found by rowStride and only w
            // bytes are copied.
            yb.position(row * yp.rowStride); yb.get(out, p, w); p += w
        }
        val ub = up.buffer; val vb = vp.buffer
        var q = w * h
        for (row in 0 until h / 2) {
            for (col in 0 until w / 2) {
                // V before U is NV21 order; indexing by pixelStride handles planar and interleaved
                // chroma alike.
                out[q++] = vb.get(row * vp.rowStride + col * vp.pixelStride)
                out[q++] = ub.get(row * up.rowStride + col * up.pixelStride)
            }
        }
        val bos = ByteArrayOutputStream(16 * 1024)
        YuvImage(out, ImageFormat.NV21, w, h, null)
            .compressToJpeg(Rect(0, 0, w, h), JPEG_QUALITY, bos)
        return bos.toByteArray()
    }

    /**
     * Decodes the JPEG from offset, then rotates by rot quarter turns and, if asked, mirrors
     * horizontally after rotating.
     */
    private fun decode(data: ByteArray, offset: Int, rot: Int, mirror: Boolean): Bitmap? {
        val src = BitmapFactory.decodeByteArray(data, offset, data.size - offset) ?: return null
        if (rot == 0 && !mirror) return src
        val m = Matrix().apply {
            if (rot != 0) postRotate(rot * 90f)
            if (mirror) postScale(-1f, 1f)
        }
        // If the transformed copy fails, the untransformed bitmap is shown rather than nothing.
        return try { Bitmap.createBitmap(src, 0, 0, src.width, src.height, m, true) } catch (_: Exception) { src }
    }

    /** A remote frame arrived: decoded in the background, then posted to the main thread, so neither the socket thread nor the UI waits. */
    fun onFrame(b: ByteArray) {
        // A frame needs the marker, the rotation byte and at least 2 image bytes.
        if (b.size < 4 || b[0] != 86.toByte()) return
        if (onRemote == null) return
        if (!decoding.compareAndSet(false, true)) return // drop the frame while the last one is still decoding, so frames never pile up
        decoder.execute {
            try {
                // Only the low 2 bits count, so any byte maps to 0..3 quarter turns.
                val rot = b[1].toInt() and 3
                val bmp = decode(b, 2, rot, false)
                if (bmp != null) main.post { onRemote?.invoke(bmp) }
            } catch (_: Exception) {
            } finally {
                decoding.set(false)
            }
        }
    }
}
