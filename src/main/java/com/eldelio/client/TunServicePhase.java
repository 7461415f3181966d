package com.eldelio.client;

/** 服务级的 VPN 生命周期状态。 */
public enum TunServicePhase {
    /**
     * This is the only state from which requestStart opens a new lifecycle.
     */
    STOPPED,
    STARTING,
    RUNNING,
    STOPPING
}
