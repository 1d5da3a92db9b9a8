/*
 * Runs an audio separation job in a foreground service and records its progress in a
 * pipe-delimited state file, which readState exposes. startRun and cancel send intents to the
 * service. onStartCommand loads the native engine on a worker thread, starts a daemon monitor
 * thread that polls SepNative for progress and stage, and then blocks in run2. The worker and the
 * monitor share the volatile monitorOn flag and the state file, and the worker always writes the
 * final done_ok or done_fail line. Each writeState also appends a timestamped line to sep_log.txt
 * and Diag.
 */
package com.example.transposeapp

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import java.io.File
import kotlin.concurrent.thread

/**
 * 伴奏分离前台服务。
 * 分离在工作线程跑 SepNative.run2()，监控线程轮询 SepNative.progress()/stage 并更新通知和状态文件；
 *   任务结束（成功/失败）写回状态文件并停服务。
 * 状态落 filesDir/sep_state.txt："state|done|total|stage|extra"。
 */
class SepService : Service() {
    companion object {
        const val ACTION_START = "com.example.sep.SEP_START"
        const val ACTION_CANCEL = "com.example.sep.SEP_CANCEL"
        const val CHANNEL = "sep_work"
        const val NOTI_ID = 1001

        /**
         * Returns the raw "state|done|total|stage|extra" text, or an empty string when the file is
         * missing or cannot be read.
         */
        fun readState(ctx: Context): String = try {
            File(ctx.filesDir, "sep_state.txt").takeIf { it.exists() }?.readText() ?: ""
        } catch (_: Throwable) { "" }

        /** 启动分离。xnn=使用XNNPACK加速（默认关）。 */
        fun startRun(ctx: Context, inWav: String, outWav: String,
                     m1: String, k1: Int, m2: String, k2: Int,
                     weight: Float, comp: Float, xnn: Boolean = false) {
            try {
                val i = Intent(ctx, SepService::class.java).apply {
                    action = ACTION_START
                    putExtra("inWav", inWav); putExtra("outWav", outWav)
                    putExtra("m1", m1); putExtra("k1", k1)
                    putExtra("m2", m2); putExtra("k2", k2)
                    putExtra("w", weight); putExtra("comp", comp)
                    putExtra("xnn", xnn)
                }
                // On API 26+ the service must call startForeground shortly after this call, which
                // onCreate does. Any exception here is swallowed, so the caller is not told about
                // a failed start.
                if (Build.VERSION.SDK_INT >= 26) ctx.startForegroundService(i) else ctx.startService(i)
            } catch (_: Throwable) {}
        }

        /** 请求取消：服务收到后写 cancelled 状态并结束进程。 */
        fun cancel(ctx: Context) {
            try {
                val i = Intent(ctx, SepService::class.java).apply { action = ACTION_CANCEL }
                // Cancelling also goes through startForegroundService, which is why onCreate posts
                // a foreground notification even when no job is running.
                if (Build.VERSION.SDK_INT >= 26) ctx.startForegroundService(i) else ctx.startService(i)
            } catch (_: Throwable) {}
        }
    }

    /**
     * Volatile so the monitor thread sees the worker's write that ends its loop.
     */
    @Volatile private var monitorOn = true

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        createChannel()
        // The progress bar stays indeterminate until the monitor sees a nonzero done count.
        startForeground(NOTI_ID, build("正在分离伴奏…", "准备中…", 0, true))
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // START_NOT_STICKY means the system will not restart the service with a null intent after
        // the process is killed.
        if (intent == null) return START_NOT_STICKY
        when (intent.action) {
            ACTION_CANCEL -> {
                // 取消即时终止：
                // 1) 写 cancelled 状态
                // 2) 杀进程——终止在途的 run2
                writeState("cancelled", 0, 0, "已取消", "")
                stopSelf()
                // Killing the process is the only way to stop a run2 call that is already running.
                // The state is written first so readers see "cancelled" after the process is gone.
                android.os.Process.killProcess(android.os.Process.myPid())
            }
            ACTION_START -> {
                val inWav = intent.getStringExtra("inWav") ?: return START_NOT_STICKY
                val outWav = intent.getStringExtra("outWav") ?: return START_NOT_STICKY
                val m1 = intent.getStringExtra("m1") ?: return START_NOT_STICKY
                val k1 = intent.getIntExtra("k1", 1)
                // The second model is optional and defaults to an empty name with k2 = 0.
                val m2 = intent.getStringExtra("m2") ?: ""
                val k2 = intent.getIntExtra("k2", 0)
                val w = intent.getFloatExtra("w", 0.5f)
                val comp = intent.getFloatExtra("comp", 1.01f)
                val xnn = intent.getBooleanExtra("xnn", false)

                // Deleting the log makes each run start with a fresh sep_log.txt.
                try { File(filesDir, "sep_log.txt").delete() } catch (_: Throwable) {}
                writeState("running", 0, 0, "加载引擎…", "")
                thread {
                    // XNNPACK 加速：在加载引擎之前设置
                    try { SepNative.setXnnpack(xnn) } catch (_: Throwable) {}
                    // 加载引擎，失败则结束
                    if (!SepNative.ensureLoaded()) {
                        writeState("done_fail", 0, 0, "引擎加载失败", ""); notifyStop(); stopSelf(); return@thread
                    }
                    // 监控线程：轮询原生进度/阶段 → 写状态 + 通知；分离(run2)跑完后 monitorOn 置 false 自停。
                    thread(start = true, isDaemon = true) {
                        while (monitorOn) {
                            // progress() may return null, in which case [0, 0] is used. p[0] is
                            // the done count and p[1] is the total.
                            val p = try { SepNative.progress() ?: intArrayOf(0, 0) } catch (_: Throwable) { intArrayOf(0, 0) }
                            val st = try { SepNative.getStage() } catch (_: Throwable) { "" }
                            // 只在仍 running 时写状态（落定后由主流程写 done，不被监控盖掉）
                            if (monitorOn) {
                                val cur = try { File(filesDir, "sep_state.txt").readText() } catch (_: Throwable) { "" }
                                // The monitor only overwrites a running or empty state, so a final
                                // done_* line is never replaced by a stale progress line.
                                if (cur.startsWith("running") || cur.isEmpty())
                                    writeState("running", p[0], p[1], st, "")
                            }
                            // While done is 0 the notification is left alone and stays
                            // indeterminate.
                            if (p[0] != 0) updateNoti(p[0], p[1])
                            Thread.sleep(1500)
                        }
                    }
                    val ok = try {
                        SepNative.run2(inWav, outWav, m1, k1, m2, k2, w, comp)
                    } catch (e: Throwable) {
                        // The monitor is stopped before the failure is written so it cannot
                        // overwrite the failure state.
                        monitorOn = false
                        writeState("done_fail", 0, 0, "失败：${e.message ?: "unknown"}", ""); notifyStop(); stopSelf(); return@thread
                    }
                    monitorOn = false
                    // Waiting 1600 ms is longer than the monitor's 1500 ms sleep, so any monitor
                    // iteration already in flight finishes before the final state is written.
                    Thread.sleep(1600)
                    if (ok) writeState("done_ok", 0, 0, "分离完成", "") else
                        writeState("done_fail", 0, 0, "失败：${runCatching { SepNative.getLastError() }.getOrDefault("")}", "")
                    notifyStop(); stopSelf()
                }
            }
        }
        return START_NOT_STICKY
    }

    private fun notifyStop() { try { @Suppress("DEPRECATION") stopForeground(true) } catch (_: Throwable) {} }

    private fun writeState(state: String, done: Int, total: Int, msg: String, extra: String) {
        try { File(filesDir, "sep_state.txt").writeText("$state|$done|$total|$msg|$extra") } catch (_: Throwable) {}
        try {
            // The prefix is the last six digits of the epoch millis. For example, a time ending in
            // …654321 gives "654321 running 3/8 stage".
            val line = "${System.currentTimeMillis().toString().takeLast(6)} $state $done/$total $msg"
            // A line is skipped only when it exactly matches Diag.last(), timestamp included.
            if (line != Diag.last()) {
                Diag.add(line)
                // Once the log passes 200000 bytes it is emptied before the append, which caps its
                // size.
                val f = File(filesDir, "sep_log.txt"); if (f.length() > 200000) f.writeText("")
                f.appendText(line + "\n")
            }
        } catch (_: Throwable) {}
    }

    private fun updateNoti(done: Int, total: Int) {
        try {
            // Integer percentage: done 3 of total 8 gives 300/8 = 37. A total of 0 gives 0 and an
            // indeterminate bar.
            val pct = if (total > 0) done * 100 / total else 0
            val nm = getSystemService(NotificationManager::class.java) ?: return
            nm.notify(NOTI_ID, build("正在分离伴奏…", "进度 $done/$total", pct, total <= 0))
        } catch (_: Throwable) {}
    }

    private fun createChannel() {
        if (Build.VERSION.SDK_INT >= 26) {
            // Low importance means updates arrive without sound.
            val ch = NotificationChannel(CHANNEL, "伴奏分离", NotificationManager.IMPORTANCE_LOW).apply { setShowBadge(false) }
            val nm = getSystemService(NotificationManager::class.java)
            nm?.createNotificationChannel(ch)
        }
    }

    private fun build(title: String, text: String, pct: Int, indeterminate: Boolean): Notification {
        // Before API 26 notifications have no channels, so the channel-less builder is used.
        val b = if (Build.VERSION.SDK_INT >= 26) Notification.Builder(this, CHANNEL) else Notification.Builder(this)
        b.setContentTitle(title).setContentText(text)
            .setSmallIcon(android.R.drawable.stat_sys_download).setOngoing(true)
            .setOnlyAlertOnce(true).setProgress(100, pct.coerceIn(0, 100), indeterminate)
        return b.build()
    }
}
