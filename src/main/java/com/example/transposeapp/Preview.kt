/*
 * Caches a pitch-shifted, optionally mastered WAV of AudioEngine.pcm in the cache directory and
 * reuses it while Params.pitch is unchanged, plus a separate unshifted WAV. ensure and
 * wavForOriginal are synchronized, so concurrent callers wait for one render; busy, done, msg,
 * error, version and lastMs are set for the UI to poll. invalidate only drops the reference,
 * forcing the next ensure to render again.
 */
package com.example.transposeapp

import android.content.Context
import java.io.File

/** 变调试听预渲染缓存，跨屏共享 —— 避免每次进页重处理。 */
object Preview {
    @Volatile var wavFile: File? = null     // 已变调（+主控）WAV
    @Volatile var cachedSemis = Double.NaN
    @Volatile var origWav: File? = null     // 原音频 WAV
    @Volatile var busy = false
    @Volatile var done = false
    @Volatile var version = 0               // 每次渲染就绪递增
    @Volatile var msg = "就绪"
    @Volatile var outPath = ""
    @Volatile var error = false
    /** 上次处理实际耗时(ms)。 */
    @Volatile var lastMs = 0

    /** 清缓存，下次 ensure() 重渲 */
    fun invalidate() { wavFile = null }

    /** 确保按当前移调参数已处理好；阻塞，请后台调。返回处理后的 WAV。 */
    @Synchronized
    fun ensure(): File? {
        val pcm = AudioEngine.pcm ?: return null
        val semis = Params.pitch
        val cur = wavFile
        // Reuse needs the file still on disk and a pitch within 1e-6 of the cached one; a change
        // to master or lufs alone does not trigger a new render.
        if (cur != null && cur.exists() &&
            kotlin.math.abs(cachedSemis - semis) < 1e-6) return cur
        busy = true; error = false; msg = "处理中…"
        val t0 = System.currentTimeMillis()
        return try {
            val t = File.createTempFile("raw", ".wav", AppCtx.get().cacheDir)
            if (!AudioEngine.transposeToFile(semis, t) { })
                { t.delete(); msg = "处理失败"; null } else {
                var final = t
                // When mastering succeeds the raw file is deleted and the mastered one kept; when
                // it fails the unmastered file is used.
                if (Params.master == 1) {
                    val m = File.createTempFile("preview", ".wav", AppCtx.get().cacheDir)
                    if (AudioEngine.applyMaster(t, m, Params.lufs))
                        { t.delete(); final = m } else m.delete()
                }
                cur?.delete()  // 替换前删旧缓存文件
                wavFile = final; cachedSemis = semis
                version++; msg = "试听已就绪"
                lastMs = (System.currentTimeMillis() - t0).toInt()
                final
            }
        } catch (e: Exception) { error = true; msg = "处理失败：${e.message}"; null }
        finally { busy = false; done = true }
    }

    /** 后台预渲。 */
    fun prepare() { Thread { ensure() }.start() }

    /** 取原音 WAV（不变调），已存在则复用。 */
    @Synchronized
    fun wavForOriginal(context: Context): File? {
        // Reuses the file only while it still exists; otherwise orig.wav is rewritten from the
        // current PCM.
        origWav?.let { if (it.exists()) return it }
        val pcm = AudioEngine.pcm ?: return null
        return try {
            val f = File(context.cacheDir, "orig.wav")
            f.outputStream().use { AudioEngine.writeWav(it, pcm, AudioEngine.channels, AudioEngine.sampleRate) }
            origWav = f; f
        } catch (_: Exception) { null }
    }
}
