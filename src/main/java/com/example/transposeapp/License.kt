/*
 * Every public entry goes the same way: ask posts a JSON body to the licence server with the
 * machine id and platform added, and relay turns the parsed answer into the returned string, or
 * into an error object when no answer came. Only activate, claim and refresh write the grant,
 * through keep and only on an ok answer; refresh also deletes it on a refusal. Gating, status,
 * page and edition reread the file on every call, so a deleted or rewritten grant counts at once.
 */
package com.example.transposeapp

import android.content.Context
import android.content.pm.PackageManager
import android.util.Log
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID

/**
 * 授权客户端：激活/认领/设备/解绑/刷新都问授权服务器（地址取 manifest 的 meta-data license_server），
 * 服务器授予的内容（激活码、版本、授权页面）保存在 filesDir/license.json；没有它，/api/ 一律不放行。
 */
object License {
    private fun grantFile(ctx: Context) = File(ctx.filesDir, "license.json")
    /**
     * Null when license.json is missing or is not valid JSON; every caller treats that as no
     * licence.
     */
    private fun grant(ctx: Context): JSONObject? = runCatching { JSONObject(grantFile(ctx).readText()) }.getOrNull()

    private fun machineId(ctx: Context): String {
        val f = File(ctx.filesDir, "machine_id.txt")
        // Made once from a random UUID and then reused, so the id stays the same across calls and
        // restarts until the app's files are cleared.
        if (!f.exists()) f.writeText(UUID.randomUUID().toString())
        return f.readText().trim()
    }

    /**
     * Meta-data without license_server gives an empty base; the URL built from it then fails in
     * ask, which returns null.
     */
    private fun server(ctx: Context): String =
        ctx.packageManager.getApplicationInfo(ctx.packageName, PackageManager.GET_META_DATA)
            .metaData?.getString("license_server")?.trimEnd('/') ?: ""

    private fun error(msg: String) = JSONObject().put("ok", false).put("error", msg).toString()

    /** POST 到授权服务器；返回服务器的 JSON 回答，连不上或回答无效时为 null。 */
    private fun ask(ctx: Context, route: String, fields: Map<String, String> = emptyMap()): JSONObject? = try {
        // The machine and platform keys come last in the map sum, so they win over caller fields
        // of the same name.
        val body = JSONObject(fields + mapOf("machine" to machineId(ctx), "platform" to "android")).toString()
        val conn = URL(server(ctx) + route).openConnection() as HttpURLConnection
        // Five seconds to connect and fifteen to read bound how long a caller can wait.
        conn.connectTimeout = 5000; conn.readTimeout = 15000
        conn.requestMethod = "POST"; conn.doOutput = true
        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
        // Status 400 and up is read from the error stream so the server's JSON reason still comes
        // through; a missing stream gives empty text, which JSONObject rejects, so ask returns
        // null.
        val stream = if (conn.responseCode < 400) conn.inputStream else conn.errorStream
        val text = stream?.use { it.readBytes().toString(Charsets.UTF_8) } ?: ""
        conn.disconnect()
        JSONObject(text)
    } catch (e: Exception) { Log.w("HXLIC", "$route failed: ${e.message}"); null }

    private fun relay(r: JSONObject?) = r?.toString() ?: error("无法连接授权服务器")

    /** 服务器同意时保存授予的激活码、版本与页面。 */
    private fun keep(ctx: Context, r: JSONObject?, code: String) {
        // A null or refused answer leaves any existing grant untouched.
        if (r == null || !r.optBoolean("ok")) return
        // The server's code wins over the one passed in; claim passes an empty fallback.
        grantFile(ctx).writeText(JSONObject().put("code", r.optString("code", code))
            .put("edition", r.optString("edition")).put("page", r.optString("page")).toString())
    }

    fun statusJson(ctx: Context): String {
        val g = grant(ctx)
        // active is true for any license.json that parses, whatever fields it holds.
        return JSONObject().put("ok", true).put("active", g != null).put("edition", g?.optString("edition") ?: "")
            .put("code", g?.optString("code") ?: "").put("machine", machineId(ctx)).put("platform", "android").toString()
    }

    fun activateJson(ctx: Context, code: String): String {
        // A blank code is refused locally, without a network call.
        if (code.isBlank()) return error("请输入激活码")
        val r = ask(ctx, "/activate", mapOf("code" to code.trim()))
        keep(ctx, r, code.trim())
        return relay(r)
    }

    fun claimJson(ctx: Context): String {
        val r = ask(ctx, "/claim")
        keep(ctx, r, "")
        return relay(r)
    }

    fun devicesJson(ctx: Context): String = relay(ask(ctx, "/devices"))

    fun unbindJson(ctx: Context, platform: String, machine: String): String =
        relay(ask(ctx, "/unbind", mapOf("unbindPlatform" to platform, "unbindMachine" to machine)))

    fun refreshJson(ctx: Context): String {
        val code = grant(ctx)?.optString("code") ?: ""
        // With no grant kept, the code sent is empty.
        val r = ask(ctx, "/refresh", mapOf("code" to code))
        // 服务器拒绝就收回授权；连不上时保留
        if (r != null && !r.optBoolean("ok")) grantFile(ctx).delete() else keep(ctx, r, code)
        return relay(r)
    }

    /**
     * Depends only on whether license.json parses.
     */
    fun accessAllowed(ctx: Context, path: String): Boolean = grant(ctx) != null

    /**
     * Empty when there is no grant or it holds no page.
     */
    fun pageHtml(ctx: Context): String = grant(ctx)?.optString("page") ?: ""

    fun editionOf(ctx: Context): String = grant(ctx)?.optString("edition") ?: ""
}
