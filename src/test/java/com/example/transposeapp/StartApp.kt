package com.example.transposeapp

import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The start (not a test; the test command leaves it out): the licence-server stand-in, then
 * MainActivity under Robolectric as its host, serving until /api/quit finishes it.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test fun run() {
        runCatching { stubs.LicenseServerStub.start(18090) }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        println("Open http://127.0.0.1:18080/ in a browser; /api/quit ends the app.")
        while (!activity.isFinishing) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        println("MainActivity finished.")
    }
}
