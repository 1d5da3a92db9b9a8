package com.example.transposeapp

import android.os.Looper
import com.arthenica.mobileffmpeg.FFmpeg
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.OutputStream
import java.net.URL
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** Shared by the tests: the app as MainActivity starts it, its api handler, tones made with ffmpeg. */
object TestSupport {
    fun startApp(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    fun server(a: MainActivity): WebServer =
        MainActivity::class.java.getDeclaredField("server").apply { isAccessible = true }.get(a) as WebServer

    /** Calls WebServer's private api handler (behind the licence gate) and returns the raw response. */
    fun apiRaw(a: MainActivity, path: String, range: String? = null): ByteArray {
        val m = WebServer::class.java.getDeclaredMethod("api", String::class.java, OutputStream::class.java, String::class.java)
        val out = ByteArrayOutputStream()
        m.isAccessible = true
        m.invoke(server(a), path, out, range)
        return out.toByteArray()
    }

    fun body(raw: ByteArray): ByteArray {
        val s = String(raw, Charsets.ISO_8859_1).indexOf("\r\n\r\n")
        return raw.copyOfRange(s + 4, raw.size)
    }

    fun api(a: MainActivity, path: String): JSONObject = JSONObject(String(body(apiRaw(a, path)), Charsets.UTF_8))

    /** An HTTP request to the app's loopback port (through the licence gate): status and body. */
    fun request(a: MainActivity, path: String, body: String? = null): Pair<Int, String> {
        val c = URL("http://127.0.0.1:${server(a).port}$path").openConnection() as java.net.HttpURLConnection
        if (body != null) { c.requestMethod = "POST"; c.doOutput = true; c.outputStream.use { it.write(body.toByteArray()) } }
        val s = (if (c.responseCode < 400) c.inputStream else c.errorStream).use { String(it.readBytes(), Charsets.UTF_8) }
        return c.responseCode to s
    }

    /** Turns the main looper until cond holds (background threads post to it), or fails after secs. */
    fun waitFor(secs: Double = 60.0, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + (secs * 1000).toLong()
        while (!cond()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /** A float WAV (as the app writes them) from an ffmpeg aevalsrc expression, channels separated by '|'. */
    fun tone(f: File, expr: String, secs: Double, sr: Int = 44100): File {
        val raw = File(f.path + ".raw")
        assertTrue(FFmpeg.execute(arrayOf("-y", "-v", "error", "-f", "lavfi", "-i", "aevalsrc='$expr':s=$sr:d=$secs", "-f", "f32le", raw.path)) == 0)
        val bb = ByteBuffer.wrap(raw.readBytes()).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer()
        Master.writeWav(f, FloatArray(bb.remaining()).also { bb.get(it) }, expr.count { it == '|' } + 1, sr)
        raw.delete()
        return f
    }

    /** Answers the newest activity started for result with this action, as the picker or dialog would. */
    fun answer(a: MainActivity, action: String, code: Int, data: android.content.Intent?) {
        waitFor { shadowOf(a).peekNextStartedActivityForResult()?.intent?.action == action }
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, code, data)
    }

    /** Loads a song the way a user does: /api/open, then the picker's result. */
    fun open(a: MainActivity, f: File) {
        AudioEngine.pcm = null
        api(a, "/api/open")
        answer(a, android.content.Intent.ACTION_GET_CONTENT, android.app.Activity.RESULT_OK, android.content.Intent().setData(android.net.Uri.fromFile(f)))
        waitFor { Preview.msg.startsWith("已载入") }
    }

    /** Interleaved float samples of a 32-bit float WAV, with its channels and rate. */
    fun readWav(f: File): Triple<FloatArray, Int, Int> = Master.readWav(f)!!

    /** Frequency of channel 0 from its zero crossings. */
    fun freq(pcm: FloatArray, ch: Int, sr: Int, from: Int = 0): Double {
        var n = 0
        val frames = pcm.size / ch
        for (i in from + 1 until frames) if ((pcm[(i - 1) * ch] < 0f) != (pcm[i * ch] < 0f)) n++
        return n / 2.0 / ((frames - from).toDouble() / sr)
    }

    fun rms(pcm: FloatArray): Double = Math.sqrt(pcm.sumOf { it.toDouble() * it } / pcm.size)

    fun le32(b: ByteArray, off: Int) = ByteBuffer.wrap(b, off, 4).order(ByteOrder.LITTLE_ENDIAN).int
}
