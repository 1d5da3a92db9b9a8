/*
 * Streams float PCM to an AudioTrack from a background writer thread, optionally routing each
 * block through NativeLive for live pitch and speed changes, and publishes play state, position
 * and a 28-band spectrum in volatile fields for the UI to poll. Each start first calls stop, then
 * bumps a generation counter that the writer thread checks, so an older thread exits on its own
 * once a newer start or stop happens. stop joins the writer, releases the track, and ends the
 * native chain only if the last start was live. seek replays start with the buffer arguments
 * remembered from the previous start.
 */
package com.example.transposeapp

import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack

/**
 * 播放引擎。状态写进公开 @Volatile 字段，供 UI 轮询读取。
 * start 优先用传入的 pcmIn，否则退回 AudioEngine.pcm。
 */
object Playback {
    private var track: AudioTrack? = null
    private var thread: Thread? = null
    /**
     * Generation counter: the writer thread captures its value at start and quits as soon as it
     * differs, which is how stop and a newer start retire an old thread.
     */
    @Volatile private var gen = 0
    @Volatile var liveMode = false   // 本次播放是否走了 native 实时链（决定 stop 是否 end）
    // 本次 start 传入的缓冲、声道与采样率，seek 沿用
    @Volatile private var started: Triple<FloatArray?, Int, Int> = Triple(null, 0, 0)

    @Volatile var playing = false
    @Volatile var paused = false
    /**
     * In live mode this counts consumed source frames, not output frames.
     */
    @Volatile var posFrames = 0L          // 当前已播帧
    /** 实时频谱：28 根频带幅度（0..1），Goertzel 估计 */
    @Volatile var bars: FloatArray = FloatArray(28)

    /**
     * @param fromSec 起播位置（秒）
     * @param live    true → 经 NativeLive 实时移调移速
     * @param pcmIn   传入的 PCM（null = 用 AudioEngine.pcm）
     * @param chIn    传入缓冲的声道（0 = 用 AudioEngine 当前值）
     * @param srIn    传入缓冲的采样率（0 = 用 AudioEngine 当前值）
     */
    fun start(fromSec: Double, live: Boolean, pcmIn: FloatArray? = null, chIn: Int = 0, srIn: Int = 0) {
        // With no input buffer and no loaded AudioEngine.pcm, returns before stopping current
        // playback.
        val pcm = pcmIn ?: AudioEngine.pcm ?: return
        val ch = if (chIn > 0) chIn else (if (AudioEngine.channels < 1) 2 else AudioEngine.channels)
        val sr = if (srIn > 0) srIn else AudioEngine.sampleRate
        // Stores the raw arguments rather than the resolved values, so seek resolves zero and null
        // against AudioEngine again at seek time.
        started = Triple(pcmIn, chIn, srIn)
        stop()
        // Taken after stop's own increment; the writer thread compares against this value.
        val myGen = ++gen
        liveMode = live
        paused = false
        playing = true
        val cfg = if (ch >= 2) AudioFormat.CHANNEL_OUT_STEREO else AudioFormat.CHANNEL_OUT_MONO
        val min = AudioTrack.getMinBufferSize(sr, cfg, AudioFormat.ENCODING_PCM_FLOAT)
        // Buffer is four times the minimum but at least 65536 bytes; a minimum of 8192 gives
        // 65536, a minimum of 20000 gives 80000.
        val at = AudioTrack(AudioManager.STREAM_MUSIC, sr, cfg,
            AudioFormat.ENCODING_PCM_FLOAT, maxOf(min * 4, 65536),
            AudioTrack.MODE_STREAM, AudioManager.AUDIO_SESSION_ID_GENERATE)
        track = at
        // Start frame is clamped to the buffer; 2.5 s at 44100 Hz gives frame 110250.
        posFrames = (fromSec * sr).toLong().coerceIn(0, (pcm.size / ch).toLong())
        // 实时模式：启动 native 实时链
        if (live) {
            // The native chain receives block, formant, cheaper and tonality as read now; pitch
            // and speed are instead read for every block in the loop.
            NativeLive.begin(
                ch, sr, Params.block, Params.formant, Params.cheaper, Params.tonality)
        }
        thread = kotlin.concurrent.thread {
            val buf = FloatArray(4096 * ch)
            try {
                at.play()
                // pos is a sample index into the interleaved array, that is frame times ch.
                var pos = posFrames.toInt() * ch
                while (playing && myGen == gen) {
                    // While paused, sleeps in 10 ms steps instead of writing, yet still exits when
                    // gen changes.
                    while (paused && myGen == gen) Thread.sleep(10)
                    if (!playing || myGen != gen) break
                    val remaining = pcm.size - pos
                    if (remaining <= 0) { break }  // 自然播完，下方清状态
                    val n = minOf(buf.size, remaining)
                    val frames = n / ch
                    // The native chain consumes srcFrames source frames to produce frames output
                    // frames; speed outside (0.1, 4.0) counts as 1.0, so 4096 frames at speed 1.5
                    // consume 6144 source frames, capped by what remains and never fewer than 1.
                    if (live) {
                        val pitch = Params.pitch
                        // 实时变速：消费原始帧 = 输出帧 × speed
                        val srcFrames = maxOf(1, minOf(
                            Math.ceil(frames *
                                (if (Params.speed > 0.1 && Params.speed < 4.0) Params.speed else 1.0)).toInt(),
                            (pcm.size - pos) / ch))
                        NativeLive.process(pcm, pos, srcFrames, buf, frames, pitch)
                        // Mastering runs only when master is on and pitch or speed departs from
                        // identity.
                        val identity = kotlin.math.abs(pitch) < 0.01 &&
                            kotlin.math.abs(Params.speed - 1.0) < 1e-6
                        if (Params.master != 0 && !identity) {
                            NativeLive.master(buf, frames)
                        }
                        at.write(buf, 0, frames * ch, AudioTrack.WRITE_BLOCKING)
                        // 包络估计：用处理后的输出块
                        try { computeBars(buf, 0, frames, ch, sr) } catch (_: Throwable) {}
                    } else {
                        at.write(pcm, pos, n, AudioTrack.WRITE_BLOCKING)
                        // 原链包络估计（用原音块）
                        try { computeBars(pcm, pos, frames, ch, sr) } catch (_: Throwable) {}
                    }
                    // The live path advances by the source frames consumed, using the same
                    // formula; the plain path advances by the n samples written.
                    pos += if (live) (maxOf(1, minOf(
                        Math.ceil((n / ch).toDouble() *
                            (if (Params.speed > 0.1 && Params.speed < 4.0) Params.speed else 1.0)).toInt(),
                        (pcm.size - pos) / ch)) * ch) else n
                    posFrames = (pos / ch).toLong()
                }
                // 线程自然播完 → 清 playing（用户操作的 stop 会先翻 gen，这里不动）
                if (myGen == gen) { playing = false; paused = false }
            } catch (_: Throwable) {
                // track 被 stop 提前释放/中断 —— 视作用户停止，不当成播完
                if (myGen == gen) { playing = false; paused = false }
            }
        }
    }

    /**
     * 对当前块前最多 2048 帧做 28 根 40–16000Hz 对数间隔的 Goertzel 滤波：
     * p_k = √(c²+s² − 2·cosω·c·s) / F，再按最大值归一。无可听输出 → 全 0。
     */
    private fun computeBars(pcm: FloatArray, off: Int, frames: Int, ch: Int, sr: Int) {
        // Analyses at most 2048 frames and only the first channel, reading every ch-th sample.
        val F = minOf(frames, 2048)
        if (F <= 0) return
        // The rate of the buffer being played; falls back to 48000 Hz when there is none yet.
        val fs = if (sr > 0) sr else 48000
        val out = FloatArray(28)
        // peak starts at 1e-9 so the normalising division never divides by zero.
        val raw = FloatArray(28); var peak = 1e-9f
        for (k in 0 until 28) {
            // Band centres are 40·400^(k/27) Hz: k=0 gives 40 Hz, k=27 gives 16000 Hz, each step a
            // factor of about 1.25.
            val ft = Math.pow(400.0, k / 27.0) * 40.0
            // Normalised angular frequency; 1000 Hz at 48000 Hz gives about 0.131 rad.
            val w = ft * (2.0 * Math.PI) / fs
            val cw = 2.0 * Math.cos(w)
            var v1 = 0.0; var v2 = 0.0               // Goertzel 递推
            for (t in 0 until F) {
                // Samples past the array end are read as 0.
                val s = (if (off + t * ch < pcm.size) pcm[off + t * ch] else 0f).toDouble()
                val vv = s + cw * v1 - v2; v2 = v1; v1 = vv
            }
            // 幅度：√(c² + s² − 2·cosω·c·s) / F
            val amp = (kotlin.math.sqrt(maxOf(0.0, v1*v1 + v2*v2 - cw*v1*v2)) / F).toFloat()
            raw[k] = amp; if (amp > peak) peak = amp
        }
        val silent = peak < 1e-4
        for (k in 0 until 28) out[k] = if (silent) 0f else (raw[k] / peak).coerceIn(0f, 1f)
        // A fresh array is assigned in one write, so readers never see a half-filled one.
        bars = out
    }

    /**
     * Only flags and pauses the track; the writer thread idles in its sleep loop and keeps its
     * position.
     */
    fun pause() {
        paused = true
        try { track?.pause() } catch (_: Throwable) {}
    }
    fun resume() {
        paused = false
        try { track?.play() } catch (_: Throwable) {}
    }

    /**
     * 停播。先等写循环线程结束，再释放 track，最后结束 native 实时链，
     * 保证不再向已释放的 track/native 写。
     */
    fun stop() {
        playing = false
        paused = false
        gen++  // 写循环见 gen 变 → 自检自退（即便  playing 被改回 true）
        // 先等写循环彻底结束（最多 ~300ms）
        try { thread?.join(300) } catch (_: Throwable) {}
        thread = null
        try { track?.stop() } catch (_: Throwable) {}
        try { track?.release() } catch (_: Throwable) {}
        track = null
        // The flag is cleared after ending, so a second stop does not end the native chain again.
        if (liveMode) { try { NativeLive.end() } catch (_: Throwable) {}; liveMode = false }
        posFrames = 0
    }

    /** 从指定秒数继续/重新定位 */
    fun seek(toSec: Double) { start(toSec, liveMode, started.first, started.second, started.third) }

    val isPlaying get() = playing && !paused
}
