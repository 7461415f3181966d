/*
 * Pairs a TunServicePhase with an error string; the error is a non-null String, and equality and
 * hashing cover both fields.
 */
package com.eldelio.client

class TunServiceStatus(
    val phase: TunServicePhase,
    val error: String,
) {
    override fun toString(): String {
        return "TunServiceStatus(phase=" + phase + ", error=" + error + ")"
    }

    override fun hashCode(): Int {
        return ((phase.hashCode() * 31) + error.hashCode())
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is TunServiceStatus) return false
        if (phase != other.phase) return false
        if (error != other.error) return false
        return true
    }
}
