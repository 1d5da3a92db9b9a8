/*
 * Reads PCM WAV files into interleaved float samples, runs them through native mastering toward a
 * loudness target, and writes the result as 32-bit float WAV. applyMaster chains readWav,
 * NativeMaster.process and writeWav, keeping the channel count and sample rate, so 16- or 24-bit
 * input comes out as float. Both file helpers log any exception under HXMASTER and report failure
 * as null or false.
 */
package com.example.transposeapp

import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.nio.Buffer
import java.nio.ByteBuffer
import java.nio.ByteOrder

object Master {
  fun readWav(f: File): Triple<FloatArray, Int, Int>? = runCatching {
    RandomAccessFile(f, "r").use { raf ->
      val total = raf.length(); val hdr = ByteArray(12); raf.readFully(hdr)
      if (String(hdr, 0, 4) != "RIFF" || String(hdr, 8, 4) != "WAVE") return null
      // These defaults apply when no fmt chunk comes before data: 32-bit float, stereo, 48000 Hz.
      var fmt = 3; var ch = 2; var sr = 48000; var bits = 32; var dataOff = -1L; var dataSize = 0L
      // After the 12-byte header, fmt supplies the format tag, channels, rate and bits, skipping
      // byte rate and block align. Data is taken at its offset and the walk stops there. Any other
      // chunk is skipped along with its pad byte.
      while (raf.filePointer < total) {
        val id = ByteArray(4); raf.readFully(id)
        val sizeBytes = ByteArray(4); raf.readFully(sizeBytes)
        val size = ByteBuffer.wrap(sizeBytes).order(ByteOrder.LITTLE_ENDIAN).int.toLong() and 0xffffffffL
        val ids = String(id)
        if (ids == "fmt ") { val b = ByteArray(size.toInt()); raf.readFully(b); val bb = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN)
          fmt = bb.short.toInt() and 0xffff; ch = bb.short.toInt() and 0xffff; sr = bb.int; bb.int; bb.short; bits = bb.short.toInt() and 0xffff }
        else if (ids == "data") { dataOff = raf.filePointer; dataSize = size; break }
        else { raf.seek(raf.filePointer + size + (size and 1L)) }
      }
      if (dataOff < 0) return null
      if (ch < 1) ch = 2
      // Rounds the bytes present down to whole frames, e.g. 1001 bytes of 16-bit stereo give 500 samples.
      val bps = bits/8; val nsamp = (minOf(dataSize, total - dataOff) / bps / ch).toInt() * ch
      val out = FloatArray(nsamp)
      // Only the bytes actually present are read, so a truncated file still decodes.
      val bytes = ByteArray(minOf(dataSize, total - dataOff).toInt())
      raf.seek(dataOff); raf.readFully(bytes)
      val bb = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
      when (bits) {
        32 -> { if (fmt != 3) return null; bb.asFloatBuffer().get(out) }
        16 -> for (i in out.indices) { val s = bb.short.toInt(); out[i] = s / 32768f }
        // b2 stays signed, so the shift sign-extends: bytes 00 00 80 give -8388608, which is -1.0.
        24 -> for (i in out.indices) { val b0 = bb.get().toInt() and 0xff; val b1 = bb.get().toInt() and 0xff; val b2 = bb.get().toInt()
          val v = b0 or (b1 shl 8) or (b2 shl 16); out[i] = v / 8388608f }
        else -> return null
      }
      Triple(out, ch, sr)
    }
  }.onFailure { Log.e("HXMASTER", "readWav: $it") }.getOrNull()

  fun writeWav(f: File, data: FloatArray, ch: Int, sr: Int): Boolean = runCatching {
    FileOutputStream(f).use { fos ->
      val byteCount = data.size * 4
      val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
      header.put("RIFF".toByteArray()); header.putInt(36 + byteCount); header.put("WAVE".toByteArray())
      header.put("fmt ".toByteArray()); header.putInt(16); header.putShort(3); header.putShort(ch.toShort())
      // Byte rate and block align assume 4-byte samples, e.g. stereo 48000 Hz gives 384000 and 8.
      header.putInt(sr); header.putInt(sr * ch * 4); header.putShort((ch*4).toShort()); header.putShort(32)
      header.put("data".toByteArray()); header.putInt(byteCount)
      fos.write(header.array())
      val chunk = 16384
      val bb = ByteBuffer.allocate(chunk * 4).order(ByteOrder.LITTLE_ENDIAN)
      var i = 0
      while (i < data.size) {
        (bb as Buffer).clear()
        val n = minOf(chunk, data.size - i)
        // The float view starts at position 0 on every pass, so each chunk overwrites the same
        // bytes, and only n*4 of them are written.
        bb.asFloatBuffer().put(data, i, n)
        fos.write(bb.array(), 0, n * 4)
        i += n
      }
    }
    true
  }.onFailure { Log.e("HXMASTER", "writeWav: $it") }.getOrDefault(false)

  fun applyMaster(input: File, output: File, lufs: Double): Boolean {
    val (buf, ch, sr) = readWav(input) ?: return false
    val frames = buf.size / ch
    // Input with no whole frame returns false before native code runs.
    if (frames <= 0) return false
    // A null from native processing fails the call and no output file is written.
    val out = NativeMaster.process(buf, frames, ch, sr, lufs) ?: return false
    return writeWav(output, out, ch, sr)
  }
}
