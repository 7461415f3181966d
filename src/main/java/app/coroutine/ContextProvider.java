/*
 * Anything that exposes a coroutine context through getContext.
 */
package app.coroutine;

import kotlin.coroutines.CoroutineContext;

public interface ContextProvider {

    CoroutineContext getContext();
}
