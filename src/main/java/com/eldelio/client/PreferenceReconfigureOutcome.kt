/*
 * Value result with an optional failure and a restored flag; with the defaults it means no failure
 * and restored true, and equality compares both fields.
 */
package com.eldelio.client

class PreferenceReconfigureOutcome(
    val failure: Throwable? = null,
    val restored: Boolean = true,
) {
    override fun toString(): String {
        return "PreferenceReconfigureOutcome(failure=" + failure + ", restored=" + restored + ")"
    }

    override fun hashCode(): Int {
        // A null failure adds 0 to the hash, so an outcome with no failure and restored true
        // hashes to true.hashCode().
        val result: Int = if (failure != null) {
            failure.hashCode()
        } else {
            0
        }
        return ((result * 31) + restored.hashCode())
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PreferenceReconfigureOutcome) return false
        if (failure != other.failure) return false
        if (restored != other.restored) return false
        return true
    }
}
