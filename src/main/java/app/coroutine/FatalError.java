/*
 * Unchecked Error that carries a message and an underlying cause.
 */
package app.coroutine;

public final class FatalError extends Error {
    public FatalError(String message, Throwable cause) {
        super(message, cause);
    }
}
