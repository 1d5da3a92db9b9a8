/*
 * Declares JNI entry points into the transpose native library, which the init block loads the
 * first time the object is accessed; all processing happens in native code.
 */
package com.example.transposeapp

object NativeEngine {
  external fun begin(channels: Int, semitones: Double, sampleRate: Int, formant: Int, blockMs: Int, tonality: Int)
  external fun feed(input: FloatArray, offsetSamples: Int, frames: Int, listener: MainActivity?)
  external fun pullInto(out: FloatArray, offsetSamples: Int, frames: Int): Int
  external fun finish()
  external fun release()
  external fun setSemitones(semis: Double)
  external fun available(): Long
  init { System.loadLibrary("transpose") }
}
