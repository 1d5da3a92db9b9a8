/*
 * Runs a small HTTP/1.1 server for the app's web UI on two sockets: an ephemeral loopback port and
 * a fixed LAN port 18080 on all interfaces. Each socket has a daemon accept thread that hands
 * every connection to one shared cached thread pool. handle reads one request per connection and
 * routes it to bundled assets, license JSON endpoints, or, once License.accessAllowed passes, to
 * api. api drives AudioEngine, Params, Playback, Preview, Sep and History, and answers with
 * hand-built JSON, a WAV file that supports byte ranges, or a paced live WAV stream. Every
 * response declares Content-Length and Connection: close, and the socket is closed afterwards.
 */
package com.example.transposeapp

import android.content.Context
import android.os.StatFs
import android.util.Log
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.io.RandomAccessFile
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.Executors
import kotlin.concurrent.thread

/** 自带线程池的 HTTP 服务（支持 WebView + 局域网手机浏览器）。 */
class WebServer(private val ctx: Context, private val host: Host) {
    /**
     * Callbacks for /api/open, /api/export and /api/quit; they run on pool worker threads inside
     * handle, not on the thread that called start.
     */
    interface Host {
        fun onOpenFile()

        fun onExport()

        fun onQuit()
    }

    /**
     * Loopback port for the WebView; stays 0 until start binds it and is only written there.
     */
    var port: Int = 0
        private set
    /**
     * Loopback listener; closing it in stop makes the blocked accept throw, which ends its accept
     * thread.
     */
    private var server: ServerSocket? = null
    /**
     * Stays null when binding port 18080 fails.
     */
    private var lanServer: ServerSocket? = null
    /**
     * One task per accepted connection, so slow responses such as a live stream or a large file do
     * not block other requests.
     */
    private val pool = Executors.newCachedThreadPool()

    /**
     * The loopback ServerSocket is created outside any try, so a failure there propagates out of
     * start. A LAN bind failure is only logged.
     */
    fun start() {
        // loopback 随机端口给内置 WebView；局域网浏览器用固定 18080（0.0.0.0）。
        // 18080 绑定失败只记日志，不影响 loopback。
        val ss = ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))
        try {
            val lan = ServerSocket(18080, 20, InetAddress.getByName("0.0.0.0"))
            lanServer = lan
            thread(isDaemon = true) {
                while (true) {
                    // accept throws once stop closes the socket, and break then ends this daemon
                    // thread.
                    val s = try { lan.accept() } catch (e: Exception) { break }
                    // runCatching catches any Throwable; handle itself already catches Exceptions.
                    pool.execute { runCatching { handle(s) } }
                }
            }
            Log.i("HXSRV", "LAN diag on 18080")
        } catch (e: Exception) {
            Log.w("HXSRV", "LAN diag port failed: ${e.message}")
        }
        // Connections that arrive before the accept thread starts wait in the 50-entry backlog.
        port = ss.localPort
        Log.i("HXSRV", "port=$port")
        server = ss
        thread(isDaemon = true) {
            while (true) {
                val s = try {
                    ss.accept()
                } catch (e: Exception) {
                    break
                }
                // handle catches its own Exceptions, so a failed request does not stop this accept
                // loop.
                pool.execute { handle(s) }
            }
        }
    }

    /**
     * Closes both listeners so their accept loops exit. Requests already running in the pool keep
     * going, and errors from close are ignored.
     */
    fun stop() {
        try { server?.close() } catch (_: Exception) {}
        try { lanServer?.close() } catch (_: Exception) {}
    }

    /**
     * Serves exactly one request and lets sock.use close the socket. For "GET /api/state?x=1
     * HTTP/1.1" the path is "/api/state?x=1"; the query is kept and only api strips it. The method
     * is never checked, so GET and POST route the same way.
     */
    private fun handle(sock: Socket) {
        try {
            sock.use {
                val inp = BufferedInputStream(sock.getInputStream())
                val out = BufferedOutputStream(sock.getOutputStream())
                // A null header means the peer closed before sending any byte; nothing is written.
                val head = readHeader(inp) ?: return
                val firstLine = head.split("\r\n").firstOrNull() ?: return
                val parts = firstLine.split(" ")
                if (parts.size < 2) return
                val path = parts[1]
                val hdrLines = head.split("\r\n").drop(1)
                // The Range header is matched case-insensitively and only reaches serveFile
                // through api.
                val rangeLine = hdrLines.firstOrNull { it.lowercase().startsWith("range:") }
                when {
                    path == "/" || path == "/index.html" -> servePage(out)
                    path == "/activate" || path == "/activate.html" ->
                        serveAsset(out, "www/activate.html", "text/html; charset=utf-8")
                    path.startsWith("/samples/") -> {
                        // The file name is the rest of the path with the query removed and is not
                        // URL-decoded. For example, /samples/a.mp3?v=2 serves www/samples/a.mp3.
                        val name = path.removePrefix("/samples/").substringBefore('?')
                        serveAsset(out, "www/samples/$name", "audio/mpeg")
                    }
                    // License routes are matched before the generic /api/ branch, so they skip the
                    // accessAllowed check. startsWith lets a trailing query string still match.
                    path.startsWith("/api/license/status") -> json(out, License.statusJson(ctx))
                    path.startsWith("/api/license/activate") -> {
                        // The body is read from the same buffered stream right after the header.
                        // readHeader stops exactly at the blank line, so the body bytes are still
                        // unread.
                        val body = readBody(inp, hdrLines)
                        // A regex pulls the string value of "code" out of the JSON body without a
                        // parser. For {"code": "AB12"} it yields AB12; the value ends at the next
                        // double quote, and a missing key gives "".
                        val code = Regex("\"code\"\\s*:\\s*\"([^\"]*)\"").find(body)?.groupValues?.get(1) ?: ""
                        json(out, License.activateJson(ctx, code))
                    }
                    path.startsWith("/api/license/claim") -> json(out, License.claimJson(ctx))
                    path.startsWith("/api/license/devices") -> json(out, License.devicesJson(ctx))
                    path.startsWith("/api/license/unbind") -> {
                        val body = readBody(inp, hdrLines)
                        // Same regex extraction as for activation; each missing field becomes "".
                        val platform = Regex("\"platform\"\\s*:\\s*\"([^\"]*)\"").find(body)?.groupValues?.get(1) ?: ""
                        val machine = Regex("\"machine\"\\s*:\\s*\"([^\"]*)\"").find(body)?.groupValues?.get(1) ?: ""
                        json(out, License.unbindJson(ctx, platform, machine))
                    }
                    path.startsWith("/api/license/refresh") -> json(out, License.refreshJson(ctx))
                    // 其余 /api 端点需 License.accessAllowed 放行
                    path.startsWith("/api/") -> {
                        // The 12 passed as length is the byte count of "unauthorized". This branch
                        // flushes and returns on its own.
                        if (!License.accessAllowed(ctx, path)) {
                            writeHeaders(out, 403, "text/plain; charset=utf-8", 12)
                            out.write("unauthorized".toByteArray()); out.flush(); return
                        }
                        // The full path, query included, is passed on; api splits it.
                        api(path, out, rangeLine)
                    }
                    else -> notFound(out)
                }
                // Pushes the buffered response out before use closes the socket; without it small
                // responses could be lost.
                out.flush()
            }
        } catch (_: Exception) {}
    }

    // 读到头部结束(\r\n\r\n)为止，最多约 64KB
    private fun readHeader(inp: InputStream): String? {
        // state keeps the last four bytes in an Int that shifts left 8 bits per byte, so older
        // bytes fall off the top. After the bytes CR LF CR LF it equals 0x0D0A0D0A. Each byte
        // becomes one char, so non-ASCII header bytes are not decoded as UTF-8. The returned text
        // includes the terminating blank line.
        val sb = StringBuilder(); var state = 0
        while (true) {
            val b = inp.read()
            // At end of stream any partial header is still returned, so handle may route an
            // incomplete request.
            if (b < 0) return if (sb.isEmpty()) null else sb.toString()
            sb.append(b.toChar())
            state = (state shl 8) or b
            if (state == 0x0D0A0D0A) return sb.toString()
            // After 65536 chars the header is returned truncated, and the remaining header bytes
            // are left unread.
            if (sb.length > 65536) return sb.toString()
        }
    }

    /**
     * Reads the whole asset into memory before writing headers so that Content-Length is exact. A
     * missing asset ends in notFound.
     */
    private fun serveAsset(out: OutputStream, name: String, mime: String) {
        runCatching {
            val bytes = ctx.assets.open(name).use { it.readBytes() }
            writeHeaders(out, 200, mime, bytes.size); out.write(bytes)
        }.onFailure { notFound(out) }
    }

    /**
     * When License.pageHtml returns an empty string, the bundled activation page is served
     * instead.
     */
    private fun servePage(out: OutputStream) {
        // 优先用 License 提供的页面
        val page = License.pageHtml(ctx)
        if (page.isNotEmpty()) {
            val bytes = page.toByteArray(Charsets.UTF_8)
            // Content-Length is the UTF-8 byte count, which is larger than the char count for
            // non-ASCII text.
            writeHeaders(out, 200, "text/html; charset=utf-8", bytes.size); out.write(bytes); return
        }
        // 为空时回退到内置激活页
        serveAsset(out, "www/activate.html", "text/html; charset=utf-8")
    }

    /** 按 Content-Length 读请求体（上限 256KB） */
    private fun readBody(inp: InputStream, hdrLines: List<String>): String {
        // A missing or non-numeric Content-Length gives 0, and then the body is "".
        val len = hdrLines.firstOrNull { it.lowercase().startsWith("content-length:") }
            ?.substringAfter(":")?.trim()?.toIntOrNull() ?: 0
        // Bodies over 262144 bytes are not read at all and give "".
        if (len <= 0 || len > 262144) return ""
        val buf = ByteArray(len); var got = 0
        // read may return fewer bytes than asked, so the loop repeats. At end of stream it stops
        // and decodes only the bytes received.
        while (got < len) { val n = inp.read(buf, got, len - got); if (n <= 0) break; got += n }
        return String(buf, 0, got, Charsets.UTF_8)
    }

    /**
     * The reason phrase follows the code, and any code other than 200, 403 or 416 gets "Not
     * Found". extra must end with its own CRLF, because the final CRLF closes the header block.
     */
    private fun writeHeaders(out: OutputStream, code: Int, mime: String, len: Int, extra: String = "") {
        out.write(("HTTP/1.1 $code ${when (code) { 200 -> "OK"; 403 -> "Forbidden"; 416 -> "Range Not Satisfiable"; else -> "Not Found" }}\r\n" +
            "Content-Type: $mime\r\n" +
            "Content-Length: $len\r\n" +
            "Cache-Control: no-store\r\n" +
            "Connection: close\r\n" +
            extra + "\r\n").toByteArray())
    }

    /** 诊断：返回分离状态、日志(sep_log.txt / sep_perf.txt)、存储余量与堆上限。 */
    private fun diagJson(): String {
        // Starts from the in-memory Diag buffer; a non-empty sep_log.txt in filesDir replaces it.
        var log = Diag.dump()
        try {
            // 有 sep_log.txt 时用其内容替代 Diag 缓冲
            val nf = File(ctx.filesDir, "sep_log.txt")
            if (nf.exists() && nf.length() > 0) {
                log = nf.readLines().takeLast(120).joinToString("\n") // 最近 120 行
            }
        } catch (_: Throwable) {}
        // 追加 sep_perf.txt 最近 40 行
        try {
            val pf = File(ctx.cacheDir, "sep_perf.txt")
            if (pf.exists() && pf.length() > 0) {
                val perfTail = pf.readLines().takeLast(40).joinToString("\n")
                // A newline separator is added only when there is already log text, then a "---
                // perf ---" marker and the perf tail follow.
                log += (if (log.isNotEmpty()) "\n" else "") + "--- perf ---\n" + perfTail
            }
        } catch (_: Throwable) {}
        var stateAge = -1L
        // stateAge is the age in milliseconds of sep_state.txt's last write. It is -1 when the
        // file is absent or the lookup fails, and the MB figures below use the same -1 fallback.
        try { val sf = File(ctx.filesDir, "sep_state.txt"); stateAge = if (sf.exists()) System.currentTimeMillis() - sf.lastModified() else -1L } catch (_: Throwable) {}
        var freeMB = -1L
        try { freeMB = StatFs(ctx.filesDir.absolutePath).availableBytes / (1024 * 1024) } catch (_: Throwable) {}
        var heapMaxMB = -1L
        try { heapMaxMB = Runtime.getRuntime().maxMemory() / (1024 * 1024) } catch (_: Throwable) {}
        // Backslashes are escaped first so the backslashes added for quotes and newlines are not
        // doubled again. CR is dropped.
        val esc = log.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "")
        // 分离当前状态，由 SepService.readState 读取
        val state = try { SepService.readState(ctx) } catch (_: Throwable) { "" }
        // Same escaping as the log, except that CR characters are kept.
        val stateEsc = state.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n")
        return "{\"ok\":true,\"freeMB\":$freeMB,\"stateAgeMs\":$stateAge,\"maxHeapMB\":$heapMaxMB,\"state\":\"$stateEsc\",\"log\":\"$esc\"}"
    }

    /**
     * Always sends status 200. Failures are reported inside the JSON body, for example "ok":false.
     */
    private fun json(out: OutputStream, body: String) {
        val b = body.toByteArray(Charsets.UTF_8)
        writeHeaders(out, 200, "application/json; charset=utf-8", b.size); out.write(b)
    }

    /**
     * The body is 9 bytes, and that count is sent as its Content-Length.
     */
    private fun notFound(out: OutputStream) {
        val b = "not found".toByteArray()
        writeHeaders(out, 404, "text/plain", b.size); out.write(b)
    }

    /** 实时变调流：写 WAV 头后用 NativeLive 分块变调并按播放节奏写出；LiveGate 令牌变更即中止。 */
    private fun streamLive(out: OutputStream, startSec: Double) {
        // The source is the interleaved PCM in AudioEngine. total is frames, so 960000 samples in
        // stereo give 480000 frames.
        val pcm = AudioEngine.pcm
        val ch = AudioEngine.channels
        val sr = AudioEngine.sampleRate
        val total = (pcm?.size ?: 0) / ch
        if (pcm == null || total <= 0) return notFound(out)
        // A fresh token for this request. Every later check compares it with LiveGate.current()
        // and stops the stream once they differ.
        val gate = LiveGate.nextToken()
        // The lock is held for the whole stream, so only one stream uses NativeLive at a time. A
        // second request waits here, then returns without any response if its token is no longer
        // current.
        LiveGate.lock.lock()
        try {
            if (LiveGate.current() != gate) return
            val d = sr.toDouble()
            var startFrame = (startSec * d).toLong()
            // A negative or past-the-end start falls back to frame 0. At 48000 Hz, start=12.5
            // gives frame 600000.
            if (startFrame < 0 || startFrame >= total) startFrame = 0
            NativeLive.begin(ch, sr, Params.block, Params.formant, Params.cheaper, Params.tonality)
            // 预热最多 30 秒源帧
            val remainFrames = total - startFrame
            // Up to 30 s of source from startFrame is handed to preroll. The returned count is
            // treated as frames already consumed: streaming resumes after them and they are
            // excluded from the output length.
            val prerollLen = NativeLive.preroll(
                pcm, (startFrame * ch).toInt(),
                minOf(remainFrames, sr * 30L).toInt(), 1.0).toLong()
            // Expected output frames are the remaining source frames divided by the speed clamped
            // to 0.5–1.5. For example, (480000 − 48000) / 1.2 = 360000 frames, and at 16-bit
            // stereo that is 1440000 bytes.
            val outM = ((remainFrames - prerollLen) / Params.speed.toFloat().coerceIn(0.5f, 1.5f)).toLong()
            val outBytes = (outM * ch * 2).toInt()
            Log.i("HXSRV", "live start=$startSec seekFrom=$startFrame seekLen=$prerollLen outFrames=$outM ch=$ch sr=$sr")
            // WAV 头（按预计输出帧数填长度）
            val hdr = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).apply {
                put("RIFF".toByteArray()); putInt(outBytes + 36); put("WAVE".toByteArray())
                put("fmt ".toByteArray()); putInt(16); putShort(1); putShort(ch.toShort())
                putInt(sr); putInt(sr * ch * 2); putShort((ch * 2).toShort()); putShort(16)
                put("data".toByteArray()); putInt(outBytes)
            }
            // 显式 Content-Length（非 chunked）
            out.write(("HTTP/1.1 200 OK\r\nContent-Type: audio/wav\r\nAccept-Ranges: none\r\n" +
                "Content-Length: ${outBytes + 44}\r\nConnection: close\r\n\r\n").toByteArray())
            out.write(hdr.array()); out.flush()

            // The buffers hold 8192 frames, which is the upper clamp of outLen. bb holds 8192
            // frames × ch × 2 bytes.
            val outBuf = FloatArray(ch * 8192)
            val shBuf = ShortArray(ch * 8192)
            val bb = ByteBuffer.allocate(ch * 16384).order(ByteOrder.LITTLE_ENDIAN)
            // 10 ms of frames, for example 480 at 48000 Hz.
            val fadeFrames = (sr * 10L / 1000L).toInt()                // 10ms 淡入
            val tStart = System.currentTimeMillis()
            var i = startFrame + prerollLen
            var outPos = 0L
            while (i < total) {
                if (LiveGate.current() != gate) break
                // Speed, pitch and master are re-read for every block, so /api/set changes take
                // effect mid-stream.
                val speed = Params.speed.toFloat().coerceIn(0.5f, 1.5f)
                // Source is processed in blocks of 2048 frames; the last block may be shorter.
                val inLen = minOf(2048L, total - i).toInt()
                // Output frames for the block, rounded. At speed 1.25, 2048 / 1.25 + 0.5 = 1638.9
                // gives 1638; the result is clamped to 64–8192.
                val outLen = (inLen / speed + 0.5f).toInt().coerceIn(64, 8192)
                val nextPos = outPos + outLen
                if (nextPos > outM) break
                NativeLive.process(pcm, (i * ch).toInt(), inLen, outBuf, outLen, Params.pitch)
                if (Params.master == 1) NativeLive.master(outBuf, outLen)
                // Linear fade-in based on the absolute output frame, so it continues across block
                // boundaries. k / ch turns an interleaved sample index into its frame index.
                if (outPos < fadeFrames) {
                    for (k in 0 until outLen * ch) {
                        val fi = outPos + k / ch
                        if (fi < fadeFrames) outBuf[k] *= fi.toFloat() / fadeFrames
                    }
                }
                bb.clear()
                val n = outLen * ch
                for (k in 0 until n) {
                    // Scales floats to 16-bit and clips, so 1.0 gives 32767 and anything below
                    // −1.0 gives −32768.
                    var v = outBuf[k] * 32767f
                    if (v > 32767f) v = 32767f
                    if (v < -32768f) v = -32768f
                    shBuf[k] = v.toInt().toShort()
                }
                // The short view is created after clear, at position 0, and takes bb's
                // little-endian order, matching the WAV format.
                bb.asShortBuffer().put(shBuf, 0, n)
                out.write(bb.array(), 0, n * 2); out.flush()
                i += inLen
                // 保持输出最多领先播放约 2 秒
                val ahead = nextPos / d - 2.0
                val played = (System.currentTimeMillis() - tStart) / 1000.0
                if (ahead > played) {
                    var waitMs = ((ahead - played) * 1000).toLong()
                    // Sleeps in slices of at most 25 ms, so a token change is noticed within about
                    // 25 ms.
                    while (waitMs > 0 && LiveGate.current() == gate) {
                        val w = minOf(25L, waitMs)
                        try { Thread.sleep(w) } catch (e: InterruptedException) { }
                        waitMs -= w
                    }
                    if (LiveGate.current() != gate) break
                }
                outPos = nextPos
            }
        } catch (_: Exception) {
        } finally {
            // Runs on every exit, including the early token return and exceptions, so the lock is
            // always released for the next stream.
            try { NativeLive.end() } catch (_: Exception) {}
            LiveGate.lock.unlock()
        }
    }

    /**
     * Routes on the path without its query, and parses the query once for all branches.
     */
    private fun api(path: String, out: OutputStream, range: String?) {
        val route = path.substringBefore('?')
        val q = query(path)
        when (route) {
            "/api/audio" -> {
                val f = Preview.wavForOriginal(ctx)
                if (f == null) notFound(out) else serveFile(out, f, range)
            }
            "/api/pause" -> {
                Playback.pause()
                json(out, "{\"ok\":true}")
            }
            "/api/state" -> json(out, stateJson())
            "/api/tokey" -> {
                // A missing or non-numeric tonic gives −1, which skips the key change.
                val tonic = q["tonic"]?.toIntOrNull() ?: -1
                val minor = q["minor"] == "1" // 目前未使用
                // Needs both a target tonic and a detected original key; otherwise only the
                // current state is returned.
                if (tonic >= 0 && AudioEngine.keyTonic >= 0) {
                    // 取最近的半音差（-6..6）
                    var shift = tonic - AudioEngine.keyTonic
                    // Wraps the difference to the nearest transposition in −6..6. For example,
                    // tonic 2 and keyTonic 10 give −8, which becomes +4.
                    while (shift > 6) shift -= 12
                    while (shift < -6) shift += 12
                    Params.pitch = shift.toDouble()
                    Preview.invalidate()
                }
                json(out, stateJson())
            }
            "/api/preview" -> {
                Preview.prepare()
                json(out, stateJson())
            }
            "/api/separate" -> {
                // The "std" edition gets ok:false here and separation never starts.
                if (License.editionOf(ctx) == "std") {
                    json(out, "{\"ok\":false,\"error\":\"标准版不含伴奏分离\"}")
                    return
                }
                // Each parameter that is present is applied before Sep.start, the same way
                // /api/sep_settings applies them.
                q["preset"]?.let { Sep.setPreset(ctx, it) }
                q["xnn"]?.let { Sep.xnnOn = it == "1" }
                q["compensate"]?.toFloatOrNull()?.let { Sep.setCompensate(ctx, it) }
                q["overlap"]?.toFloatOrNull()?.let { Sep.setOverlap(ctx, it) }
                Sep.start(ctx)
                var s = stateJson()
                // Turns the state object into one with "ok":true by replacing its opening brace.
                if (s.startsWith("{")) s = "{\"ok\":true," + s.substring(1)
                json(out, s)
            }
            "/api/export" -> {
                // An unknown fmt becomes wav. Without fmt, the previous export format is kept.
                q["fmt"]?.lowercase()?.let {
                    Params.exportFmt = when (it) {
                        "mp3", "m4a", "flac" -> it
                        else -> "wav"
                    }
                }
                host.onExport()
                json(out, stateJson())
            }
            "/api/histpreview" -> {
                val idx = q["i"]?.toIntOrNull() ?: -1
                val list = History.list(ctx)
                if (idx >= 0 && idx < list.size) {
                    val fs = Sep.readFloatWav(File(list[idx].path))
                    if (fs != null) {
                        Playback.start(0.0, false, fs, 2, 48000)   // 历史文件都是 48k 立体声 float WAV
                        json(out, "{\"ok\":true}")
                    } else {
                        json(out, "{\"ok\":false}")
                    }
                } else {
                    json(out, "{\"ok\":false}")
                }
            }
            "/api/histdel" -> {
                // A bad or missing index is ignored, yet the reply is still ok:true.
                q["i"]?.toIntOrNull()?.let { History.remove(ctx, it) }
                json(out, "{\"ok\":true}")
            }
            "/api/history" -> {
                val list = History.list(ctx)
                val sb = StringBuilder("[")
                // JSON is built by hand: name and path go through esc, and the numeric fields are
                // appended raw.
                list.forEachIndexed { idx, item ->
                    if (idx > 0) sb.append(",")
                    sb.append("{\"i\":").append(idx)
                        .append(",\"name\":\"").append(esc(item.name))
                        .append("\",\"path\":\"").append(esc(item.path))
                        .append("\",\"pitch\":").append(item.pitch)
                        .append(",\"ms\":").append(item.ms)
                        .append(",\"ts\":").append(item.ts)
                        .append(",\"size\":").append(item.size)
                        .append("}")
                }
                json(out, sb.append("]").toString())
            }
            "/api/resume" -> {
                Playback.resume()
                json(out, "{\"ok\":true}")
            }
            "/api/reveal" -> json(out, "{\"ok\":true}")
            "/api/pos", "/api/bars" -> {
                // Falls back to 2 channels when channels is below 1, so the frame count never
                // divides by zero.
                val ch = if (AudioEngine.channels < 1) 2 else AudioEngine.channels
                val dur = ((AudioEngine.pcm?.size ?: 0) / ch).toDouble() / AudioEngine.sampleRate
                json(out, "{\"pos\":${Playback.posFrames.toDouble() / AudioEngine.sampleRate}" +
                    ",\"dur\":$dur,\"playing\":${Playback.isPlaying},\"live\":true,\"bars\":[" +
                    Playback.bars.joinToString(",") + "]}")
            }
            "/api/set" -> {
                q["pitch"]?.toDoubleOrNull()?.let { Params.pitch = it }
                q["speed"]?.toDoubleOrNull()?.let { Params.speed = it }
                q["master"]?.toIntOrNull()?.let { Params.master = it }
                q["masterMode"]?.toIntOrNull()?.let { Params.masterMode = it }
                q["lufs"]?.toDoubleOrNull()?.let { Params.lufs = it }
                q["pianoOpen"]?.toIntOrNull()?.let { Params.pianoOpen = it }
                q["formant"]?.toIntOrNull()?.let { Params.formant = it }
                // block and tonality are clamped; the other values are stored as given.
                // Preview.invalidate runs even when no parameter was supplied.
                q["block"]?.toIntOrNull()?.let { Params.block = it.coerceIn(40, 300) }
                q["tonality"]?.toIntOrNull()?.let { Params.tonality = it.coerceIn(2000, 20000) }
                q["cheaper"]?.toIntOrNull()?.let { Params.cheaper = it }
                Preview.invalidate()
                json(out, stateJson())
            }
            "/api/histplay" -> {
                // Prefers the rendered preview WAV and falls back to the original's WAV.
                val f = Preview.wavFile ?: Preview.wavForOriginal(ctx)
                if (f != null) serveFile(out, f, range) else notFound(out)
            }
            "/api/separate_cancel" -> {
                Sep.cancel(ctx)
                json(out, "{\"ok\":true}")
            }
            "/api/histpreview_stop" -> { Playback.stop(); json(out, "{\"ok\":true}") }
            "/api/diag" -> json(out, diagJson())
            "/api/live" -> streamLive(out, q["start"]?.toDoubleOrNull() ?: 0.0)
            "/api/open" -> {
                host.onOpenFile()
                json(out, stateJson())
            }
            "/api/play" -> {
                val mode = q["mode"] ?: "orig"
                // Source choice: "origsrc" uses the original PCM, loading it if needed. Otherwise
                // the accompaniment is used when it is current and present, else the loaded PCM.
                val src = if (mode == "origsrc") {
                    Sep.origPcm ?: Sep.ensureOrigPcm(ctx)
                } else if (Sep.currentIsAccomp && Sep.accompPcm != null) {
                    Sep.accompPcm
                } else {
                    AudioEngine.pcm
                }
                // Only mode "live" sets the second argument to true.
                Playback.start(q["start"]?.toDoubleOrNull() ?: 0.0, mode == "live", src, 0, 0)
                json(out, "{\"ok\":true}")
            }
            "/api/quit" -> {
                host.onQuit()
                json(out, "{\"ok\":true}")
            }
            "/api/seek" -> {
                Playback.seek(q["to"]?.toDoubleOrNull() ?: 0.0)
                json(out, "{\"ok\":true}")
            }
            "/api/stop" -> {
                Playback.stop()
                json(out, "{\"ok\":true}")
            }
            "/api/wave" -> json(out, waveJson())
            "/api/sep_settings" -> {
                q["preset"]?.let { Sep.setPreset(ctx, it) }
                q["xnn"]?.let { Sep.xnnOn = it == "1" }
                q["compensate"]?.toFloatOrNull()?.let { Sep.setCompensate(ctx, it) }
                q["overlap"]?.toFloatOrNull()?.let { Sep.setOverlap(ctx, it) }
                json(out, "{\"ok\":true,\"preset\":\"${Sep.preset}\",\"compensate\":${Sep.compensate}}")
            }
            "/api/separate_pause" -> {
                Sep.setPauseState(q["set"] == "1")
                json(out, "{\"ok\":true}")
            }
            else -> notFound(out)
        }
    }

    /** 解析 ? 后的 URL 参数（键与值均 URL 解码） */
    private fun query(path: String): Map<String, String> {
        // Pairs without '=' or with an empty key are skipped, and a repeated key keeps its last
        // value. URLDecoder turns '+' into a space, and a malformed %-escape throws, which ends
        // the request without a response. For example, "?pitch=-2&speed=1.1" gives pitch → "-2"
        // and speed → "1.1".
        val qi = path.indexOf('?')
        if (qi < 0) return emptyMap()
        val m = HashMap<String, String>()
        for (kv in path.substring(qi + 1).split('&')) {
            val eq = kv.indexOf('=')
            if (eq > 0) {
                m[URLDecoder.decode(kv.substring(0, eq), "UTF-8")] = URLDecoder.decode(kv.substring(eq + 1), "UTF-8")
            }
        }
        return m
    }

    private fun stateJson(): String {
        // hasSep becomes true only when the marker asset opens and the edition is not "std". A
        // missing asset throws and leaves it false.
        var hasSep = false
        try {
            // 资源里有 www/HasSep.on 且非标准版才开放分离
            ctx.assets.open("www/HasSep.on").close()
            hasSep = License.editionOf(ctx) != "std"
        } catch (_: Throwable) {}
        val dur = ((AudioEngine.pcm?.size ?: 0) / AudioEngine.channels).toDouble() / AudioEngine.sampleRate
        // Pitch is rounded to whole semitones for the key name. The double modulo keeps the index
        // in 0–11: keyTonic 0 and shift −3 give −3, then 9, which is "A".
        val shift = Math.round(Params.pitch).toInt()
        val names = arrayOf("C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B")
        val shiftedKey = if (AudioEngine.keyTonic >= 0)
            names[((AudioEngine.keyTonic + shift) % 12 + 12) % 12] + (if (AudioEngine.keyMinor) " minor" else " major")
        else ""
        // Several keys appear twice in the object below. With a typical parser such as
        // JavaScript's JSON.parse, the later value wins, so sepDone and sepTotal end up taken from
        // Sep.done and Sep.total.
        val prog = Sep.progressPair()
        // Numbers are formatted with Locale.US, so the decimal separator stays a dot on every
        // device locale. busyPct is the first "NN%" number in Preview.msg, or −1.
        return "{\"file\":\"${esc(AudioEngine.fileName)}\",\"name\":\"${esc(AudioEngine.fileName)}\"" +
            ",\"hasFile\":${AudioEngine.pcm != null},\"duration\":${"%.3f".format(java.util.Locale.US, dur)},\"dur\":${"%.3f".format(java.util.Locale.US, dur)}" +
            ",\"pos\":${Playback.posFrames.toDouble() / (if (AudioEngine.sampleRate > 0) AudioEngine.sampleRate else 48000)}" +
            ",\"playing\":${Playback.isPlaying},\"bars\":[${Playback.bars.joinToString(",")}]" +
            ",\"preset\":\"${Sep.preset}\",\"compensate\":${Sep.compensate},\"fileLost\":false" +
            ",\"sr\":${AudioEngine.sampleRate},\"ch\":${AudioEngine.channels}" +
            ",\"pitch\":${Params.pitch},\"speed\":${Params.speed},\"hasKey\":${AudioEngine.keyTonic >= 0}" +
            ",\"key\":\"${esc(AudioEngine.keyName)}\",\"shiftedKey\":\"${esc(shiftedKey)}\"" +
            ",\"score\":${"%.2f".format(java.util.Locale.US, AudioEngine.keyScore)},\"tonic\":${AudioEngine.keyTonic},\"minor\":${AudioEngine.keyMinor}" +
            ",\"targetTonic\":-1,\"targetMinor\":false,\"engine\":2,\"formant\":${Params.formant}" +
            ",\"cheaper\":${Params.cheaper},\"block\":${Params.block},\"tonality\":${Params.tonality}" +
            ",\"hp\":55,\"eqLowF\":3500,\"eqLowG\":-1.5,\"eqHiF\":10000,\"eqHiG\":0.5,\"dynG\":51,\"dynM\":5,\"dynP\":0.98,\"limit\":-1" +
            ",\"master\":${Params.master},\"masterMode\":${Params.masterMode},\"lufs\":${Params.lufs}" +
            ",\"busy\":${Preview.busy}" +
            ",\"busyPct\":${Regex("(\\d+)%").find(Preview.msg)?.groupValues?.get(1)?.toIntOrNull() ?: -1}" +
            ",\"hasSep\":$hasSep,\"exportFormats\":\"wav,mp3,m4a,flac\",\"sepBusy\":${Sep.busy}" +
            ",\"sepDone\":${prog.first},\"sepTotal\":${prog.second}" +
            ",\"sepMsg\":\"${esc(Sep.msg)}\",\"sepStage\":\"${esc(Sep.stage())}\",\"sepOverlap\":${Sep.overlap}" +
            ",\"sepPaused\":${Sep.paused},\"sepHasOrig\":${Sep.hasOrig}" +
            ",\"done\":${Preview.done},\"result\":${if (Preview.error) 1 else 0}" +
            ",\"outPath\":\"${esc(Preview.outPath)}\",\"msg\":\"${esc(Preview.msg)}\",\"msgError\":${Preview.error}" +
            ",\"previewReady\":${Preview.wavFile != null},\"previewBusy\":${Preview.busy}" +
            ",\"previewVersion\":${Preview.version},\"lastMs\":${Preview.lastMs}" +
            ",\"hasSep\":$hasSep,\"sepBusy\":${Sep.busy},\"sepDone\":${Sep.done},\"sepTotal\":${Sep.total}" +
            ",\"sepMsg\":\"${esc(Sep.msg)}\",\"sepStage\":\"${esc(Sep.stage())}\",\"sepOverlap\":${Sep.overlap}" +
            ",\"pianoOpen\":${Params.pianoOpen}}"
    }

    /**
     * 1600 peak values, each with four decimals, for drawing the waveform.
     */
    private fun waveJson(): String {
        val peaks = AudioEngine.peaks(1600)
        val sb = StringBuilder("[")
        for (i in peaks.indices) {
            if (i > 0) sb.append(",")
            sb.append("%.4f".format(java.util.Locale.US, peaks[i]))
        }
        return sb.append("]").toString()
    }

    /**
     * Newlines become spaces instead of \n escapes, so multi-line messages show up on one line.
     */
    private fun esc(s: String): String =
        s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", " ")

    /** 发送 WAV 文件，支持 Range 请求 */
    private fun serveFile(out: OutputStream, file: File, rangeHeader: String?) {
        if (!file.exists()) {
            notFound(out)
            return
        }
        val size = file.length().toInt()
        var end = size - 1
        var start = 0
        var partial = false
        val m = if (rangeHeader != null) Regex("bytes=(\\d*)-(\\d*)").find(rangeHeader) else null
        if (m != null) {
            val a = m.groupValues[1]
            val b = m.groupValues[2]
            // "bytes=-N" 是末尾 N 字节
            start = if (a.isNotEmpty()) a.toInt() else maxOf(0, size - (b.toIntOrNull() ?: size))
            val e = if (b.isNotEmpty() && a.isNotEmpty()) b.toInt() else end
            if (e < size) end = e
            partial = true
            if (start > end) { writeHeaders(out, 416, "text/plain", 0, "Content-Range: bytes */$size\r\n"); return }
        }
        var remain = end - start + 1
        out.write(("HTTP/1.1 ${if (partial) 206 else 200} ${if (partial) "Partial Content" else "OK"}\r\n" +
            "Content-Type: audio/wav\r\n" +
            "Content-Length: $remain\r\n" +
            "Cache-Control: no-store\r\n" +
            "Connection: close\r\n" +
            (if (partial) "Content-Range: bytes $start-$end/$size\r\nAccept-Ranges: bytes\r\n" else "Accept-Ranges: bytes\r\n") +
            "\r\n").toByteArray())
        // Streams the file in 64 KB chunks from start. If the file gets shorter while being read,
        // the loop stops early.
        RandomAccessFile(file, "r").use { raf ->
            raf.seek(start.toLong())
            val buf = ByteArray(65536)
            while (remain > 0) {
                val n = raf.read(buf, 0, if (remain < 65536) remain else 65536)
                if (n <= 0) break
                out.write(buf, 0, n)
                remain -= n
            }
        }
    }
}
