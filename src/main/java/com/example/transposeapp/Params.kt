/*
 * Process-wide volatile settings read by Playback and Preview; writers assign fields directly and
 * readers see the newest value on their next read.
 */
package com.example.transposeapp

/**
 * 全链参数单例。导出与实时监听共用同一份。
 */
object Params {
    // 移调
    @Volatile var pitch: Double = 0.0
    @Volatile var speed: Double = 1.0     // 倍速（1.0 = 不变速）
    @Volatile var master: Int = 1         // 0 关 / 1 开
    @Volatile var masterMode: Int = 1
    @Volatile var lufs: Double = -14.0
    @Volatile var cheaper: Int = 0
    @Volatile var formant: Int = 0
    @Volatile var block: Int = 60
    @Volatile var tonality: Int = 12000
    @Volatile var pianoOpen: Int = 0
    // 导出
    @Volatile var exportFmt: String = "wav"
}
