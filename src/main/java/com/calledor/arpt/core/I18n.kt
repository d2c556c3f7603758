/*
 * Translates Chinese source strings through a JSON dictionary loaded from app assets, where each
 * key is the Chinese text and each value holds one field per language code. init must run first:
 * it reads the saved choice or otherwise derives the language from the system locale, then loads
 * the dictionary. Until it runs, t finds nothing and returns its input. t tries an exact key
 * first, then falls back to placeholder templates, which are built lazily and indexed by their
 * first character. set switches the language and persists the choice.
 */
package com.calledor.arpt.core

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import kotlin.text.Charsets
import org.json.JSONObject

/**
 * 本地化引擎：以中文源文为键查 i18n/messages.json 词典。
 * 语言优先取用户选择，否则按系统语言推断（非中文系统用英文）。
 */
object I18n {
    const val PREFS_NAME = "arpt.language.v1"
    const val ZH_HANS = "zh-Hans"
    const val ZH_HANT = "zh-Hant"
    const val EN = "en"
    val LANGS = listOf(ZH_HANS, ZH_HANT, EN)

    private var messages = JSONObject()
    private var prefs: SharedPreferences? = null
    var language: String = EN
        private set
    var preference: String = ""
        private set

    fun init(context: Context) {
        // Repeat calls return here, so the preference and dictionary load only once per process.
        if (prefs != null) return
        val appContext = context.applicationContext
        prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        preference = prefs?.getString("choice", "") ?: ""
        language = if (preference.isNotEmpty()) preference else detect(appContext)
        try {
            val text = appContext.assets.open("i18n/messages.json")
                .bufferedReader(Charsets.UTF_8).use { it.readText() }
            messages = JSONObject(text)
        } catch (error: Exception) {
            Logx.w("多语言词典读取失败，界面保持原文：" + error.message)
        }
    }

    fun mapSystem(languageTag: String?, regionTag: String? = null): String {
        // Example: "zh_TW" becomes "zh-tw" and maps to ZH_HANT; "zh" with region "CN" maps to
        // ZH_HANS; "en-US" maps to EN.
        val tag = (languageTag ?: "").lowercase().replace('_', '-')
        if (!tag.startsWith("zh")) return EN
        val region = (regionTag ?: "").uppercase()
        val traditional = tag.contains("-hant") || tag.contains("-tw")
            || tag.contains("-hk") || tag.contains("-mo")
            || region == "TW" || region == "HK" || region == "MO"
        return if (traditional) ZH_HANT else ZH_HANS
    }

    @Suppress("DEPRECATION")
    private fun detect(context: Context): String {
        val config = context.resources.configuration
        val locale = if (Build.VERSION.SDK_INT >= 24) {
            if (!config.locales.isEmpty) config.locales[0] else config.locale
        } else {
            config.locale
        }
        val mapped = mapSystem(locale.language, locale.country)
        return if (mapped == ZH_HANS || mapped == ZH_HANT) mapped else EN
    }

    fun set(context: Context, value: String): String {
        // Unknown codes are ignored and the current language is returned; the context argument is
        // not used.
        if (!LANGS.contains(value)) return language
        preference = value
        language = value
        // If init was never called, prefs is null and the choice is kept only in memory.
        prefs?.edit()?.putString("choice", value)?.apply()
        return language
    }

    /**
     * 译文；查不到原样返回。先按整条源文精确命中，
     * 否则按含占位符的模板匹配；中文内嵌值再译一层（浅递归深度 1）。
     * 繁中无译文时退回英文。
     */
    fun t(source: String?): String {
        // Simplified Chinese is the source language, so text passes through as is; null becomes
        // "".
        if (source.isNullOrEmpty() || language == ZH_HANS) return source ?: ""
        val row = messages.optJSONObject(source)
        if (row != null) {
            val exact = row.optString(language, "")
            if (exact.isNotEmpty()) return exact
            if (language == ZH_HANT) {
                val english = row.optString(EN, "")
                if (english.isNotEmpty()) return english
            }
            return source
        }
        // No dictionary key matched exactly, so the placeholder templates are tried.
        return template(source, shallow = false) ?: source
    }

    private class Tpl(val re: Regex, val row: JSONObject, val literalLength: Int)

    private fun template(source: String, shallow: Boolean): String? {
        if (patterns.isEmpty()) buildPatterns()
        val candidates = ArrayList<Tpl>()
        /**
         * Candidates are templates whose key starts with the same character as the source, plus
         * templates that start with a placeholder; each list is already sorted longest literal
         * first.
         */
        patterns[source.first()]?.let { candidates.addAll(it) }
        patterns[WILDCARD]?.let { candidates.addAll(it) }
        if (candidates.isEmpty()) return null
        for (template in candidates) {
            // Example: key "共%d项" becomes ^共(.*?)项$, so "共5项" captures "5".
            val matched = template.re.matchEntire(source) ?: continue
            val values = matched.groupValues.drop(1)
            val row = template.row
            var text = row.optString(language, "")
            if (text.isEmpty()) {
                text = if (language == ZH_HANT) row.optString(EN, "") else ""
            }
            if (text.isEmpty()) continue
            val args = values.iterator()
            // Placeholders in the translation are filled in order with the captured values; any
            // extra placeholders become "".
            return PLACE.replace(text) { _ ->
                if (!args.hasNext()) return@replace ""
                var raw = args.next()
                // A captured value that contains CJK is translated too: by exact key first, then
                // by one nested template pass with shallow set, so recursion stops at depth one.
                if (CJK.containsMatchIn(raw)) {
                    val mapped = messages.optJSONObject(raw)
                    val translated = mapped?.optString(language, "") ?: ""
                    raw = when {
                        translated.isNotEmpty() -> translated
                        shallow -> raw
                        else -> template(raw, shallow = true) ?: raw
                    }
                }
                raw
            }.replace("%%", "%")
        }
        return null
    }

    private fun buildPatterns() {
        patterns.clear()
        for (source in messages.keys()) {
            // Only Chinese keys containing at least one placeholder become templates.
            if (!CJK.containsMatchIn(source)) continue
            val parts = source.split(PLACE).map { it.replace("%%", "%") }
            if (parts.size < 2) continue
            val literal = parts.joinToString("")
            // 去空白后的字面长度，用于优先匹配更具体的模板
            val length = literal.replace(Regex("\\s"), "").length
            // Keys with fewer than two non-whitespace literal characters are skipped, so a
            // near-bare placeholder cannot match almost anything.
            if (length < 2) continue
            val regex = Regex(
                "^" + parts.joinToString("(.*?)") { Regex.escape(it) } + "$")
            // Keys that begin with a placeholder are filed under WILDCARD and are tried for every
            // source.
            val head = if (parts[0].isEmpty()) WILDCARD else source[0]
            patterns.getOrPut(head) { mutableListOf() }
                .add(Tpl(regex, messages.getJSONObject(source), length))
        }
        for (entry in patterns.values) {
            if (entry.size > 1) entry.sortByDescending { it.literalLength }
        }
    }

    /**
     * Matches ${...}, $name, printf-style %d/%s/%f/%i/%@ with flags or width, and \(...)
     * interpolation.
     */
    private val PLACE = Regex("\\$\\{[^}]*\\}|\\$[A-Za-z_][A-Za-z0-9_]*|%[-0-9.]*[dsfi@]|\\\\\\([^)]*\\\\\\)")
    /**
     * Covers CJK Extension A and the Unified Ideographs block.
     */
    private val CJK = Regex("[\\u3400-\\u9fff]")
    private val patterns = HashMap<Char, MutableList<Tpl>>()
    private const val WILDCARD = '\u0000'
}
