/*
 * Keeps a rolling in-memory log of recent lines, mirrors each line to logcat under tag ARPT, and
 * appends it to a file once enableFileSink has chosen one. Each log call stamps the time, appends
 * to the bounded buffer under its lock, then does logcat, file and listener output outside that
 * lock. snapshot, dump and clear work on the same buffer under the same lock. If one file write
 * fails, file output stays off until enableFileSink runs again.
 */
package com.calledor.arpt.core

import android.content.Context
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.ArrayDeque
import java.util.Date
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList

/**
 * 内存日志：线程安全环形缓冲（最多 500 条），并同步镜像到 Android logcat(tag ARPT)，
 * 设置了文件输出时同时追加写入文件。
 */
object Logx {

    private const val MAX_LINES = 500
    /**
     * This limit includes the file about to be created, so at most 29 older files are kept.
     */
    private const val MAX_SINK_FILES = 30

    /** 日志等级。[label] 为对用户的中文标签。 */
    enum class Level(val label: String) { DEBUG("调试"), INFO("信息"), WARN("警告"), ERROR("错误") }

    /**
     * Indexed by Level.ordinal, so this order must match the order of the enum constants.
     */
    private val LOGCAT_LEVEL = intArrayOf(
        Log.DEBUG, Log.INFO, Log.WARN, Log.ERROR
    )

    /** 一条日志：时间戳 + 等级 + 文本，仅含人类可读字符串。 */
    data class Line(val at: String, val level: Level, val text: String)

    private val buffer = ArrayDeque<Line>(MAX_LINES)
    /**
     * Copy-on-write lets log iterate while other threads add or remove listeners.
     */
    private val listeners = CopyOnWriteArrayList<(Line) -> Unit>()
    private val stamp = SimpleDateFormat("HH:mm:ss", Locale.CHINA)

    /** 注册新日志监听器；监听器抛出的异常会被忽略。 */
    fun addListener(l: (Line) -> Unit) { listeners.add(l) }
    fun removeListener(l: (Line) -> Unit) { listeners.remove(l) }

    /** 调试：数据收发/解析细节。 */
    fun d(text: String) = log(Level.DEBUG, text)
    /** 信息：连接成功、启动完成等正常流程提示。 */
    fun i(text: String) = log(Level.INFO, text)
    /** 警告：重连、丢弃、超时重试等需注意的事件。 */
    fun w(text: String) = log(Level.WARN, text)
    /** 错误：连接失败、解析异常等阻断性问题。 */
    fun e(text: String) = log(Level.ERROR, text)

    /** 写入一条给定等级的日志，并保留最近 [MAX_LINES] 条、镜像到 logcat 与文件。 */
    fun log(level: Level, text: String) {
        // SimpleDateFormat is not thread-safe, so threads take turns with the shared formatter.
        val line = Line(at = synchronized(stamp) { stamp.format(Date()) }, level = level, text = text)
        synchronized(buffer) {
            buffer.addLast(line)
            // Drops the oldest lines; adding a 501st line removes the first.
            while (buffer.size > MAX_LINES) buffer.removeFirst()
        }
        // A logcat failure is swallowed so the file and listener steps still run.
        runCatching { Log.println(LOGCAT_LEVEL[level.ordinal], "ARPT", text) }
        writeToFile(line)
        // Listeners run on the calling thread, after the buffer lock is released.
        for (l in listeners) runCatching { l(line) }
    }

    private fun writeToFile(line: Line) {
        // Reads the volatile field once, so a concurrent disable cannot null it mid-write.
        val sink = fileSink ?: return
        runCatching {
            sink.appendText("${line.at} [${line.level.label}] ${line.text}\n")
        }.onFailure { fileSink = null }  // 写失败即停用文件输出，避免反复抛错
    }

    /** 返回当前日志快照（受同步块保护，线程安全）。 */
    fun snapshot(): List<Line> = synchronized(buffer) { buffer.toList() }

    /**
     * Uses the same "time [label] text" format as the file lines.
     */
    fun dump(): String = synchronized(buffer)
        { buffer.joinToString("\n") { "${it.at} [${it.level.label}] ${it.text}" } }

    /**
     * Empties only the in-memory buffer; the log file is left as it is.
     */
    fun clear() = synchronized(buffer) { buffer.clear() }

    @Volatile private var fileSink: File? = null

    /**
     * 每次启动在 filesDir/logs 下新建 logN.txt（N 为现有最大编号加一），
     * 连同新文件最多保留 [MAX_SINK_FILES] 个，先删编号最小（最旧）的。
     */
    fun enableFileSink(context: Context) {
        val dir = File(context.filesDir, "logs").apply { mkdirs() }
        val old = dir.listFiles().orEmpty().sortedWith(LogFileComparator())
        // With 35 files, dropLast(29) deletes the 6 lowest-numbered ones; any non-log file counts
        // as 0 and is among the first deleted.
        old.dropLast(MAX_SINK_FILES - 1).forEach { it.delete() }
        // The highest number comes from the list taken before deletion, e.g. log12.txt gives
        // log13.txt, and an empty folder gives log1.txt.
        val n = old.lastOrNull()?.name?.removePrefix("log")?.removeSuffix(".txt")?.toIntOrNull() ?: 0
        // The file is not created here; the first append creates it.
        fileSink = File(dir, "log${n + 1}.txt")
    }
}
