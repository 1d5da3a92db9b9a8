/*
 * JNI bindings for live processing in the transpose library, loaded on first access; process takes
 * a caller-supplied output array and count.
 */
package com.example.transposeapp

object NativeLive {
  external fun begin(ch: Int, sr: Int, blockMs: Int, formant: Int, cheaper: Int, tonalityHz: Int)
  external fun preroll(pcm: FloatArray, offsetSamples: Int, frames: Int, rate: Double): Int
  external fun process(pcmIn: FloatArray, inOffset: Int, n: Int, out: FloatArray, outN: Int, semis: Double)
  external fun end()
  external fun master(buf: FloatArray, frames: Int)
  init { System.loadLibrary("transpose") }
}
