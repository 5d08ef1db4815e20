/*
 * Records microphone clips to one temp file and plays back one clip at a time. startRecording
 * comes before stopRecording or cancelRecording; a non-null rec is the recording state, and
 * stopRecording returns the file with its length. toggle starts or stops a clip by id and reports
 * each change through the caller's callback, while playingId tells which clip is active.
 */
package online.welromex.chat

import android.content.Context
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.os.Build
import android.os.SystemClock
import java.io.File

/** Voice messages: MediaRecorder records AAC (m4a); MediaPlayer plays them. */
internal object Voice {
    private var rec: MediaRecorder? = null
    private var recFile: File? = null
    private var startedAt = 0L
    var playingId: String? = null
    private var player: MediaPlayer? = null
    val isRecording: Boolean get() = rec != null

    fun startRecording(c: Context): Boolean {
        return try {
            // The fixed name means each recording overwrites the last temp file.
            val f = File(Media.dir, "rec_tmp.m4a"); f.delete()
            val r = if (Build.VERSION.SDK_INT >= 31) MediaRecorder(c) else @Suppress("DEPRECATION") MediaRecorder()
            // Kept at once, so a failed setup below is released by cancelRecording.
            rec = r
            r.setAudioSource(MediaRecorder.AudioSource.MIC)
            r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            // Mono 16 kHz AAC at 24 kbit/s, about 3 KB per second.
            r.setAudioSamplingRate(16000); r.setAudioEncodingBitRate(24000); r.setAudioChannels(1)
            r.setMaxDuration(180_000)
            r.setOutputFile(f.path); r.prepare(); r.start()
            recFile = f; startedAt = SystemClock.elapsedRealtime(); true
        } catch (_: Exception) { cancelRecording(); false }
    }

    /**
     * Whole seconds rounded down: 1999 ms gives 1.
     */
    fun seconds() = ((SystemClock.elapsedRealtime() - startedAt) / 1000).toInt()

    fun stopRecording(): Pair<File, Int>? {
        val r = rec ?: return null
        // Fields are cleared before stopping, so isRecording turns false even if stop throws.
        val f = recFile; val sec = seconds(); rec = null; recFile = null
        return try {
            r.stop(); r.release()
            // Clips shorter than 1 second give null.
            if (f != null && sec >= 1 && f.exists()) f to sec else null
        } catch (_: Exception) { try { r.release() } catch (_: Exception) {}; null }
    }

    fun cancelRecording() {
        try { rec?.stop() } catch (_: Exception) {}
        try { rec?.release() } catch (_: Exception) {}
        rec = null; recFile?.delete(); recFile = null
    }

    fun toggle(id: String, f: File, onChange: () -> Unit) {
        // Toggling the clip that is playing stops it.
        if (playingId == id) { stopPlay().also { onChange() }; return }
        stopPlay()
        try {
            // Kept at once, so a file that fails to load is released by stopPlay.
            val mp = MediaPlayer(); player = mp
            mp.setDataSource(f.path); mp.prepare()
            // At the natural end, state is cleared and the UI told.
            mp.setOnCompletionListener { stopPlay(); onChange() }
            mp.start(); playingId = id
        } catch (_: Exception) { stopPlay() }
        // Called whether playback started or failed.
        onChange()
    }

    fun stopPlay() {
        try { player?.stop() } catch (_: Exception) {}
        try { player?.release() } catch (_: Exception) {}
        player = null; playingId = null
    }
}
