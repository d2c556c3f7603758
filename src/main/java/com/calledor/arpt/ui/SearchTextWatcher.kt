/*
 * Forwards every edit of the search field to openSearchOnKeywordChanged with the trimmed keyword.
 * The shared counter, result lists, pending runnable, handler, adapter and list view go along with
 * it. The watcher holds no logic of its own. The Ref holders carry the counter and queued runnable
 * from one keystroke to the next.
 */
package com.calledor.arpt.ui

import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.widget.ListView
import android.widget.TextView
import kotlin.jvm.internal.Ref

internal class SearchTextWatcher(
        private val seq: Ref.IntRef,
        private val results: ArrayList<SearchHit>,
        private val status: TextView,
        private val pending: Ref.ObjectRef<Runnable?>,
        private val main: Handler,
        private val adapter: SearchAdapter,
        private val listView: ListView,
        private val activity: MainActivity,
        private val localHits: ArrayList<SearchHit>,
        private val remoteHits: ArrayList<SearchHit>,
        private val placeHits: ArrayList<SearchHit>
    ) : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(s: Editable?) {
            // Null text becomes an empty keyword, so clearing the field still reaches the handler.
            openSearchOnKeywordChanged(seq, results, status, pending, main, adapter, listView,
                activity, localHits, remoteHits, placeHits, s?.toString()?.trim() ?: "")
        }
    }
