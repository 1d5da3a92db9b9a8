/*
 * Runs vocal separation end to end: /api/separate queues a SepService intent, the tests start that
 * service themselves, and Sep's fields, sep_state.txt and the state route show progress and
 * results. A successful run replaces the loaded song with the accompaniment, saves it through
 * MediaStore, which MediaStoreHost answers here, and adds sep_out48.wav to history. Cancelling,
 * pausing, a missing model and settings kept across starts are checked too.
 */
package com.example.transposeapp

import android.content.Intent
import android.provider.MediaStore
import com.example.transposeapp.TestSupport.api
import com.example.transposeapp.TestSupport.freq
import com.example.transposeapp.TestSupport.open
import com.example.transposeapp.TestSupport.rms
import com.example.transposeapp.TestSupport.tone
import com.example.transposeapp.TestSupport.waitFor
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SepTest {
    // centre: 440 Hz in both channels; sides: 660 Hz in opposite phase
    private val song = "0.4*sin(2*PI*440*t)+0.2*sin(2*PI*660*t)|0.4*sin(2*PI*440*t)-0.2*sin(2*PI*660*t)"

    /** /api/separate, then the host's part: start the SepService intent that Sep recorded. */
    private fun separate(a: MainActivity, query: String = "", beforeService: () -> Unit = {}): ServiceController<SepService> {
        // The route only reports ok and queues the service start; nothing separates until the
        // service is started below.
        assertTrue(api(a, "/api/separate$query").getBoolean("ok"))
        var intent: Intent? = null
        // Waits for the intent the app queued to start the service and keeps it.
        waitFor { shadowOf(a.application).nextStartedService?.also { intent = it } != null }
        // Runs between taking the intent and starting the service, so a test can change files the
        // run will need.
        beforeService()
        return Robolectric.buildService(SepService::class.java, intent).create().startCommand(0, 1)
    }

    /**
     * True only while the state file says running.
     */
    private fun running(a: MainActivity) = File(a.filesDir, "sep_state.txt").let { it.exists() && it.readText().startsWith("running|") }

    @Test fun separatesSwitchesSavesAndKeepsOriginal() {
        val a = TestSupport.startApp()
        // Registers MediaStoreHost under the media authority so the saved result is inserted
        // there.
        Robolectric.setupContentProvider(MediaStoreHost::class.java, "media")
        open(a, tone(File(a.cacheDir, "duet.wav"), song, 3.0))
        val orig = AudioEngine.pcm!!
        separate(a, "?preset=classic")
        waitFor(90.0) { !Sep.busy }
        // The centre 440 Hz tone is removed and the sides' 660 Hz remains; a sine of peak 0.2 has
        // RMS 0.2/√2 ≈ 0.141, scaled by Sep.compensate.
        assertTrue(Sep.currentIsAccomp)
        val st = api(a, "/api/state")
        assertEquals(3.0, st.getDouble("duration"), 0.01)
        assertEquals(44100, st.getInt("sr"))
        val acc = AudioEngine.pcm!!
        assertEquals(660.0, freq(acc, 2, 44100, 4410), 5.0)
        assertEquals(0.2 / Math.sqrt(2.0) * Sep.compensate, rms(acc), 0.02)
        val saved = shadowOf(a.contentResolver).insertStatements.map { it.contentValues }
        // The saved item is named after the song without its extension and typed as WAV.
        assertTrue(saved.any { it.getAsString(MediaStore.Downloads.DISPLAY_NAME) == "duet" && it.getAsString(MediaStore.Downloads.MIME_TYPE) == "audio/x-wav" })
        val item = History.list(a)[0]
        assertEquals("duet", item.name)
        val out48 = File(a.cacheDir, "sep_out48.wav")
        // The history entry is sep_out48.wav: same size and bytes, 3000 ms long.
        assertEquals(out48.length(), item.size)
        assertEquals(3000, item.ms)
        assertArrayEquals(out48.readBytes(), File(item.path).readBytes())

        // Cleared so that playing origsrc has to bring the original samples back, equal to those
        // first loaded.
        Sep.origPcm = null
        api(a, "/api/play?mode=origsrc")
        assertArrayEquals(orig, Sep.origPcm, 1e-6f)
        waitFor { Playback.posFrames > 0 }
        api(a, "/api/stop")

        open(a, tone(File(a.cacheDir, "next.wav"), "0.3*sin(2*PI*330*t)|0.3*sin(2*PI*330*t)", 2.0))
        // Opening another song drops the kept original; playing orig then plays the new 2 s song
        // to its end, 2 × 44100 = 88200 frames.
        assertFalse(api(a, "/api/state").getBoolean("sepHasOrig"))
        api(a, "/api/play?mode=orig")
        waitFor { !Playback.playing }
        assertEquals(88200L, Playback.posFrames)
    }

    @Test fun cancelPauseAndMissingModel() {
        val a = TestSupport.startApp()
        open(a, tone(File(a.cacheDir, "c.wav"), song, 20.0))
        val svc = separate(a)
        // Waits until the run has begun and counted some progress.
        waitFor { running(a) && Sep.done > 0 }
        api(a, "/api/separate_pause?set=1")
        Thread.sleep(2600) // the service writes its progress every 1.5 s
        // Read after the last write before the pause, then checked unchanged 3.2 s later, more
        // than two write intervals, and still below 20.
        val held = api(a, "/api/state").getInt("sepDone")
        Thread.sleep(3200)
        assertEquals(held, api(a, "/api/state").getInt("sepDone"))
        assertTrue(held < 20)
        assertTrue(api(a, "/api/state").getBoolean("sepPaused"))
        api(a, "/api/separate_pause?set=0")
        api(a, "/api/separate_cancel")
        // The cancel request queued another intent; it goes to the same running service as its
        // second start.
        svc.withIntent(shadowOf(a.application).nextStartedService).startCommand(0, 2)
        waitFor { !Sep.busy }
        // A cancelled run keeps the original song and writes cancelled| to the state file.
        assertFalse(Sep.currentIsAccomp)
        assertTrue(File(a.filesDir, "sep_state.txt").readText().startsWith("cancelled|"))
        // Once the native run is cancelled as well, the state file ends at done_fail|.
        SepNative.cancelRun()
        waitFor { File(a.filesDir, "sep_state.txt").readText().startsWith("done_fail|") }

        // Deletes the model file before the service starts, so the light-preset run fails with
        // model not found.
        separate(a, "?preset=light") { File(a.filesDir, "kuielab_a_vocals.onnx").delete() }
        waitFor(30.0) { !Sep.busy }
        assertFalse(Sep.currentIsAccomp)
        assertTrue(api(a, "/api/state").getString("sepMsg").contains("model not found"))

        // cancelled while it prepares and started again at once: only the new run goes on and saves
        val saves = { shadowOf(a.contentResolver).insertStatements.count { it.contentValues.getAsString(MediaStore.Downloads.DISPLAY_NAME) == "c" } }
        // Counts MediaStore inserts named c, this song's name, so only its saves are compared.
        val before = saves()
        assertTrue(api(a, "/api/separate?preset=classic").getBoolean("ok"))
        api(a, "/api/separate_cancel")
        shadowOf(a.application).nextStartedService // the cancel request
        // Only this second request's service is started; after it finishes and 2 s more, exactly
        // one save has been added.
        separate(a, "?preset=classic")
        waitFor(90.0) { !Sep.busy }
        Thread.sleep(2000)
        assertTrue(Sep.currentIsAccomp)
        assertEquals(before + 1, saves())
    }

    @Test fun sepSettingsAreKeptAcrossStarts() {
        val a = TestSupport.startApp()
        // overlap 0.55 is kept as 0.5, as the check after the restart shows.
        val r = api(a, "/api/sep_settings?preset=fast&compensate=1.03&overlap=0.55")
        assertEquals("fast", r.getString("preset"))
        // Overwritten in memory so the next start has to reload the stored values.
        Sep.preset = "classic"; Sep.compensate = 1.01f; Sep.overlap = 0.25f
        TestSupport.startApp()
        assertEquals("fast", Sep.preset)
        assertEquals(1.03f, Sep.compensate, 1e-6f)
        assertEquals(0.5f, Sep.overlap, 0f)
    }
}

/** The host's part: the platform's MediaStore, keeping each inserted item as a file under external storage. */
class MediaStoreHost : android.content.ContentProvider() {
    /**
     * Items stay in insert order, and a URI's id is its index in this list.
     */
    private val files = ArrayList<File>()
    override fun onCreate() = true
    override fun insert(uri: android.net.Uri, v: android.content.ContentValues?): android.net.Uri {
        // The path joins RELATIVE_PATH and DISPLAY_NAME under external storage; values must be
        // given.
        files += File(android.os.Environment.getExternalStorageDirectory(), v!!.getAsString(MediaStore.MediaColumns.RELATIVE_PATH) + "/" + v.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))
        return android.content.ContentUris.withAppendedId(uri, files.size - 1L)
    }
    private fun file(uri: android.net.Uri) = files[android.content.ContentUris.parseId(uri).toInt()]
    /**
     * Creates the parent folders on open so the writer can create the file.
     */
    override fun openFile(uri: android.net.Uri, mode: String): android.os.ParcelFileDescriptor =
        android.os.ParcelFileDescriptor.open(file(uri).apply { parentFile!!.mkdirs() }, android.os.ParcelFileDescriptor.parseMode(mode))
    /**
     * Answers any query with one DATA row holding the item's file path.
     */
    override fun query(uri: android.net.Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
        android.database.MatrixCursor(arrayOf(MediaStore.MediaColumns.DATA)).apply { addRow(arrayOf(file(uri).path)) }
    override fun getType(uri: android.net.Uri): String? = null
    /**
     * Updates and deletes change nothing and report zero rows.
     */
    override fun update(uri: android.net.Uri, v: android.content.ContentValues?, s: String?, a: Array<String>?) = 0
    override fun delete(uri: android.net.Uri, s: String?, a: Array<String>?) = 0
}
