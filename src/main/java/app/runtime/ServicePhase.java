/*
 * Service lifecycle phases: STOPPED, STARTING, RUNNING and STOPPING.
 */
package app.runtime;

public enum ServicePhase {
    STOPPED,
    STARTING,
    RUNNING,
    STOPPING
}
