/*
 * Checks the audio paths on generated tones: exports with pitch shift and mastering, rendered
 * previews, key detection and shifting to a key, loudness mastering, and the live 16-bit stream
 * and playback. Pitch is judged by counting zero crossings after the opening part of each signal,
 * so a shift of n semitones should multiply 440 Hz by 2^(n/12). Engine state is global, so each
 * test that changes pitch or mastering sets them back at its end.
 */
package com.example.transposeapp

import android.content.Intent
import android.net.Uri
import com.arthenica.mobileffmpeg.Config
import com.arthenica.mobileffmpeg.FFmpeg
import com.example.transposeapp.TestSupport.api
import com.example.transposeapp.TestSupport.apiRaw
import com.example.transposeapp.TestSupport.body
import com.example.transposeapp.TestSupport.freq
import com.example.transposeapp.TestSupport.open
import com.example.transposeapp.TestSupport.readWav
import com.example.transposeapp.TestSupport.tone
import com.example.transposeapp.TestSupport.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class EngineTest {
    private val stereo440 = "0.4*sin(2*PI*440*t)|0.4*sin(2*PI*440*t)"

    private fun chords(vararg notes: List<Double>): String {
        // one second per chord, each chord three sine tones
        val parts = notes.mapIndexed { i, c -> "between(t,$i,${i + 1}-0.0001)*(" + c.joinToString("+") { "0.2*sin(2*PI*$it*t)" } + ")" }
        return parts.joinToString("+")
    }

    private fun export(a: MainActivity, fmt: String, dest: File) {
        // Cleared first so a message left by an earlier export cannot satisfy the wait below.
        Preview.msg = ""
        api(a, "/api/export?fmt=$fmt")
        // Plays the save dialog's part, answering it with the destination file.
        TestSupport.answer(a, Intent.ACTION_CREATE_DOCUMENT, android.app.Activity.RESULT_OK, Intent().setData(Uri.fromFile(dest)))
        waitFor { Preview.msg == "已保存" || Preview.error }
        assertEquals("已保存", Preview.msg)
    }

    @Test fun exportsShiftedWavAndMp3() {
        val a = TestSupport.startApp()
        open(a, tone(File(a.cacheDir, "a440.wav"), stereo440, 3.0))
        // Twelve semitones up doubles 440 Hz to 880.
        api(a, "/api/set?pitch=12&master=1")
        val wav = File(a.cacheDir, "out.wav")
        export(a, "wav", wav)
        val (pcm, ch, sr) = readWav(wav)
        // Three seconds at 44100 Hz: the export keeps all 132300 frames.
        assertEquals(44100 * 3, pcm.size / ch)
        assertEquals(880.0, freq(pcm, ch, sr, sr / 2), 5.0)
        val exports = File(a.filesDir, "exports").listFiles()!!
        assertEquals(1, exports.size)
        // Byte 24 of a WAV header holds the sample rate, so the copy kept under exports is at
        // 48000 Hz, and it is the newest history entry.
        assertEquals(48000, TestSupport.le32(exports[0].readBytes(), 24))
        assertEquals(exports[0].path, History.list(a)[0].path)

        val mp3 = File(a.cacheDir, "out.mp3")
        export(a, "mp3", mp3)
        val head = mp3.readBytes()
        // An MP3 starts either with an ID3 tag or with a frame sync byte of 0xFF.
        assertTrue(String(head, 0, 3) == "ID3" || (head[0].toInt() and 0xFF) == 0xFF)
        assertEquals(mp3.length(), History.list(a)[0].size)

        api(a, "/api/export?fmt=flac")
        // Cancelling the save dialog ends with the cancelled-export message rather than an error.
        TestSupport.answer(a, Intent.ACTION_CREATE_DOCUMENT, android.app.Activity.RESULT_CANCELED, null)
        assertEquals("已取消导出", Preview.msg)

        AudioEngine.pcm = FloatArray(0) // a song whose transposition fails
        api(a, "/api/export?fmt=wav")
        // Waits for the failure, then for busy to clear, and resets error and pitch so later tests
        // start clean.
        waitFor { Preview.error }
        waitFor(5.0) { !api(a, "/api/state").getBoolean("busy") }
        Preview.error = false
        api(a, "/api/set?pitch=0")
    }

    @Test fun previewIsRenderedAndServed() {
        val a = TestSupport.startApp()
        open(a, tone(File(a.cacheDir, "p.wav"), stereo440, 2.0))
        // An octave down: 440 Hz should come out at 220.
        api(a, "/api/set?pitch=-12&master=0")
        api(a, "/api/preview")
        waitFor { api(a, "/api/state").getBoolean("previewReady") }
        // histplay serves the rendered preview; its body is saved to be read back as a WAV.
        val f = File(a.cacheDir, "served.wav").apply { writeBytes(body(apiRaw(a, "/api/histplay"))) }
        val (pcm, ch, sr) = readWav(f)
        assertEquals(220.0, freq(pcm, ch, sr, sr / 2), 3.0)
        api(a, "/api/set?pitch=0&master=1")
    }

    @Test fun detectsKeyAndShiftsToKey() {
        val a = TestSupport.startApp()
        val c = listOf(261.63, 329.63, 392.0); val f = listOf(349.23, 440.0, 523.25); val g = listOf(392.0, 493.88, 587.33)
        open(a, tone(File(a.cacheDir, "cmaj.wav"), chords(c, f, g, c), 4.0))
        var st = api(a, "/api/state")
        assertEquals(0, st.getInt("tonic")); assertFalse(st.getBoolean("minor"))
        // Shifting from C to tonic 10 takes the shorter way, -2 rather than +10; tonic 5 stays +5,
        // and the shifted key reads F major.
        assertEquals(-2.0, api(a, "/api/tokey?tonic=10").getDouble("pitch"), 0.0)
        st = api(a, "/api/tokey?tonic=5")
        assertEquals(5.0, st.getDouble("pitch"), 0.0)
        assertEquals("F major", st.getString("shiftedKey"))
        api(a, "/api/set?pitch=0")

        // A minor, D minor and E major with G sharp: the detector reports tonic 9 and minor.
        val am = listOf(220.0, 261.63, 329.63); val dm = listOf(293.66, 349.23, 440.0); val e = listOf(329.63, 415.30, 493.88)
        open(a, tone(File(a.cacheDir, "amin.wav"), chords(am, dm, e, am), 4.0))
        st = api(a, "/api/state")
        assertEquals(9, st.getInt("tonic")); assertTrue(st.getBoolean("minor"))

        // Silence gives no key.
        open(a, tone(File(a.cacheDir, "silence.wav"), "0", 2.0))
        assertFalse(api(a, "/api/state").getBoolean("hasKey"))
    }

    @Test fun mastersToLoudnessTarget() {
        // Runs without the app: applyMaster works on files directly.
        val dir = File(System.getProperty("java.io.tmpdir"))
        val quiet = tone(File.createTempFile("quiet", ".wav", dir), "0.05*sin(2*PI*1000*t)|0.05*sin(2*PI*1000*t)", 5.0, 48000)
        val out = File.createTempFile("mastered", ".wav", dir)
        assertTrue(AudioEngine.applyMaster(quiet, out, -14.0))
        val log = StringBuilder()
        // The ebur128 filter logs its results, so the log callback collects them; the last I: line
        // is the integrated loudness of the whole file.
        Config.enableLogCallback { log.append(it.text).append('\n') }
        FFmpeg.execute(arrayOf("-hide_banner", "-nostats", "-i", out.path, "-af", "ebur128", "-f", "null", "-"))
        Config.enableLogCallback(null)
        val lufs = Regex("I:\\s+(-?[0-9.]+) LUFS").findAll(log).last().groupValues[1].toDouble()
        assertEquals(-14.0, lufs, 1.0)
        // 0.891 is about -1 dBFS, so the gain may not push peaks above that.
        assertTrue(readWav(out).first.maxOf { Math.abs(it) } < 0.891f)
        // a recording cut short: its data chunk declares more bytes than the file holds
        val cut = File.createTempFile("cut", ".wav", dir).apply { writeBytes(quiet.readBytes().copyOf(44 + 48000 * 2 * 4 * 3)) }
        assertTrue(AudioEngine.applyMaster(cut, out, -14.0))
        assertEquals(48000 * 2 * 3, readWav(out).first.size)
        val silent = tone(File.createTempFile("silent", ".wav", dir), "0|0", 2.0, 48000)
        // All-zero input cannot be brought to a loudness target, so applyMaster reports failure.
        assertFalse(AudioEngine.applyMaster(silent, out, -14.0))
    }

    @Test fun liveStreamAndLivePlayback() {
        val a = TestSupport.startApp()
        open(a, tone(File(a.cacheDir, "l.wav"), stereo440, 3.0))
        api(a, "/api/set?pitch=3&speed=1")
        // The live route answers with a 16-bit WAV from 0.5 s onward.
        val raw = apiRaw(a, "/api/live?start=0.5")
        val head = String(raw, Charsets.ISO_8859_1).substringBefore("\r\n\r\n")
        val data = body(raw)
        assertEquals(data.size, Regex("Content-Length: (\\d+)").find(head)!!.groupValues[1].toInt())
        // The RIFF size at offset 4 counts all but the first 8 bytes, and the data size at offset
        // 40 all but the 44-byte header.
        assertEquals(data.size - 8, TestSupport.le32(data, 4))
        assertEquals(data.size - 44, TestSupport.le32(data, 40))
        val sh = java.nio.ByteBuffer.wrap(data, 44, data.size - 44).order(java.nio.ByteOrder.LITTLE_ENDIAN).asShortBuffer()
        val pcm = FloatArray(sh.remaining()) { sh.get(it) / 32768f }
        // Three semitones up: 440 × 2^(3/12) is about 523.3 Hz, measured from 0.1 s on.
        assertEquals(440 * Math.pow(2.0, 3 / 12.0), freq(pcm, 2, 44100, 4410), 8.0)

        // Stopped first so earlier playback cannot already leave a position above zero.
        Playback.stop()
        api(a, "/api/play?mode=live")
        waitFor { Playback.posFrames > 0 }
        assertTrue(api(a, "/api/pos").getDouble("pos") > 0)
        api(a, "/api/stop")
        api(a, "/api/set?pitch=0")
    }
}
