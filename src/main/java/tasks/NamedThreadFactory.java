/*
 * Creates daemon threads named from a fixed prefix and a counter: prefix work with firstIndex 1
 * gives work-1, then work-2. The atomic counter keeps names distinct across concurrent calls.
 */
package tasks;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Daemon threads named for their work, numbered from firstIndex.
 */
public class NamedThreadFactory implements ThreadFactory {
    public final String name;
    public final AtomicInteger nextIndex;

    public NamedThreadFactory(String name, int firstIndex) {
        this.name = name;
        this.nextIndex = new AtomicInteger(firstIndex);
    }

    @Override
    public final Thread newThread(Runnable runnable) {
        Thread thread = new Thread(runnable, name + "-" + nextIndex.getAndIncrement());
        thread.setDaemon(true);
        return thread;
    }
}
