/*
 * Binds one native detect call; the transpose library loads on first access.
 */
package com.example.transposeapp

object NativeKey {
    external fun detect(pcm: FloatArray, frames: Int, channels: Int, sampleRate: Int): Int
    init { System.loadLibrary("transpose") }
}
