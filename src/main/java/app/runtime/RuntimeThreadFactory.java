package app.runtime;

import tasks.NamedThreadFactory;

/**
 * Names the one thread of TunService.executor.
 */
public final class RuntimeThreadFactory extends NamedThreadFactory {
    public RuntimeThreadFactory() {
        super("eldelio-tun-runtime", 1);
    }
}
