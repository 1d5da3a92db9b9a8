/*
 * Keeps the last eight log lines and shows them in the attached TextView. log is callable from any
 * thread because every buffer and view change is posted to the main looper.
 */
package com.example.transposeapp

import android.os.Handler
import android.os.Looper
import android.widget.TextView

/**
 * 分离日志控制台：在主线程把最近 8 行日志显示到绑定的 TextView。
 */
object SepUI {
    private val handler = Handler(Looper.getMainLooper())
    private val lines = ArrayDeque<String>()
    @Volatile private var view: TextView? = null

    fun attach(v: TextView) { view = v }

    fun log(s: String) {
        handler.post {
            try {
                lines.addLast(s)
                while (lines.size > 8) lines.removeFirst()
                view?.text = lines.joinToString("\n")
            } catch (_: Throwable) {}
        }
    }
}
