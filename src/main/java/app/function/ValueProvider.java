package app.function;

/**
 * Supplies one value; any failure is thrown to the caller.
 */
public interface ValueProvider {
    Object get() throws Exception;
}
