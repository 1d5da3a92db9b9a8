/*
 * Loads the onnxruntime and sep native libraries once and declares the JNI entry points for a
 * separation run, its stage and progress, pause, settings, errors and cancel.
 */
package com.example.transposeapp

import android.util.Log

object SepNative {
    @Volatile private var loaded = false
    fun ensureLoaded(): Boolean {
        // loaded is set only when both loads succeed; a failure logs and returns false, and a
        // later call tries again.
        if (loaded) return true
        return try {
            System.loadLibrary("onnxruntime")
            System.loadLibrary("sep")
            loaded = true; true
        } catch (e: Throwable) { Log.e("SEP", "load failed: ${e.message}"); false }
    }
    val isLoaded get() = loaded

    external fun run(inWav: String, outWav: String, model: String, model2: String, weight: Float): Boolean
    external fun run2(inWav: String, outWav: String, model: String, kind1: Int,
                      model2: String, kind2: Int, weight: Float, compensate: Float): Boolean
    external fun getStage(): String
    external fun progress(): IntArray?
    external fun setPause(p: Boolean)
    external fun setOverlap(v: Float)
    external fun setXnnpack(v: Boolean)
    external fun getLastError(): String?
    /** 取消进行中的处理。 */
    external fun cancelRun()
}
