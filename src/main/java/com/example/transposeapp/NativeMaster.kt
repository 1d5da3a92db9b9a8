/*
 * Binds native mastering; process may return null instead of samples.
 */
package com.example.transposeapp

object NativeMaster {
  external fun process(buf: FloatArray, frames: Int, ch: Int, sr: Int, lufs: Double): FloatArray?
  init { System.loadLibrary("transpose") }
}
