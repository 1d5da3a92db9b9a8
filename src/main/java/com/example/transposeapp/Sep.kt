/*
 * Runs accompaniment separation as a process-wide singleton. start checks the current PCM, then a
 * worker thread writes it as a 32-bit float WAV, resamples it to 44.1 kHz stereo with FFmpeg,
 * copies the preset's ONNX model out of assets and hands the job to SepService. The worker then
 * polls the service's pipe-separated state every 800 ms until the phase leaves "running". On
 * success it converts the result to a 48 kHz export and an original-rate accompaniment PCM, backs
 * up the original, and swaps the accompaniment into AudioEngine. Volatile flags are shared between
 * the UI and the worker, and cancel and resetForNewFile clear busy so the polling loop exits on
 * its next pass.
 */
package com.example.transposeapp

import android.content.ContentValues
import android.content.Context
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.util.Log
import android.widget.Toast
import com.arthenica.mobileffmpeg.FFmpeg
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.concurrent.thread
import kotlin.math.min

/** 伴奏分离全局单例：准备输入、启动 SepService 并轮询其状态 */
object Sep {

    /**
     * Set in start before the worker launches, and cleared by the worker's finally block, cancel,
     * resetForNewFile and the stall check; the polling loop breaks as soon as it reads false.
     */
    @Volatile var busy = false
    /**
     * done and total mirror fields 1 and 2 of the service state, and a malformed number parses as
     * 0.
     */
    @Volatile var done = 0
    @Volatile var total = 0
    /**
     * Only passed through to SepService.startRun as its last argument.
     */
    @Volatile var xnnOn = false
    @Volatile var hasOrig = false            // 分离成功后置 true
    @Volatile var msg = ""
    @Volatile var lastOut = ""
    /**
     * Read from accomp.wav, which FFmpeg writes at the original sample rate and channel count, so
     * it can replace AudioEngine.pcm without further conversion.
     */
    @Volatile var accompPcm: FloatArray? = null   // 最近一次分离得到的伴奏 PCM
    /**
     * When true, start separates origPcm or the cached backup instead of AudioEngine.pcm, so a
     * repeated run works from the original rather than the accompaniment.
     */
    @Volatile var currentIsAccomp = false         // 当前播放器里是否已是伴奏

    @Volatile var paused = false
    @Volatile var cancelFlag = false
    /**
     * start joins this thread so a cancelled run ends before a new one reuses the same cache
     * files.
     */
    @Volatile private var worker: Thread? = null   // 上一次的分离线程

    /**
     * Collects timestamped step lines and stack traces; dumpTrace writes its whole contents after
     * a why= line.
     */
    internal val trace = StringBuilder()

    // —— 预设 / 音量补偿 / 重叠（持久化到 sep_settings.txt）——
    @Volatile var preset: String = "classic"
    /**
     * The 1.00–1.05 range is enforced only by setCompensate; values read by loadSettings are taken
     * as parsed.
     */
    @Volatile var compensate: Float = 1.01f
    @Volatile var overlap: Float = 0.25f
    private fun settingsFile(ctx: Context) = File(ctx.filesDir, "sep_settings.txt")
    /**
     * Unknown keys and lines without '=' are skipped, and a number that fails to parse keeps the
     * current value. preset accepts any text; run's when sends an unrecognised preset to the
     * main/duet branch.
     */
    fun loadSettings(ctx: Context) {
        val f = settingsFile(ctx); if (!f.exists()) return
        f.readLines().forEach { ln ->
            val p = ln.split('=', limit = 2); if (p.size != 2) return@forEach
            when (p[0]) {
                "preset" -> preset = p[1]
                "compensate" -> compensate = p[1].toFloatOrNull() ?: compensate
                "overlap" -> overlap = p[1].toFloatOrNull() ?: overlap
            }
        }
    }
    private fun saveSettings(ctx: Context) { settingsFile(ctx).writeText("preset=$preset\ncompensate=$compensate\noverlap=$overlap\n") }
    fun setPreset(ctx: Context, p: String) { preset = p; saveSettings(ctx) }
    fun setCompensate(ctx: Context, c: Float) { compensate = c.coerceIn(1.00f, 1.05f); saveSettings(ctx) }
    fun setOverlap(ctx: Context, v: Float) {   // 滑块吸附到 0.25 / 0.5 / 0.75
        // Example: 0.4 falls in [0.35, 0.6) and becomes 0.5, 0.3 becomes 0.25, and 0.6 or more
        // becomes 0.75.
        overlap = when { v < 0.35f -> 0.25f; v < 0.6f -> 0.5f; else -> 0.75f }
        saveSettings(ctx)
    }

    // 模型首次从 assets/models 复制到 filesDir（先写 .part，复制完整再改名），之后直接复用
    private fun ensureModel(ctx: Context, name: String): File {
        val f = File(ctx.filesDir, name)
        if (!f.exists()) {
            val part = File(ctx.filesDir, "$name.part")
            // If the copy throws, only the .part file is left behind, so the exists() check never
            // sees a truncated model under the real name.
            ctx.assets.open("models/$name").use { ins -> part.outputStream().use { ins.copyTo(it, 1 shl 20) } }
            part.renameTo(f)
        }
        return f
    }

    /** 入口：检查输入后在后台线程执行 run */
    fun start(ctx: Context) {
        if (busy) { toast(ctx, "上一次分离还没结束"); return }
        // Blocks the caller until the previous worker ends. cancel clears busy without waiting, so
        // this join keeps two runs apart.
        worker?.join()   // 已取消的上一次线程先退出，不与新一次并行
        // ensureOrigPcm reloads sep_orig.wav when origPcm is not in memory, and yields null if
        // there is no backup.
        val src = if (currentIsAccomp) origPcm ?: ensureOrigPcm(ctx) else AudioEngine.pcm
        if (src == null || src.isEmpty()) { msg = "请先打开文件"; toast(ctx, msg); return }
        val ch0 = if (AudioEngine.channels > 0) AudioEngine.channels else 2
        // Interleaved samples divided by channels, then by rate. For example, 52,920,000 samples
        // at 2 channels and 44,100 Hz gives exactly 600 s, which still passes.
        val secT = (src.size / ch0).toDouble() / AudioEngine.sampleRate
        if (secT > 600.0) { msg = "分离只支持 10 分钟以内（当前 ${(secT/60).toInt()}"; toast(ctx, msg); return }
        // hasOrig stays false until a run completes and swaps in the accompaniment.
        busy = true; msg = ""; done = 0; total = 0; paused = false; cancelFlag = false; hasOrig = false
        step(ctx, "1 start preset=$preset pcm=${src.size}")
        toast(ctx, "${preset}${(src.size / ch0 / AudioEngine.sampleRate)}")
        worker = thread {
            // Any throwable from run is logged, stored in msg and dumped with the trace, and
            // finally clears busy and paused whatever the outcome.
            try { run(ctx, src) } catch (e: Throwable) {
                Log.e("SEPFLOW", "run threw: ${Log.getStackTraceString(e)}")
                msg = e.message ?: "unknown"
                trace.append(Log.getStackTraceString(e)).append('\n')
                dumpTrace(ctx, e.message ?: "unknown")
            } finally { busy = false; paused = false }
        }
    }
    /**
     * Clearing busy makes the polling loop break within about 800 ms, and cancelFlag then makes
     * run return before exporting anything.
     */
    fun cancel(ctx: Context) {
        cancelFlag = true; busy = false; paused = false; msg = ""
        SepService.cancel(ctx)
    }
    fun resetForNewFile() {
        // cancelFlag also stops a run that is still preparing. The native cancel is wrapped so
        // that a failure there does not abort the reset.
        cancelFlag = true
        runCatching { SepNative.cancelRun() }
        busy = false; paused = false; done = 0; total = 0; msg = ""
        // With currentIsAccomp false, the next start separates AudioEngine.pcm, which belongs to
        // the new file.
        currentIsAccomp = false; hasOrig = false; origPcm = null
    }
    /**
     * paused mirrors the value sent to SepNative.setPause.
     */
    fun setPauseState(p: Boolean) { paused = p; SepNative.setPause(p) }
    // 文本写到 Download，失败忽略
    private fun writeTextFile(ctx: Context, name: String, text: String) {
        runCatching {
            // Below API 29 the public Downloads directory is written directly. From API 29 on, the
            // text goes through a MediaStore.Downloads insert, and a null URI ends the write
            // silently.
            if (Build.VERSION.SDK_INT < 29) {
                val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                dir.mkdirs()
                File(dir, name).writeText(text)
                return@runCatching
            }
            val cv = ContentValues().apply {
                put(MediaStore.Downloads.DISPLAY_NAME, name); put(MediaStore.Downloads.MIME_TYPE, "text/plain"); put(MediaStore.Downloads.RELATIVE_PATH, "Download")
            }
            val uri = ctx.contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv) ?: return@runCatching
            ctx.contentResolver.openOutputStream(uri)?.use { it.write(text.toByteArray()) }
        }
    }
    private fun toast(ctx: Context, text: String) {
        // Posted to the main looper because step and start call this from the worker thread; the
        // text is capped at 160 characters.
        runCatching { Handler(Looper.getMainLooper()).post {
            Toast.makeText(ctx, text.take(160), Toast.LENGTH_LONG).show()
        } }
    }
    // 记录步骤：追加 trace、更新 msg、提示并落盘
    private fun step(ctx: Context, s: String) {
        trace.append("${System.currentTimeMillis()} $s\n")
        msg = s
        toast(ctx, s)
        // Each step is also written as sep_step.txt, together with the device model and Android
        // release.
        writeTextFile(ctx, "sep_step.txt", s + "\n" + Build.MODEL + " / Android " + Build.VERSION.RELEASE)
    }
    // 把 trace 写到 Download，成功后提示原因
    internal fun dumpTrace(ctx: Context, why: String) {
        try {
            val text = "why=$why\n$trace"
            // A millisecond timestamp gives each dump its own file name.
            val name = "${System.currentTimeMillis()}.txt"
            if (Build.VERSION.SDK_INT < 29) {
                val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                dir.mkdirs()
                File(dir, name).writeText(text)
            } else {
                val cv = ContentValues().apply {
                    put(MediaStore.Downloads.DISPLAY_NAME, name); put(MediaStore.Downloads.MIME_TYPE, "text/plain"); put(MediaStore.Downloads.RELATIVE_PATH, "Download")
                }
                val uri = ctx.contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv)
                if (uri != null) ctx.contentResolver.openOutputStream(uri)?.use { it.write(text.toByteArray()) }
            }
        } catch (e: Throwable) {
            // If the write fails, the method returns without showing the toast.
            return
        }
        try {
            Handler(Looper.getMainLooper()).post {
                Toast.makeText(ctx, why.take(120), Toast.LENGTH_LONG).show()
            }
        } catch (e: Throwable) {}
    }
    /**
     * The error is also sent to SepUI.log with an ERR: prefix.
     */
    private fun writeErrorText(ctx: Context, text: String) { SepUI.log("ERR: $text"); writeTextFile(ctx, "sep_error.txt", text) }
    /** 错误信息和堆栈写到 Download，失败忽略 */
    private fun writeError(ctx: Context, t: Throwable) {
        runCatching {
            // Combines the current msg with the full stack trace.
            val full = "msg=$msg\n" + Log.getStackTraceString(t) + "\n"
            Log.e("SEPERR", full)
            val cv = ContentValues().apply {
                put(MediaStore.Downloads.DISPLAY_NAME, ""); put(MediaStore.Downloads.MIME_TYPE, "text/plain"); put(MediaStore.Downloads.RELATIVE_PATH, "Download")
            }
            val uri = ctx.contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv) ?: return@runCatching
            ctx.contentResolver.openOutputStream(uri)?.use { it.write(full.toByteArray()) } ?: return@runCatching
        }
    }
    // 主流程：写中间 wav → ffmpeg 重采样 → SepService 分离并轮询 → 转 48k 导出伴奏 → 播放器切到伴奏
    internal fun run(ctx: Context, src: FloatArray) {
        Log.i("SEPFLOW", "run enter")
        val ch = if (AudioEngine.channels > 0) AudioEngine.channels else 2
        val origSr = AudioEngine.sampleRate
        val inWav = File(ctx.cacheDir, "sep_in.wav")
        msg = "写中间文件…"
        step(ctx, "2 write wav ${src.size / 1024 / 1024}")
        writeFloatWav(inWav, src, ch, origSr)
        val in44 = File(ctx.cacheDir, "sep_in44.wav")
        msg = ""; step(ctx, "3 ffmpeg resample begin")
            // Produces 44.1 kHz stereo 32-bit float, which is the input path handed to SepService.
            FFmpeg.execute(arrayOf("-hide_banner", "-y", "-i", inWav.path, "-ar", "44100", "-ac", "2", "-c:a", "pcm_f32le", in44.path))
            step(ctx, "3 ffmpeg resample done")
            val onnxName: String
            val duetName: String
            val segs: Int
            val movVox: Float
            // fast uses segs 0 and the other named presets use 1. Only the default branch supplies
            // a second model and a movVox of 0.5.
            when (preset) {
                "fast" -> { onnxName = "sep_fast.onnx"; duetName = ""; segs = 0; movVox = 0.0f }
                "classic" -> { onnxName = "sep_classic.onnx"; duetName = ""; segs = 1; movVox = 0.0f }
                "light" -> { onnxName = "kuielab_a_vocals.onnx"; duetName = ""; segs = 1; movVox = 0.0f }
                else -> { onnxName = "sep_main.onnx"; duetName = "sep_duet.onnx"; segs = 1; movVox = 0.5f }
            }
        msg = ""; step(ctx, "4a model copy begin")
            val model = ensureModel(ctx, onnxName).path
            if (model.isEmpty() || !File(model).exists()) { dumpTrace(ctx, "模型文件不存在：$onnxName"); return }
            // An empty path means there is no second model and is passed to startRun as is.
            val duet = if (duetName.isEmpty()) "" else ensureModel(ctx, duetName).path
            step(ctx, "4 engine loaded")
            // Overlap is pushed to the native side before the service starts, and a failure there
            // is ignored.
            runCatching { SepNative.setOverlap(overlap) }
            val out44 = File(ctx.cacheDir, "sep_out44.wav")
        msg = ""; step(ctx, "5 run2 begin model=${onnxName}${duetName}")
        // 清掉 cache 里残留的中间 wav
        runCatching {
            // Only files starting with sep_out or accomp are deleted, so sep_in44.wav and the
            // sep_orig.wav backup survive.
            ctx.cacheDir.listFiles()?.forEach { f ->
                if (f.isFile && f.name.endsWith(".wav") && (f.name.startsWith("sep_out") || f.name.startsWith("accomp"))) f.delete()
            }
        }
        // Free space in MiB is availableBytes divided by 2^20.
        runCatching { step(ctx, "cache cleared, freeMB=${android.os.StatFs(ctx.filesDir.absolutePath).availableBytes / (1 shl 20)}") }
        // Deleting the file keeps the loop from reading a previous run's final phase on its first
        // pass.
        runCatching { File(ctx.filesDir, "sep_state.txt").delete() }   // 清掉旧状态文件
        if (!busy || cancelFlag) { msg = ""; return }   // 准备期间已取消：不再启动服务
        // 后台服务跑分离，此处轮询其状态
        Log.i("SEPFLOW", "prep done, start service")
        SepService.startRun(ctx, in44.path, out44.path, model, segs, duet, 0, movVox, compensate, xnnOn)
            var lastProg = System.currentTimeMillis()
            var lastSig = ""
            var phase = "running"
            var stageText = ""
            // Each pass expects at least five '|' fields (phase|done|total|stage|…). An empty or
            // shorter read keeps the previous values.
            while (true) {
                Thread.sleep(800)
                val st = SepService.readState(ctx)
                if (st.isNotEmpty()) {
                    val p = st.split('|')
                    if (p.size >= 5) { phase = p[0]; done = p[1].toIntOrNull() ?: 0; total = p[2].toIntOrNull() ?: 0; stageText = p[3]; if (stageText.isNotEmpty()) msg = stageText }
                }
                val sig = "$phase|$done|$total|$stageText"
                // The progress timestamp resets whenever any of phase, done, total or stage
                // changes.
                if (sig != lastSig) { lastSig = sig; lastProg = System.currentTimeMillis() }
                if (!busy) break
                if (phase != "running") break
                // After 300,000 ms with an unchanged signature, the run counts as stalled. The
                // trace and error text are written, the service is cancelled and busy is cleared.
                if (System.currentTimeMillis() - lastProg > 300_000) {
                    msg = "分离中断：3 分钟没有进度，分离进程可能被系统终止了。请清后台后重试（或换更小档位）。"
                    dumpTrace(ctx, "STALLED lastSig=$lastSig")
                    runCatching { writeErrorText(ctx, msg + "\npreset=$preset$lastSig") }
                    runCatching { SepService.cancel(ctx) }
                    busy = false
                    return
                }
            }
            // Re-checked after the loop because cancel breaks it through busy, not through the
            // phase.
            if (!busy || cancelFlag) { msg = ""; return }
            // Any phase other than done_ok counts as a failure, and the stage text becomes the
            // reported message.
            if (phase != "done_ok") { val em = stageText.ifBlank { "" }; msg = if (em.startsWith("")) em else "$em"; dumpTrace(ctx, msg); writeErrorText(ctx, msg + "\npreset=$preset compensate=$compensate"); return }
            // 分离结果：一份转 48k 立体声导出，一份按原曲采样率与声道读成伴奏 PCM
            step(ctx, "6 run2 ok")
            msg = ""
            val out48 = File(ctx.cacheDir, "sep_out48.wav")
            // The export copy is 48 kHz stereo, whatever the source format.
            FFmpeg.execute(arrayOf("-hide_banner", "-y", "-i", out44.path, "-ar", "48000", "-ac", "2", "-c:a", "pcm_f32le", out48.path))
            val accompWav = File(ctx.cacheDir, "accomp.wav")
            // This second conversion restores the original rate and channel count for playback.
            FFmpeg.execute(arrayOf("-hide_banner", "-y", "-i", out44.path, "-ar", "$origSr", "-ac", "$ch", "-c:a", "pcm_f32le", accompWav.path))
            // currentIsAccomp becomes true only if accomp.wav parsed as a float WAV.
            accompPcm = readFloatWav(accompWav); currentIsAccomp = accompPcm != null
            // Keeps the text after the last '/' and then after the last ':'. For example,
            // "music/song.mp3" becomes "song.mp3".
            val baseName = AudioEngine.fileName.substringAfterLast('/').substringAfterLast(':').ifBlank { "" }
            // "song.mp3" gives "song", while ".mp3" gives a blank stem and falls back to ".mp3".
            val baseStem = baseName.substringBeforeLast('.').ifBlank { baseName }
            lastOut = saveToDownloads(ctx, out48, baseStem)
            // 导出的伴奏写进历史列表（失败忽略）；48k 立体声 float 每帧 8 字节
            runCatching { val f = File(lastOut); History.add(ctx, f.name, 0f, (f.length() / 8 * 1000 / 48000L).toInt(), f.length(), lastOut) }
            // 原曲 pcm 落盘备份，再把播放器切到伴奏
            hasOrig = true
            // The current AudioEngine.pcm is written to sep_orig.wav before it is replaced, so
            // ensureOrigPcm can reload it later.
            accompPcm?.let {
                val curCh = if (AudioEngine.channels > 0) AudioEngine.channels else 2
                // A null pcm throws inside runCatching and is reported through writeErrorText, and
                // the swap below still runs.
                runCatching { val origFile = File(ctx.cacheDir, "sep_orig.wav"); writeFloatWav(origFile, AudioEngine.pcm!!, curCh, AudioEngine.sampleRate); step(ctx, "7a orig backup written") }.onFailure { writeErrorText(ctx, "orig backup failed: ${Log.getStackTraceString(it)}") }
                AudioEngine.pcm = it; AudioEngine.fileName = baseStem
            }
            step(ctx, "8 done")
            // msg ends up holding the exported file's path.
            msg = lastOut
        }
    /** 从 cache 里的原曲备份懒加载原始 PCM */
    fun ensureOrigPcm(ctx: Context): FloatArray? {
        val f = File(ctx.cacheDir, "sep_orig.wav")
        if (!f.exists()) return null
        origPcm = readFloatWav(f)
        return origPcm
    }
    /** 当前阶段文字，来自 SepService 的状态 */
    fun stage(): String = stateParts()[3]
    fun progressPair(): Pair<Int,Int> { val p = stateParts(); return (p[1].toIntOrNull() ?: 0) to (p[2].toIntOrNull() ?: 0) }
    private fun stateParts(): Array<String> {
        val txt = runCatching { SepService.readState(AppCtx.app) }.getOrDefault("")
        // Falls back to a default array when the state is empty or has fewer than five fields, so
        // indexes 1 to 3 always exist and progress reads 0 to 0.
        return if (txt.isEmpty()) arrayOf("","0","0","","") else txt.split('|').let { if (it.size >= 5) it.toTypedArray() else arrayOf("","0","0","","") }
    }
    @Volatile var origPcm: FloatArray? = null
    /**
     * Walks the RIFF chunks from offset 12, after the RIFF header and the WAVE tag.
     */
    fun readFloatWav(f: File): FloatArray? = runCatching {  // 只解析 32 位 float WAV；读坏返回 null
        val b = f.readBytes(); if (b.size < 44) return@runCatching null
        val bb = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN)
        var p = 12; var bits = 32; var dstart = -1
        while (p + 8 <= b.size) {
            val id = String(b, p, 4, Charsets.US_ASCII); val sz = bb.getInt(p + 4)
            // Bits per sample sit 22 bytes into the fmt chunk: an 8-byte chunk header plus 14.
            if (id == "fmt ") { bits = bb.getShort(p + 22).toInt() }
            if (id == "data") { dstart = p + 8; break }
            // Odd chunk sizes are padded by one byte. For example, sz 17 advances 8 + 17 + 1 = 26
            // bytes.
            p += 8 + sz + (sz and 1)
        }
        if (dstart < 0 || bits != 32) return@runCatching null
        // The declared data size is clamped to the bytes actually present. For example, a header
        // claiming 1000 bytes with 800 left yields 200 floats.
        val n = min(bb.getInt(dstart - 4), b.size - dstart) / 4
        val fa = FloatArray(n); ByteBuffer.wrap(b, dstart, n * 4).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer().get(fa)
        fa
    }.getOrNull()
    private fun writeFloatWav(f: File, pcm: FloatArray, ch: Int, sr: Int) {
        val dataLen = pcm.size * 4
        f.outputStream().use { os ->
            val h = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
            h.put("RIFF".toByteArray()); h.putInt(36 + dataLen); h.put("WAVE".toByteArray()); h.put("fmt ".toByteArray())
            // Format tag 3 marks IEEE float. At 44,100 Hz stereo, the byte rate is 352,800 and the
            // block align is 8.
            h.putInt(16); h.putShort(3); h.putShort(ch.toShort()); h.putInt(sr); h.putInt(sr * ch * 4)
            h.putShort((ch * 4).toShort()); h.putShort(32); h.put("data".toByteArray()); h.putInt(dataLen)
            os.write(h.array())
            // The whole body is built in memory, which needs pcm.size × 4 bytes besides the source
            // array.
            val body = ByteBuffer.allocate(dataLen).order(ByteOrder.LITTLE_ENDIAN)
            for (v in pcm) body.putFloat(v)
            os.write(body.array())
        }
    }
    private fun saveToDownloads(ctx: Context, src: File, name: String): String {
        // On API 29+ the file goes into Download/伴奏 through MediaStore. Older APIs, or a null URI,
        // fall through to a direct file copy.
        if (Build.VERSION.SDK_INT >= 29) {
            val cv = ContentValues().apply {
                put(MediaStore.Downloads.DISPLAY_NAME, name)
                put(MediaStore.Downloads.MIME_TYPE, "audio/x-wav")
                put(MediaStore.Downloads.RELATIVE_PATH, "Download/伴奏")
            }
            val uri = ctx.contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv)
            if (uri != null) {
                ctx.contentResolver.openOutputStream(uri)?.use { os -> src.inputStream().use { it.copyTo(os, 1 shl 20) } }
                // 返回 MediaStore 实际写入的文件路径（历史记录按此路径读文件）
                val path = runCatching { ctx.contentResolver.query(uri, arrayOf(MediaStore.MediaColumns.DATA), null, null, null)?.use { c -> if (c.moveToFirst()) c.getString(0) else null } }.getOrNull()
                // If the DATA column cannot be read, a relative description of the location is
                // returned instead of an absolute path.
                return path ?: "Download/伴奏/$name"
            }
        }
        // Writes directly under the public Downloads directory, creating the folder if needed.
        val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "伴奏")
        dir.mkdirs(); val dst = File(dir, name)
        src.inputStream().use { s -> dst.outputStream().use { s.copyTo(it, 1 shl 20) } }
        return dst.absolutePath
    }
}
