/*
 * Synchronized state machine for the VPN service: requestStart moves STOPPED to STARTING,
 * beginStop moves STARTING or RUNNING to STOPPING, and markFailed returns a current STARTING
 * lifecycle to STOPPED with an error. Every method is synchronized on the instance. Callers keep
 * the generation a transition returns and pass it to the is-checks or markFailed, which reject any
 * stale generation.
 */
package com.eldelio.client;

/**
 * 服务级 VPN 生命周期状态机。
 *
 * 代数在每次 [requestStart] 开启新的生命周期或 [beginStop] 开始停止时递增；
 * 回调针对自己的代数断言，使得较早生命周期的结果无法写入后继状态。
 */
public final class TunServiceLifecycle {
    public TunServicePhase state = TunServicePhase.STOPPED;
    public long generation;
    public String error;
    /**
     * Holds the last startId passed to claimStartId; it is overwritten on each call, including
     * refused start requests.
     */
    public int ownerStartId;

    public final synchronized TunServicePhase state() {
        return state;
    }

    /** 记录 Android 交给本服务的 startId；负数会被拒绝。 */
    public final synchronized void claimStartId(int startId) {
        if (startId < 0) {
            throw new IllegalArgumentException("Android startId must not be negative");
        }
        ownerStartId = startId;
    }

    /** 代数仍为 {@code expectedGeneration} 且处于 STARTING 时为 true。 */
    public final synchronized boolean isStarting(long expectedGeneration) {
        return expectedGeneration == generation && state == TunServicePhase.STARTING;
    }

    /** 代数仍为 {@code expectedGeneration} 且处于 RUNNING 时为 true。 */
    public final synchronized boolean isRunning(long expectedGeneration) {
        return expectedGeneration == generation && state == TunServicePhase.RUNNING;
    }

    /** 代数仍为 {@code expectedGeneration} 且处于 STOPPED 时为 true。 */
    public final synchronized boolean isStopped(long expectedGeneration) {
        return expectedGeneration == generation && state == TunServicePhase.STOPPED;
    }

    /**
     * 在启动不能推进时为当前代数标记故障。
     * 如果这一代数已不再是当前的 STARTING 生命周期，则不做任何修改并返回 false。
     */
    public final synchronized boolean markFailed(long expectedGeneration, String _error) {
        // Example: a stop bumped generation 5 to 6, so markFailed(5) returns false and leaves
        // STOPPING untouched.
        if (expectedGeneration != generation || state != TunServicePhase.STARTING) {
            return false;
        }
        state = TunServicePhase.STOPPED;
        error = _error;
        return true;
    }

    /**
     * 仅在 [STOPPED] 状态下开启新的 [STARTING] 生命周期并递增代数；
     * 否则返回当前代数与当前状态，不做修改。
     */
    public final synchronized StartTransition requestStart(int startId) {
        // The startId is claimed before the phase check, so even a refused request records it.
        claimStartId(startId);
        TunServicePhase current = state;
        if (current != TunServicePhase.STOPPED) {
            // Already busy: RUNNING at generation 5 yields generation 5, not started, phase
            // RUNNING.
            return new StartTransition(generation, false, current);
        }
        generation += 1L;
        state = TunServicePhase.STARTING;
        error = "";
        return new StartTransition(generation, true, TunServicePhase.STARTING);
    }

    /**
     * 幂等地开始停止。已停止或正在停止时不递增代数；
     * 否则递增代数并转入 [STOPPING]，此时 startCleanup 为 true。
     */
    public final synchronized StopTransition beginStop(boolean clearError) {
        if (state == TunServicePhase.STOPPED) {
            if (clearError) {
                error = "";
            }
            // The generation is kept; only this branch sets the already-stopped flag to true.
            return new StopTransition(generation, false, true);
        } else if (state == TunServicePhase.STOPPING) {
            return new StopTransition(generation, false, false);
        } else {
            // Example: RUNNING at generation 5 becomes STOPPING at 6, so isRunning(5) now returns
            // false.
            generation += 1L;
            state = TunServicePhase.STOPPING;
            if (clearError) {
                error = "";
            }
            return new StopTransition(generation, true, false);
        }
    }
}
