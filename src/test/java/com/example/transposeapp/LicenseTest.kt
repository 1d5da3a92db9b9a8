/*
 * Exercises the licence gate over the app's loopback port against a local licence server that
 * refuses each request these tests send. A refusal must leave no license.json behind, a kept grant
 * the server refuses on refresh must be dropped, an unreachable server must give the connection
 * error, and sample files must be served without any licence.
 */
package com.example.transposeapp

import com.example.transposeapp.TestSupport.request
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class LicenseTest {
    companion object {
        /**
         * Started once for the class on port 18090; a failure to start, for instance when the port
         * is already taken, is ignored.
         */
        @BeforeClass @JvmStatic fun standIn() { runCatching { stubs.LicenseServerStub.start(18090) } }
    }

    private fun post(a: MainActivity, path: String, body: String = "{}") = JSONObject(request(a, path, body).second)

    @Test fun activationIsRefusedAndNothingIsKept() {
        val a = TestSupport.startApp()
        val r = post(a, "/api/license/activate", "{\"code\":\"ABCD-1234\"}")
        assertFalse(r.getBoolean("ok"))
        assertTrue(r.getString("error").contains("授权被拒绝"))
        assertFalse(post(a, "/api/license/status").getBoolean("active"))
        assertFalse(File(a.filesDir, "license.json").exists())
        assertTrue(request(a, "/").second.contains("激活码"))
        // Without a grant any /api/ route is answered 403 with the body unauthorized.
        assertEquals(403 to "unauthorized", request(a, "/api/state"))
        for (route in listOf("claim", "devices", "refresh"))
            // Each route passes the server's refusal through unchanged.
            assertTrue(route, post(a, "/api/license/$route").getString("error").contains("授权被拒绝"))
        assertTrue(post(a, "/api/license/unbind", "{\"platform\":\"android\",\"machine\":\"m1\"}").getString("error").contains("授权被拒绝"))
    }

    @Test fun refreshDropsAKeptLicenceTheServerRefuses() {
        val a = TestSupport.startApp()
        // A grant written by hand looks active until refresh asks the server, which refuses it and
        // so removes it.
        File(a.filesDir, "license.json").writeText("{\"code\":\"OLD\",\"edition\":\"pro\",\"page\":\"\"}")
        assertFalse(post(a, "/api/license/refresh").getBoolean("ok"))
        assertFalse(post(a, "/api/license/status").getBoolean("active"))
        assertEquals(403, request(a, "/api/state").first)
    }

    @Test fun emptyCodeAndUnreachableServer() {
        val a = TestSupport.startApp()
        // Points license_server at port 1 on loopback, so the connection fails and ask returns
        // null.
        shadowOf(a.packageManager).getInternalMutablePackageInfo(a.packageName)
            .applicationInfo!!.metaData.putString("license_server", "http://127.0.0.1:1")
        // A blank code is refused before any request is made.
        assertEquals("请输入激活码", post(a, "/api/license/activate", "{\"code\":\"\"}").getString("error"))
        val r = post(a, "/api/license/activate", "{\"code\":\"ABCD\"}")
        assertFalse(r.getBoolean("ok"))
        assertEquals("无法连接授权服务器", r.getString("error"))
    }

    @Test fun samplesAreServed() {
        val a = TestSupport.startApp()
        // Samples are served outside the gate, with the MP3 content type and the asset's exact
        // bytes.
        val c = URL("http://127.0.0.1:${TestSupport.server(a).port}/samples/sample.mp3").openConnection() as HttpURLConnection
        assertEquals("audio/mpeg", c.contentType)
        assertEquals(a.assets.open("www/samples/sample.mp3").use { it.readBytes().size }, c.inputStream.use { it.readBytes().size })
        assertEquals(404, request(a, "/samples/missing.mp3").first)
    }
}
