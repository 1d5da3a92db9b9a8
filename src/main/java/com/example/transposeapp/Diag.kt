/*
 * Keeps the latest 300 log lines in a synchronized queue, dropping the oldest first; last gives an
 * empty string when none exist.
 */
package com.example.transposeapp

import java.util.ArrayDeque

object Diag {
  private val lines = ArrayDeque<String>()
  @Synchronized fun add(s: String) { lines.addLast(s); while (lines.size > 300) lines.removeFirst() }
  @Synchronized fun dump(): String = lines.joinToString("\n")
  @Synchronized fun last(): String = lines.peekLast() ?: ""
}
