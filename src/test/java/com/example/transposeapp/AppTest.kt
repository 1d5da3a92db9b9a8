/*
 * Drives the app end to end under Robolectric: each test starts MainActivity, loads songs through
 * the picker or a VIEW intent, and mostly calls its web server's api handler directly, skipping
 * the licence gate; only request goes over loopback. AudioEngine and Playback hold global state,
 * so tests read their fields right after each call and set pitch and speed back when they change
 * them.
 */
package com.example.transposeapp

import android.content.Intent
import android.net.Uri
import com.example.transposeapp.TestSupport.api
import com.example.transposeapp.TestSupport.apiRaw
import com.example.transposeapp.TestSupport.body
import com.example.transposeapp.TestSupport.open
import com.example.transposeapp.TestSupport.tone
import com.example.transposeapp.TestSupport.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AppTest {
    @Test fun startServesActivationPageAndQuitFinishes() {
        val a = TestSupport.startApp()
        // Without a licence the root path serves the activation page.
        assertTrue(TestSupport.request(a, "/").second.contains("激活码"))
        assertTrue(api(a, "/api/quit").getBoolean("ok"))
        // /api/quit answers ok and then finishes the activity.
        waitFor { a.isFinishing }
    }

    @Test fun opensSongFromPickerAndViewIntent() {
        val a = TestSupport.startApp()
        // Two seconds of stereo at 22050 Hz: 44100 frames times two channels give the 88200
        // samples checked below.
        val f = tone(File(a.cacheDir, "song.wav"), "0.5*sin(2*PI*440*t)|0.5*sin(2*PI*440*t)", 2.0, 22050)
        open(a, f)
        assertEquals(2, AudioEngine.channels)
        assertEquals(22050, AudioEngine.sampleRate)
        assertEquals(44100 * 2, AudioEngine.pcm!!.size)
        assertEquals("song.wav", AudioEngine.fileName)

        // A temp file outside the app's own storage opens through ACTION_VIEW.
        val outside = tone(File.createTempFile("view", ".wav"), "0.3*sin(2*PI*220*t)", 1.5)
        AudioEngine.pcm = null
        Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.fromFile(outside))).setup()
        waitFor { AudioEngine.pcm != null }
        assertEquals(1, AudioEngine.channels)
        assertEquals(outside.name, AudioEngine.fileName)

        // A file inside filesDir sent by VIEW is not loaded: after 1.5 s pcm is still null.
        val inside = tone(File(a.filesDir, "private.wav"), "0.3*sin(2*PI*220*t)", 1.5)
        AudioEngine.pcm = null
        Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.fromFile(inside))).setup()
        Thread.sleep(1500)
        assertNull(AudioEngine.pcm)
    }

    @Test fun crashLoggerWritesCrashTxt() {
        val a = TestSupport.startApp()
        // Calls the default handler the app installed, which writes crash.txt under the external
        // files dir.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("boom"))
        assertTrue(File(a.getExternalFilesDir(null), "crash.txt").readText().contains("boom"))
    }

    @Test fun stateSetWaveAudioDiag() {
        val a = TestSupport.startApp()
        open(a, tone(File(a.cacheDir, "s.wav"), "0.5*sin(2*PI*440*t)|0.25*sin(2*PI*440*t)", 2.0))
        // pitch and speed come back as sent, but block=500 comes back as 300.
        val s = api(a, "/api/set?pitch=2&speed=1.25&block=500")
        assertEquals(2.0, s.getDouble("pitch"), 0.0)
        assertEquals(1.25, s.getDouble("speed"), 0.0)
        assertEquals(300, s.getInt("block"))
        val st = api(a, "/api/state")
        assertEquals(2.0, st.getDouble("duration"), 0.001)
        assertEquals(44100, st.getInt("sr"))
        api(a, "/api/set?pitch=0&speed=1")

        // Under a German locale the JSON numbers must still parse, so they are written with a dot
        // whatever the default locale is.
        val locale = java.util.Locale.getDefault()
        java.util.Locale.setDefault(java.util.Locale.GERMANY) // a comma as decimal mark
        try {
            assertEquals(2.0, api(a, "/api/state").getDouble("duration"), 0.001)
            val wave = org.json.JSONArray(String(body(apiRaw(a, "/api/wave"))))
            // The waveform has 1600 points, and its peak matches the louder channel's amplitude of
            // 0.5.
            assertEquals(1600, wave.length())
            assertEquals(0.5, (0 until 1600).maxOf { wave.getDouble(it) }, 0.01)
        } finally { java.util.Locale.setDefault(locale) }

        val part = apiRaw(a, "/api/audio", "Range: bytes=0-99")
        val head = String(part, Charsets.ISO_8859_1)
        assertTrue(head.startsWith("HTTP/1.1 206"))
        // The total is the 44-byte header plus 88200 frames × 2 channels × 4 bytes of float =
        // 705600, so 705644.
        assertTrue(head.contains("Content-Range: bytes 0-99/${44 + 44100 * 2 * 2 * 4}"))
        assertEquals("RIFF", String(body(part), 0, 4))
        assertEquals(100, body(part).size)

        // The diag route hands back the separation state file verbatim, with its age.
        File(a.filesDir, "sep_state.txt").writeText("running|1|5|分离 1/5|")
        val d = api(a, "/api/diag")
        assertEquals("running|1|5|分离 1/5|", d.getString("state"))
        assertTrue(d.getLong("stateAgeMs") >= 0)
    }

    @Test fun historyPreviewStopAndDelete() {
        val a = TestSupport.startApp()
        open(a, tone(File(a.cacheDir, "mono.wav"), "0.3*sin(2*PI*220*t)", 1.0))
        val f = tone(File(a.filesDir, "h.f32.wav"), "0.5*sin(2*PI*440*t)|0.5*sin(2*PI*440*t)", 20.0, 48000)
        History.add(a, "h.wav", 1f, -1, f.length(), f.path)
        val list = org.json.JSONArray(String(body(apiRaw(a, "/api/history"))))
        assertEquals("h.wav", list.getJSONObject(0).getString("name"))
        // the 48 kHz stereo copy plays as such, and a seek keeps playing it, not the open mono song
        assertTrue(api(a, "/api/histpreview?i=0").getBoolean("ok"))
        // Seeking to 19 s of the 20 s copy lets it play to its end: 48000 × 20 = 960000 frames,
        // where the 1 s mono song would stop at 44100.
        api(a, "/api/seek?to=19")
        waitFor { !Playback.playing }
        assertEquals(48000L * 20, Playback.posFrames)
        assertTrue(api(a, "/api/histpreview?i=0").getBoolean("ok"))
        // Index 5 is past the single entry, so the reply is not ok.
        assertFalse(api(a, "/api/histpreview?i=5").getBoolean("ok"))
        assertTrue(api(a, "/api/histpreview_stop").getBoolean("ok"))
        assertFalse(Playback.isPlaying)
        // Stopping the preview resets the position to zero.
        assertEquals(0L, Playback.posFrames)
        api(a, "/api/histdel?i=0")
        assertEquals(0, org.json.JSONArray(String(body(apiRaw(a, "/api/history")))).length())
    }
}
