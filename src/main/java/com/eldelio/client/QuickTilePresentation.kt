/*
 * Immutable pairing of a QuickTilePhase with a description string; two instances are equal when
 * both fields are equal, and the hash combines both fields with multiplier 31.
 */
package com.eldelio.client

class QuickTilePresentation(
    val phase: QuickTilePhase,
    val description: String,
) {
    override fun toString(): String {
        return "QuickTilePresentation(phase=" + phase + ", description=" + description + ")"
    }

    override fun hashCode(): Int {
        return ((phase.hashCode() * 31) + description.hashCode())
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is QuickTilePresentation) return false
        if (phase != other.phase) return false
        if (description != other.description) return false
        return true
    }
}
