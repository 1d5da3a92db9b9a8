/*
 * Converts a WAV file to mp3, m4a or flac with in-process FFmpeg; success means exit code 0 plus
 * an output file over 1024 bytes.
 */
package com.example.transposeapp

import com.arthenica.mobileffmpeg.FFmpeg
import java.io.File

object AudioEncoder {
  fun encodeWav(wav: File, out: File, fmt: String): Boolean {
    // Format matching ignores case; any other name returns false without running FFmpeg.
    val args = when (fmt.lowercase()) {
      "mp3"  -> arrayOf("-c:a", "libmp3lame", "-b:a", "320k")
      "m4a"  -> arrayOf("-c:a", "aac", "-b:a", "256k")
      "flac" -> arrayOf("-c:a", "flac")
      else   -> return false
    }
    val cmd = mutableListOf("-hide_banner", "-y", "-i", wav.absolutePath).apply {
      addAll(args); add(out.absolutePath)
    }
    return runCatching { FFmpeg.execute(cmd.toTypedArray()) == 0 && out.exists() && out.length() > 1024 }.getOrDefault(false)
  }
}
