/*
 * Class-load step that reads the kotlinx.coroutines.main.delay system property and touches
 * scheduler and executor singletons depending on it; DELAY_FLAG is 0 afterwards either way.
 */
package app.coroutine;

import dispatch.MainDispatcher;

import internal.MainDispatcherHolder;
import internal.SystemProps;

import scheduling.DefaultScheduler;

public abstract class MainDispatcherLoader {

    public static final int DELAY_FLAG;

    // The reads below only force the referenced classes to initialize.
    static {
        String property;
        int systemFlag = SystemProps.FLAG;
        try {
            property = System.getProperty("kotlinx.coroutines.main.delay");
        } catch (SecurityException unused) {
            property = null;
        }
        // Only a value that Boolean.parseBoolean reads as true, ignoring case, takes this branch;
        // TRUE does, yes does not.
        if (property != null ? Boolean.parseBoolean(property) : false) {
            DefaultScheduler defaultDispatcher = DispatcherDefaults.DEFAULT;
            MainDispatcher mainDispatcher = MainDispatcherHolder.dispatcher;
            MainDispatcher immediateDispatcher = mainDispatcher != null ? mainDispatcher.immediate : null;
            if (mainDispatcher == null) {
                DefaultExecutor fallbackExecutor = DefaultExecutor.INSTANCE;
            }
        } else {
            DefaultExecutor defaultExecutor = DefaultExecutor.INSTANCE;
        }
        DELAY_FLAG = 0;
    }
}
