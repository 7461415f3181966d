/*
 * Holds the bootstrap and preferences strings that RuntimeRecoveryStore.loadDesiredConnection
 * returns after both pass requireRecoveryJSON; equality and hash compare both strings by content.
 */
package com.eldelio.client

class RuntimeRecoverySnapshot(
    val bootstrap: String,
    val preferences: String,
) {
    override fun toString(): String {
        return "RuntimeRecoverySnapshot(bootstrap=" + bootstrap + ", preferences=" + preferences + ")"
    }

    override fun hashCode(): Int {
        return ((bootstrap.hashCode() * 31) + preferences.hashCode())
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is RuntimeRecoverySnapshot) return false
        if (bootstrap != other.bootstrap) return false
        if (preferences != other.preferences) return false
        return true
    }
}
