package com.example.transposeapp

import android.content.Context
import java.io.File

object History {
  data class Item(val ts: Long, val pitch: Float, val ms: Int, val size: Long, val name: String, val path: String = "")

  private fun historyFile(ctx: Context): File {
    return File(ctx.filesDir, "history.txt")
  }

  fun list(ctx: Context): List<Item> {
    val f = historyFile(ctx)
    if (!f.exists()) return emptyList()
    // Lines with fewer than six '|' fields are skipped; unparsable numbers become 0, 0f or -1.
    // The path is the rest of the line, so a '|' in it stays (save keeps '|' out of the name).
    return f.readLines().mapNotNull { ln ->
      val p = ln.split('|', limit = 6); if (p.size < 6) null else Item(p[0].toLongOrNull() ?: 0, p[1].toFloatOrNull() ?: 0f, p[2].toIntOrNull() ?: -1, p[3].toLongOrNull() ?: 0, p[4], p[5])
    }
  }

  private fun save(ctx: Context, items: List<Item>) {
    val f = historyFile(ctx)
    f.writeText(items.joinToString("\n") { "${it.ts}|${it.pitch}|${it.ms}|${it.size}|${it.name.replace('|', ' ').replace('\n', ' ')}|${it.path}" })
  }

  fun add(ctx: Context, name: String, pitch: Float, ms: Int, size: Long, path: String) {
    val list = list(ctx)
    // Drops an older entry with the same non-empty path, then keeps 59 so the list stays at most
    // 60.
    val cleaned = list.filterNot { it.path == path && path.isNotEmpty() }.take(59)
    // Timestamp is in seconds; the newest entry goes first.
    val newList = listOf(Item(System.currentTimeMillis()/1000, pitch, ms, size, name, path)) + cleaned
    save(ctx, newList)
  }

  fun remove(ctx: Context, index: Int) {
    val list = list(ctx).toMutableList()
    if (index in list.indices) { list.removeAt(index); save(ctx, list) }
  }
}
