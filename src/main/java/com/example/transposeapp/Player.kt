/*
 * Plays a float PCM array once through a streaming AudioTrack, writing up to 4096 samples per call
 * from a background thread and tracking the frame position. play always stops earlier playback
 * first; pause ends the writer loop as well as pausing the track, so a later play starts from the
 * beginning.
 */
package com.example.transposeapp

import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack

/** 简单 PCM float 播放。 */
class Player {
    private var track: AudioTrack? = null
    private var thread: Thread? = null
    @Volatile private var playing = false
    @Volatile private var positionFrames = 0L

    fun play(data: FloatArray, ch: Int, sr: Int) {
        stop()
        val cfg = if (ch >= 2) AudioFormat.CHANNEL_OUT_STEREO else AudioFormat.CHANNEL_OUT_MONO
        val min = AudioTrack.getMinBufferSize(sr, cfg, AudioFormat.ENCODING_PCM_FLOAT)
        val at = AudioTrack(
            AudioManager.STREAM_MUSIC, sr, cfg,
            AudioFormat.ENCODING_PCM_FLOAT, maxOf(min * 4, 65536),
            AudioTrack.MODE_STREAM, AudioManager.AUDIO_SESSION_ID_GENERATE
        )
        track = at; playing = true; positionFrames = 0
        at.play()
        thread = Thread {
            val writeBuf = 4096
            var pos = 0
            while (playing && pos < data.size) {
                val n = minOf(writeBuf, data.size - pos)
                val w = at.write(data, pos, n, AudioTrack.WRITE_BLOCKING)
                // A zero or negative write result ends the loop.
                if (w <= 0) break
                pos += w
                positionFrames = (pos / ch).toLong()
            }
            // Played to the end (or the track failed): no longer playing, unless a newer play took over.
            if (track === at) playing = false
        }.apply { start() }
    }

    /**
     * Clearing playing makes the writer loop exit after its current write.
     */
    fun pause() { playing = false; track?.pause() }
    fun stop() {
        playing = false
        // Waits at most 300 ms for the writer before releasing the track.
        try { thread?.join(300) } catch (_: Exception) {}
        thread = null
        try { track?.stop() } catch (_: Exception) {}
        track?.release(); track = null
        positionFrames = 0
    }

    val isPlaying get() = playing
    fun getPositionFrames() = positionFrames
}
