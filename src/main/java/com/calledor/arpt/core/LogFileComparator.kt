/*
 * Sorts log files by the number in their names, so log10.txt comes after log9.txt and names that
 * do not parse count as 0.
 */
package com.calledor.arpt.core

import java.io.File

/** 按 logNN.txt 文件名中的数字升序比较（无法解析时按 0）。 */
internal class LogFileComparator : Comparator<File> {
    override fun compare(a: File, b: File): Int {
        val na = a.name.removePrefix("log").removeSuffix(".txt").toIntOrNull() ?: 0
        val nb = b.name.removePrefix("log").removeSuffix(".txt").toIntOrNull() ?: 0
        return na.compareTo(nb)
    }
}
