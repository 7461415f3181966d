/*
 * Four ways a coroutine can be started, in declaration order.
 */
package app.coroutine;

public enum StartMode {
    DEFAULT,
    LAZY,
    ATOMIC,
    UNDISPATCHED;
}
