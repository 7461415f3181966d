/*
 * Keeps runtime recovery state in an app-private SharedPreferences file as bootstrap and
 * preferences strings plus a desired-connected flag. Every write goes through commit, which is
 * synchronous and turns a failed write into IllegalStateException. markConnectionDesired only
 * succeeds once both strings are stored, and loadDesiredConnection reads them back only while the
 * flag is set.
 */
package com.eldelio.client

import android.content.Context
import android.content.SharedPreferences

class RuntimeRecoveryStore(context: Context) {
    private fun commit(editor: SharedPreferences.Editor) {
        check(editor.commit()) { "\u65e0\u6cd5\u6301\u4e45\u5316 VPN \u6062\u590d\u72b6\u6001" }
    }

    val values: SharedPreferences = context.applicationContext.getSharedPreferences("eldelio-runtime-recovery-v1", Context.MODE_PRIVATE)

    fun loadDesiredConnection(): RuntimeRecoverySnapshot? {
        // A missing or false flag returns null, but once the flag is set, a missing or invalid
        // string throws instead of returning null.
        if (!values.getBoolean("desired-connected", false)) return null
        val bootstrap = values.getString("bootstrap", null)
            ?: error("VPN \u6062\u590d\u914d\u7f6e\u7f3a\u5c11\u521d\u59cb\u5316\u53c2\u6570")
        val preferences = values.getString("preferences", null)
            ?: error("VPN \u6062\u590d\u914d\u7f6e\u7f3a\u5c11\u504f\u597d\u8bbe\u7f6e")
        bootstrap.requireRecoveryJSON("\u521d\u59cb\u5316\u914d\u7f6e")
        preferences.requireRecoveryJSON("\u504f\u597d\u8bbe\u7f6e")
        return RuntimeRecoverySnapshot(bootstrap, preferences)
    }

    fun markConnectionDesired() {
        check(values.contains("bootstrap") && values.contains("preferences")) {
            "VPN \u6062\u590d\u914d\u7f6e\u5c1a\u672a\u521d\u59cb\u5316"
        }
        commit(values.edit().putBoolean("desired-connected", true))
    }

    fun refreshBootstrap(snapshotJSON: String?) {
        // With no stored bootstrap there is nothing to update, and an unchanged replacement skips
        // the write.
        val current = values.getString("bootstrap", null) ?: return
        val replacement = current.bootstrapWithPersistentState(snapshotJSON)
        replacement.requireRecoveryJSON("\u521d\u59cb\u5316\u914d\u7f6e")
        if (replacement != current) {
            commit(values.edit().putString("bootstrap", replacement))
        }
    }

}
