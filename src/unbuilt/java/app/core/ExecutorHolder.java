/*
 * Holder with a volatile static instance slot and a lock object. Mode 1 creates a plain lock and a
 * four-thread pool using PoolThreadFactory. Any other mode uses a new mode-1 holder as its lock,
 * so it also starts a pool through that inner holder.
 */
package app.core;

import app.common.ExceptionLogger;

import java.util.concurrent.Executors;

public final class ExecutorHolder extends ExceptionLogger {
    public static volatile ExecutorHolder instance;

    public final Object lock;

    public ExecutorHolder(int mode) {
        super();

        switch (mode) {
            case 1:
                this.lock = new Object();
                Executors.newFixedThreadPool(4, new PoolThreadFactory());
                break;
            default:
                this.lock = new ExecutorHolder(1);
                break;
        }
    }
}
