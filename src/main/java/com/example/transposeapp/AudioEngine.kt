/*
 * Holds one decoded track in shared mutable state and offers loading, analysis and rendering on
 * top of it. Loading copies the source into the cache dir, has FFmpeg convert it to a 32-bit float
 * WAV, parses that WAV into the interleaved pcm array, sets channels, sampleRate and fileName,
 * then runs key detection. peaks, detectKey and transposeToFile all read pcm, so they return empty
 * results or return early until a decode has succeeded. Rendering streams pcm through NativeEngine
 * in blocks and writes a float WAV whose header is filled in last.
 */
package com.example.transposeapp

import android.content.Context
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.util.Log
import com.arthenica.mobileffmpeg.Config
import com.arthenica.mobileffmpeg.FFmpeg
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

object AudioEngine {

    // decoded audio
    var pcm: FloatArray? = null      // interleaved float
    /**
     * Frames are pcm.size / channels, so channels must match the layout of pcm; decodeFile sets
     * both together.
     */
    var channels = 2
    var sampleRate = 44100
    var fileName: String = ""

    // detected key
    var keyTonic = -1             // tonic pitch class 0..11
    var keyMinor = false
    var keyName = ""            // e.g. "A minor（关系大调 C major）"
    var keyScore = 0.0

    private val NOTES = arrayOf("C","C#","D","D#","E","F","F#","G","G#","A","A#","B")
    /**
     * The double modulo maps negatives too: noteName(-3) gives ((-3 % 12) + 12) % 12 = 9, which is
     * A.
     */
    fun noteName(n: Int): String = NOTES[((n % 12) + 12) % 12]

    /** Load audio via FFmpeg mobile → raw f32 PCM. */
    fun decode(ctx: Context, uri: Uri, onStatus: (String) -> Unit): Boolean {
        try {
            val inFile = File(ctx.cacheDir, "src_in.bin")
            // The content is copied to a cache file so FFmpeg can be given a plain path.
            val stream = ctx.contentResolver.openInputStream(uri) ?: return false
            stream.use { ins ->
                FileOutputStream(inFile).use { ins.copyTo(it) }
            }
            // Any exception in the copy or decode reports through onStatus and yields false rather
            // than propagating.
            return decodeFile(inFile, uri.lastPathSegment ?: "歌曲", onStatus)
        } catch (e: Exception) { onStatus("读取失败：" + e.message); return false }
    }

    /** Load audio from a file descriptor → raw f32 PCM. */
    fun decodePfd(pfd: ParcelFileDescriptor, name: String, onStatus: (String) -> Unit): Boolean {
        try {
            val inFile = File(AppCtx.get().cacheDir, "src_in.bin")
            FileInputStream(pfd.fileDescriptor).use { ins ->
                FileOutputStream(inFile).use { ins.copyTo(it) }
            }
            return decodeFile(inFile, name, onStatus)
        } catch (e: Exception) { onStatus("读取失败：" + e.message); return false }
    }

    /** Delete leftover temp files from the cache dir. */
    private fun cleanOldTemps() {
        try {
            AppCtx.get().cacheDir.listFiles()?.forEach { f ->
                val n = f.name
                // Deletion is by name prefix only, and failures are ignored so loading still goes
                // ahead.
                if (n.startsWith("preview") || n.startsWith("exp") || n.startsWith("eqp") || n == "orig.wav" || n.startsWith("raw")) f.delete()
            }
        } catch (_: Exception) {}
    }

    /** FFmpeg decode to a float WAV we read, from an input file. */
    private fun decodeFile(inFile: File, name: String, onStatus: (String) -> Unit): Boolean {
        cleanOldTemps()
        val wavFile = File(AppCtx.get().cacheDir, "decoded.wav")
        // The old output is removed first, so the exists and length checks below only pass for a
        // file written by this run.
        wavFile.delete()

        onStatus("解码中…")
        // -vn drops any video stream, and pcm_f32le makes the samples 32-bit little-endian floats.
        val rc = FFmpeg.execute(arrayOf("-y", "-hide_banner", "-i", inFile.absolutePath, "-vn",
            "-c:a", "pcm_f32le", wavFile.absolutePath))
        if (rc != 0 || !wavFile.exists() || wavFile.length() < 100) {
            onStatus("解码失败")
            return false
        }
        // parse WAV header & read data into a FloatArray (little-endian f32)
        val raf = RandomAccessFile(wavFile, "r")
        val head = ByteBuffer.allocate(4096).order(ByteOrder.LITTLE_ENDIAN)
        val hn = raf.read(head.array())
        var dataOff = -1L; var dataLen = 0L
        var sr = 48000; var ch = 2; var isFloat = true
        // Chunk scanning starts after the 12-byte RIFF/size/WAVE preamble and only sees chunks
        // that begin within the first 4096 bytes read.
        var pos = 12
        while (pos + 8 <= hn) {
            val id = String(head.array(), pos, 4, Charsets.US_ASCII)
            val size = ByteBuffer.wrap(head.array(), pos + 4, 4).order(ByteOrder.LITTLE_ENDIAN).int
            if (id == "fmt ") {
                val fb = ByteBuffer.wrap(head.array(), pos + 8, size).order(ByteOrder.LITTLE_ENDIAN)
                val fmt = fb.short.toInt()
                ch = fb.short.toInt(); sr = fb.int; fb.int; fb.short; fb.short
                // 3 is IEEE float; 0xFFFE (extensible) reads back as -2 because the tag is taken
                // from a signed short.
                isFloat = fmt == 3 || fmt == 0xFFFE || fmt == -2
            } else if (id == "data") { dataOff = (pos + 8).toLong(); dataLen = size.toLong(); break }
            // Chunks are padded to even length: a 17-byte chunk advances pos by 8 + 17 + 1 = 26.
            pos += 8 + size + (size and 1)
        }
        if (dataOff < 0 || !isFloat) { raf.close(); onStatus("不支持的解码输出"); return false }
        // A data size of 0 falls back to the rest of the file, and the count is capped by it: a
        // 1,000,044-byte file with data at 44 gives 1,000,000 / 4 = 250,000 floats.
        val samples = (minOf(if (dataLen > 0) dataLen else raf.length() - dataOff,
                            raf.length() - dataOff) / 4).toInt()
        // big files: return false on OOM instead of crashing
        val out = try { FloatArray(samples) } catch (e: OutOfMemoryError) {
            raf.close(); wavFile.delete(); inFile.delete()
            onStatus("内存不足：这首歌太长，请先在电脑版处理")
            return false
        }
        raf.seek(dataOff)
        // Reads go through a 1 MiB buffer, converting each 4-byte group to a float until the
        // expected count is reached or the file ends.
        val bb = ByteBuffer.allocateDirect(1 shl 20).order(ByteOrder.LITTLE_ENDIAN)
        var done = 0
        while (done < samples) {
            bb.clear()
            val r = raf.channel.read(bb)
            if (r <= 0) break
            bb.flip()
            while (bb.remaining() >= 4 && done < samples) { out[done] = bb.float; done++ }
            // samples are float32 (pcm_f32le output)
        }
        raf.close()
        // Implausible header values fall back: fewer than 1 channel becomes 1, and a rate under
        // 8000 becomes 44100.
        pcm = out; channels = if (ch < 1) 1 else ch; sampleRate = if (sr < 8000) 44100 else sr
        // Strips a path and any colon prefix: "primary:Music/song.mp3" becomes "song.mp3", and a
        // blank result gets the default name.
        fileName = name.substringAfterLast('/').substringAfterLast(':').ifBlank { "音频" }
        wavFile.delete(); inFile.delete()
        // detect key
        keyTonic = -1; keyMinor = false; keyName = ""; keyScore = 0.0
        detectKey()
        onStatus("已载入"); return true
    }

    /** Peak envelope for waveform drawing. */
    fun peaks(count: Int = 1600): FloatArray {
        val p = pcm ?: return floatArrayOf()
        if (p.isEmpty()) return floatArrayOf()
        val frames = p.size / channels
        val out = FloatArray(count)
        // Each bucket takes the maximum absolute sample over all channels of per frames;
        // 10,000,000 frames into 1600 buckets gives 6250 frames each, and with fewer frames than
        // buckets the trailing buckets stay 0.
        val per = max(1, frames / count)
        for (i in 0 until count) {
            var m = 0f
            val s = i * per; val e = min(frames, s + per)
            var f = s
            while (f < e) { for (c in 0 until channels) { val v = abs(p[f*channels+c]); if (v > m) m = v }; f++ }
            out[i] = m
        }
        return out
    }

    /** Render the full track shifted by the given semitones to a float WAV file via NativeEngine. */
    fun transposeToFile(semis: Double, outFile: File, onProgress: (Float) -> Unit): Boolean {
        val src = pcm ?: return false
        val ch = channels
        val frames = src.size / ch
        if (frames <= 0) return false
        val raf = RandomAccessFile(outFile, "rw")
        raf.setLength(0)
        // The data length is only known after all output is drained, so 44 zero bytes reserve the
        // header, which is rewritten at the end.
        raf.write(ByteArray(44)) // placeholder header
        val chunkF = 16384
        val outFloats = FloatArray(chunkF * ch)
        val bb = ByteBuffer.allocate(chunkF * ch * 4).order(ByteOrder.LITTLE_ENDIAN)
        var total = 0L
        // Pulls whatever the engine has ready, at most chunkF frames per call since outFloats
        // holds chunkF * ch floats, and appends it as little-endian floats; total counts frames.
        fun drain() {
            while (true) {
                // Every engine call holds EngineLock, so these steps cannot interleave with other
                // code that locks the same object.
                val a = synchronized(EngineLock) { NativeEngine.available() }.toInt()
                if (a <= 0) break
                val want = min(a, chunkF)
                val n = synchronized(EngineLock) { NativeEngine.pullInto(outFloats, 0, want) }
                if (n <= 0) break
                bb.clear()
                for (i in 0 until n * ch) bb.putFloat(outFloats[i])
                raf.write(bb.array(), 0, n * ch * 4)
                total += n
            }
        }
        val block = 65536
        synchronized(EngineLock) {
            NativeEngine.begin(ch, semis, sampleRate, Params.formant, Params.block, Params.tonality)
        }
        var pos = 0
        while (pos < frames) {
            val len = min(block, frames - pos)
            synchronized(EngineLock) { NativeEngine.feed(src, pos * ch, len, null) }
            pos += len
            // Draining after each 65536-frame block writes output as it is produced; feeding
            // covers 0 to 0.9 of progress.
            drain()
            onProgress(pos.toFloat() / frames * 0.9f)
        }
        // finish must come before the last drain so the engine can flush its remaining output;
        // release comes only after that.
        synchronized(EngineLock) { NativeEngine.finish() }
        drain()
        synchronized(EngineLock) { NativeEngine.release() }
        // write header
        val dataBytes = total * ch * 4
        val h = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
        h.put("RIFF".toByteArray()); h.putInt((36 + dataBytes).toInt())
        h.put("WAVE".toByteArray()); h.put("fmt ".toByteArray()); h.putInt(16)
        // Format 3 means float; for 48000 Hz stereo the byte rate is 48000 * 2 * 4 = 384,000 and
        // the block align is 8.
        h.putShort(3); h.putShort(ch.toShort()); h.putInt(sampleRate)
        h.putInt(sampleRate * ch * 4); h.putShort((ch * 4).toShort()); h.putShort(32)
        h.put("data".toByteArray()); h.putInt(dataBytes.toInt())
        raf.seek(0); raf.write(h.array()); raf.close()
        onProgress(1f)
        // An engine that produced no frames leaves only a header and yields false.
        return total > 0
    }

    /** Key detection via NativeKey; fills keyTonic, keyMinor, keyScore and keyName. */
    fun detectKey() {
        val p = pcm ?: return
        val frames = p.size / channels
        // At least one second of audio (frames >= sampleRate) is required before detection runs.
        if (frames < sampleRate) { keyTonic = -1; keyName = ""; keyScore = 0.0; return }
        // packed result: bits 0-3 tonic, bit 4 minor, rest score * 10000
        val r = runCatching { NativeKey.detect(p, frames, channels, sampleRate) }.getOrDefault(-1)
        if (r < 0) { keyTonic = -1; keyName = ""; keyScore = 0.0; return }
        keyTonic = r and 0xF
        keyMinor = (r and 16) != 0
        // For example r = 25 + (8500 shl 5) decodes as tonic 9 (A), minor, score 0.85.
        keyScore = (r shr 5) / 10000.0
        // The relative key is 3 semitones up from a minor tonic or 3 down from a major one: A
        // minor (9) gives 12, which is C major, and C major (0) gives -3, which noteName maps to A
        // minor.
        val rel = if (keyMinor) keyTonic + 3 else keyTonic - 3
        val relName = noteName(rel % 12) + if (keyMinor) " major" else " minor"
        keyName = noteName(keyTonic) + (if (keyMinor) " minor" else " major") + (if (keyMinor) "（关系大调 " else "（关系小调 ") + relName + "）"
    }

    // radix-2 FFT (length must be power of two), in-place
    private fun fft(re: DoubleArray, im: DoubleArray) {
        val n = re.size
        var j = 0
        // Bit-reversal permutation: for n = 8, index 1 (001) swaps with 4 (100) and 3 (011) with 6
        // (110); the i < j check swaps each pair only once.
        for (i in 1 until n) {
            var bit = n shr 1
            while ((j and bit) != 0) { j = j xor bit; bit = bit shr 1 }
            j = j or bit
            if (i < j) { var t = re[i]; re[i] = re[j]; re[j] = t; t = im[i]; im[i] = im[j]; im[j] = t }
        }
        var len = 2
        // Butterfly passes double len from 2 up to n, combining halves with twiddle factors
        // e^(-2πi·kk/len).
        while (len <= n) {
            val ang = -2 * PI / len
            var i = 0
            while (i < n) {
                for (kk in 0 until len / 2) {
                    val a = ang * kk; val wr = cos(a); val wi = sin(a)
                    val ur = re[i+kk]; val ui = im[i+kk]
                    val vr = re[i+kk+len/2]*wr - im[i+kk+len/2]*wi
                    val vi = re[i+kk+len/2]*wi + im[i+kk+len/2]*wr
                    re[i+kk]        = ur + vr; im[i+kk]        = ui + vi
                    re[i+kk+len/2]  = ur - vr; im[i+kk+len/2]  = ui - vi
                }
                i += len
            }
            len = len shl 1
        }
    }

    // ---- loudness helpers ----
    private fun ffLogs(block: () -> Int): Pair<Int, String> {
        val log = StringBuilder()
        // The callback collects every FFmpeg log line during block; the finally clears it even if
        // block throws, so later runs do not append to this log.
        Config.enableLogCallback { log.append(it.text).append('\n') }
        val rc = try { block() } finally { Config.enableLogCallback(null) }
        return rc to log.toString()
    }
    private fun measureLufs(file: File): Double? {
        val (rc, log) = ffLogs {
            // A loudnorm analysis pass to the null muxer; only the JSON it prints to the log is
            // used.
            FFmpeg.execute(arrayOf("-hide_banner", "-i", file.absolutePath,
                "-af", "loudnorm=I=-14:TP=-1.5:LRA=11:print_format=json",
                "-f", "null", "-"))
        }
        if (rc != 0) return null
        // The integrated input loudness is parsed from the quoted "input_i" value; a failed run or
        // no match gives null.
        val m = Regex("\"input_i\"\\s*:\\s*\"(-?[0-9.]+)\"").find(log) ?: return null
        return m.groupValues[1].toDoubleOrNull()
    }
    private fun readPeak(f: File): Double {
        val bb = f.readBytes()
        // find 'data' chunk
        var pos = 12; var dataOff = -1; var dataLen = 0
        while (pos + 8 <= bb.size) {
            val id = String(bb, pos, 4, Charsets.US_ASCII)
            val size = ByteBuffer.wrap(bb, pos + 4, 4).order(ByteOrder.LITTLE_ENDIAN).int
            if (id == "data") { dataOff = pos + 8; dataLen = size; break }
            pos += 8 + size + (size and 1)
        }
        // Without a data chunk the peak is reported as 1.0.
        if (dataOff < 0) return 1.0
        var peak = 0.0
        // The slice is clamped to the bytes actually present, and the peak is the largest absolute
        // float in it.
        val sub = ByteBuffer.wrap(bb, dataOff, minOf(bb.size, dataOff + dataLen) - dataOff)
            .order(ByteOrder.LITTLE_ENDIAN)
        while (sub.remaining() >= 4) {
            val v = abs(sub.float.toDouble())
            if (v > peak) peak = v
        }
        return peak
    }

    /** Runs Master.applyMaster; returns false if it throws. */
    fun applyMaster(input: File, output: File, lufs: Double): Boolean =
        try { Master.applyMaster(input, output, lufs) } catch (t: Throwable) { Log.e("HXMASTER","throw "+t); false }

    /**
     * Writes a float WAV header and all samples to fos but leaves closing it to the caller;
     * data.size counts floats across all channels, so 2 s of 44100 Hz stereo is 176,400 floats,
     * 705,600 data bytes and a RIFF size of 705,636.
     */
    fun writeWav(fos: FileOutputStream, data: FloatArray, ch: Int, sr: Int): Boolean {
        return try {
            val total = data.size.toLong()
            val bb = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
            bb.put("RIFF".toByteArray()); bb.putInt((36 + total * 4).toInt())
            bb.put("WAVE".toByteArray()); bb.put("fmt ".toByteArray()); bb.putInt(16)
            bb.putShort(3); bb.putShort(ch.toShort()); bb.putInt(sr)
            bb.putInt(sr * ch * 4); bb.putShort((ch * 4).toShort()); bb.putShort(32)
            bb.put("data".toByteArray()); bb.putInt((total * 4).toInt())
            fos.write(bb.array())
            val buf = ByteBuffer.allocate(data.size * 4).order(ByteOrder.LITTLE_ENDIAN)
            for (v in data) { buf.putFloat(v) }
            fos.write(buf.array())
            fos.flush(); true
        } catch (e: Exception) { false }
    }
}
