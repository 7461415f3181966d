/*
 * Shared references to the default and IO scheduler singletons, assigned once when the class
 * loads.
 */
package app.coroutine;

import scheduling.DefaultScheduler;
import scheduling.IoScheduler;

public abstract class DispatcherDefaults {

    public static final DefaultScheduler DEFAULT = DefaultScheduler.INSTANCE;

    public static final IoScheduler IO;

    static {
        int unconfinedFlag = UnconfinedDispatcher.FLAG;
        IO = IoScheduler.INSTANCE;
    }
}
