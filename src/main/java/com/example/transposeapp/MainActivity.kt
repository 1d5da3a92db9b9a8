package com.example.transposeapp

import android.Manifest
import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.view.WindowManager
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import java.io.File

class MainActivity : Activity(), WebServer.Host {

    private lateinit var web: WebView
    private lateinit var server: WebServer
    /**
     * The rendered export waiting for a destination. It is written by the export thread and read
     * when the save result arrives, and while it is still null a save result is ignored.
     */
    private var pendingFile: File? = null

    /**
     * Appends a timestamped step name to startup.txt in the app's external files directory, and
     * any failure is swallowed so this tracing can never interrupt startup.
     */
    private fun mark(step: String) {
        try { File(getExternalFilesDir(null), "startup.txt").appendText("${System.currentTimeMillis()} $step\n") } catch (_: Throwable) {}
    }

    private fun installCrashLogger() {
        val default = Thread.getDefaultUncaughtExceptionHandler()
        // Every destination (logcat, crash.txt, a Downloads entry) has its own try, so if one
        // write fails the others are still attempted.
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            try {
                val sb = buildString {
                    append("time=").append(System.currentTimeMillis()).append('\n')
                    append("model=").append(Build.MODEL)
                    append(" android=").append(Build.VERSION.RELEASE)
                    append(" sdk=").append(Build.VERSION.SDK_INT)
                    append(" abi=").append(Build.SUPPORTED_ABIS.joinToString(",")).append('\n')
                    append("thread=").append(t.name).append('\n')
                    append(android.util.Log.getStackTraceString(e)).append('\n')
                }
                android.util.Log.e("HXCRASH", sb)
                // 落到 app 专属外部目录（无需权限）
                try { File(getExternalFilesDir(null), "crash.txt").writeText(sb) } catch (_: Throwable) {}
                // 并尝试落到公用 Download 目录
                try {
                    val cv = ContentValues().apply {
                        // The current time is part of the name, so each crash creates a separate
                        // Downloads file instead of overwriting the last one.
                        put(MediaStore.Downloads.DISPLAY_NAME, "crash_${System.currentTimeMillis()}.txt")
                        put(MediaStore.Downloads.MIME_TYPE, "text/plain")
                        put(MediaStore.Downloads.RELATIVE_PATH, "Download/伴奏")
                    }
                    val u = contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv)
                    if (u != null) contentResolver.openOutputStream(u)?.use { it.write(sb.toByteArray()) }
                } catch (_: Throwable) {}
            } catch (_: Throwable) {}
            // Chaining to the previous handler keeps the platform's normal crash handling. If
            // there was none, the report is written and nothing more happens.
            default?.uncaughtException(t, e)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Installed first so that failures in the rest of onCreate are also recorded.
        installCrashLogger()
        if (Build.VERSION.SDK_INT >= 33) {
            try { requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 3001) } catch (_: Throwable) {}
        }
        mark("onCreate")
        AppCtx.app = applicationContext
        Sep.loadSettings(this)
        mark("appctx")
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // The server is created and started before the WebView loads, because the URL below needs
        // server.port.
        server = WebServer(this, this)
        mark("server-created")
        server.start()
        mark("server-started")

        WebView.setWebContentsDebuggingEnabled(true)
        web = WebView(this).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.useWideViewPort = true
            settings.loadWithOverviewMode = true
            settings.allowFileAccess = false
            settings.mediaPlaybackRequiresUserGesture = false
            // 0xFFF6F5FB is a Long literal with alpha FF. toInt keeps the same 32 bits as the ARGB
            // colour int that the method expects.
            setBackgroundColor(0xFFF6F5FB.toInt())
            webViewClient = WebViewClient()
            webChromeClient = WebChromeClient()
        }
        web.loadUrl("http://127.0.0.1:${server.port}/")
        setContentView(web)
        mark("webview-loaded")
        // Handles a launch that carries a data URI, for example a file opened from another app.
        handleIntent(intent)
        // Below API 29, writing shared storage needs WRITE_EXTERNAL_STORAGE, so it is requested
        // only when it has not been granted.
        if (Build.VERSION.SDK_INT < 29 && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 3001)
        }
    }

    /**
     * Exceptions are ignored, including the one raised if server was never assigned because
     * onCreate failed early.
     */
    override fun onDestroy() { try { server.stop() } catch (_: Exception) {}; super.onDestroy() }
    override fun onNewIntent(intent: Intent?) { super.onNewIntent(intent); handleIntent(intent)
        if (Build.VERSION.SDK_INT < 29 && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) { requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 3001) }
    }

    // ===== Host 回调 =====

    // 待导出文件的扩展名与 MIME
    private var pendingExt: String = ".wav"
    private var pendingMime: String = "audio/wav"

    /**
     * Posted to the UI thread because pickFile starts an activity.
     */
    override fun onOpenFile() = runOnUiThread { pickFile() }

    override fun onExport() {
        // Without decoded audio there is nothing to export, so only a message is set.
        if (AudioEngine.pcm == null) { Preview.msg = "请先打开歌曲"; return }
        Preview.msg = "导出中…"; Thread {
            try {
                val tmp = File.createTempFile("exp", ".wav", cacheDir)
                Preview.busy = true; Preview.done = false; Preview.msg = "导出中：变调 0%"
                val semi = Params.pitch
                // Progress f runs from 0 to 1 and is shown as a percentage. For example, 0.37 is
                // shown as 37%.
                val okp = AudioEngine.transposeToFile(semi, tmp, { f: Float -> Preview.msg = "导出中：变调 ${(f * 100).toInt()}%" })
                if (!okp) { tmp.delete(); Preview.error = true; Preview.msg = "导出失败：处理超时"; return@Thread }
                Preview.msg = "导出中：母带处理…"
                var src = tmp
                // When master is 1, the transposed file is mastered toward Params.lufs into a
                // second temp file. On success that file becomes the source and the unmastered one
                // is deleted. On failure the unmastered file is kept and the export continues.
                if (Params.master == 1) {
                    val mf = File.createTempFile("exp_m", ".wav", cacheDir)
                    val okm = AudioEngine.applyMaster(tmp, mf, Params.lufs)
                    if (okm) { tmp.delete(); src = mf } else mf.delete()
                }
                // 默认 WAV；非 WAV 再编码
                pendingFile = src; pendingExt = ".wav"; pendingMime = "audio/wav"

                val fmt = Params.exportFmt
                if (fmt != "wav") {
                    Preview.msg = "导出中：转 ${fmt.uppercase()}…"
                    val enc = File.createTempFile("exp_enc", ".$fmt", cacheDir)
                    val okc = AudioEncoder.encodeWav(src, enc, fmt)
                    if (okc) {
                        pendingFile = enc; pendingExt = ".$fmt"
                        // With fmt "mp3" this gives a .mp3 temp file and MIME audio/mp3, while
                        // "m4a" maps to audio/mp4.
                        pendingMime = if (fmt == "m4a") "audio/mp4" else "audio/$fmt"
                    } else {
                        Preview.error = true
                        Preview.msg = "${fmt.uppercase()} 编码失败，已改存 WAV"
                    }
                }
                Preview.msg = "导出：请选择保存位置"
                Preview.busy = false; Preview.done = true
                runOnUiThread { pickExport() }
            } catch (e: Exception) { Preview.error = true; Preview.msg = "导出失败：" + e.message }
            finally { Preview.busy = false }
        }.start()
    }

    override fun onQuit() = runOnUiThread { finish() }

    // ===== 文件选择（SAF，需交互）=====
    private fun pickFile() {
        // Tries ACTION_GET_CONTENT first. If no activity can handle it, startActivityForResult
        // throws, and ACTION_OPEN_DOCUMENT is tried instead. A second failure is not caught.
        val i = Intent(Intent.ACTION_GET_CONTENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE); type = "*/*"
        }
        try { startActivityForResult(i, REQ_OPEN) }
        catch (e: Exception) {
            val j = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                addCategory(Intent.CATEGORY_OPENABLE); type = "*/*"
            }
            startActivityForResult(j, REQ_OPEN)
        }
    }

    private fun pickExport() {
        // Builds the suggested name. For example, "song.mp3" with pitch -2 in accompaniment mode
        // gives "song_伴奏_-2.0半音_成品.wav". A name without a dot is kept whole, and a blank result
        // falls back to "伴奏".
        var base = AudioEngine.fileName.substringBeforeLast('.')
        if (base.isBlank()) base = "伴奏"
        base = if (Sep.currentIsAccomp && !base.endsWith("_伴奏")) "${base}_伴奏" else base
        // Locale.US guarantees a dot as the decimal mark, and %+ always shows the sign.
        val pt = String.format(java.util.Locale.US, "_%+.1f半音", Params.pitch)
        val intent = Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = pendingMime
            putExtra(Intent.EXTRA_TITLE, "${base}${pt}_成品${pendingExt}")
        }
        startActivityForResult(intent, REQ_EXPORT)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        // A cancelled pick or a missing URI is silent for REQ_OPEN. For REQ_EXPORT it is handled
        // in the else branch at the end.
        if (resultCode == RESULT_OK && uri != null) when (requestCode) {
            REQ_OPEN -> {
                Preview.msg = "正在读取…"
                Thread {
                    val ok = AudioEngine.decode(this, uri, { msg: String -> Preview.msg = msg })
                    if (ok) { Sep.resetForNewFile(); Preview.origWav = null; Preview.invalidate(); Preview.msg = "已载入：" + AudioEngine.fileName }
                    else Preview.error = true
                }.start()
            }
            REQ_EXPORT -> {
                // Without a rendered file the chosen destination is ignored.
                val src = pendingFile ?: return
                Thread {
                    try {
                        contentResolver.openFileDescriptor(uri, "w")?.use { pfd ->
                            java.io.FileInputStream(src).use { input ->
                                java.io.FileOutputStream(pfd.fileDescriptor).use { out -> input.copyTo(out) }
                            // 另存一份 48k 立体声 float32 WAV 到 exports 并记入历史
                            val base = AudioEngine.fileName.substringBeforeLast('.')
                            // Uses the default locale and no decimals, so -2.0 becomes "-2" and
                            // 1.5 rounds half-up to "+2". The stored copy is then named like
                            // "song_-2半音_成品.wav.f32.wav" under filesDir/exports.
                            val pt = String.format("%+.0f", Params.pitch)
                            val outName = "${base}_${pt}半音_成品.wav"
                            val outDir = File(filesDir, "exports").apply { mkdirs() }
                            val outF32 = File(outDir, "$outName.f32.wav")
                            // -y overwrites an existing copy. The output is resampled to 48000 Hz,
                            // converted to 2 channels and written as 32-bit float little-endian
                            // PCM.
                            val cmd = arrayOf("-hide_banner", "-y", "-i", src.path,
                                "-ar", "48000", "-ac", "2", "-c:a", "pcm_f32le", outF32.path)
                            val rc = com.arthenica.mobileffmpeg.FFmpeg.execute(cmd)
                            // Recorded only when the copy was written. The recorded size is that
                            // of the exported source file, not of the float copy.
                            if (rc == 0) History.add(this@MainActivity, outName, Params.pitch.toFloat(), -1, src.length(), outF32.path)
                            }
                        }
                        Preview.msg = "已保存"; Preview.outPath = uri.toString(); Preview.done = true; Preview.error = false
                    } catch (e: Exception) { Preview.error = true; Preview.msg = "保存失败：" + e.message }
                }.start()
            }
        } else if (requestCode == REQ_EXPORT) { Preview.msg = "已取消导出"; Preview.done = true }
    }

    /**
     * Does nothing unless the intent carries a data URI.
     */
    private fun handleIntent(intent: Intent?) {
        val uri: Uri = intent?.data ?: return
        Preview.msg = "正在读取…"
        Thread {
            val ok = try {
                if (uri.scheme == "file") {
                    // file:// 直接按路径取只读描述符（不接受本应用私有目录内的文件）
                    val f = File(uri.path!!).canonicalFile
                    if (isInAppDataDir(f)) throw SecurityException("file not accessible")
                    val pfd = ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY)
                    AudioEngine.decodePfd(pfd, f.name, { m: String -> Preview.msg = m })
                } else {
                    AudioEngine.decode(this, uri, { m: String -> Preview.msg = m })
                }
            } catch (_: Exception) { false }
            // As on the picker path, a newly opened file also resets Sep.
            if (ok) { Sep.resetForNewFile(); Preview.origWav = null; Preview.invalidate(); Preview.msg = "已载入：" + AudioEngine.fileName }
        }.start()
    }

    private fun isInAppDataDir(f: File): Boolean {
        // Both the data directory and the parent of filesDir are checked, and each is
        // canonicalised before comparison.
        val bases = listOf(File(applicationInfo.dataDir), filesDir.parentFile ?: filesDir)
        return bases.any { b ->
            val base = b.canonicalFile.path
            // Requiring the separator after the base prevents false prefix matches. For example,
            // base "/data/user/0/app" does not match "/data/user/0/app2/x".
            f.path == base || f.path.startsWith(base + File.separator)
        }
    }

    /**
     * The request codes tell the open and export results apart in onActivityResult.
     */
    companion object { private const val REQ_OPEN = 2001; private const val REQ_EXPORT = 2002 }
}
