/*
 * Value made of a generation number, a startRuntime flag and a TunServicePhase; two instances are
 * equal only when all three fields match.
 */
package com.eldelio.client

class StartTransition(
    val generation: Long,
    val startRuntime: Boolean,
    val phase: TunServicePhase,
) {
    override fun toString(): String {
        return "StartTransition(generation=" + generation + ", startRuntime=" + startRuntime + ", phase=" + phase + ")"
    }

    override fun hashCode(): Int {
        // Long.hashCode XORs the high and low 32 bits, so 0 and 0x100000001 give the same
        // generation hash.
        return (((generation.hashCode() * 31) + startRuntime.hashCode()) * 31) + phase.hashCode()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other is StartTransition) {
            if (generation != other.generation) return false
            if (startRuntime != other.startRuntime) return false
            if (phase != other.phase) return false
            return true
        }
        return false
    }
}
