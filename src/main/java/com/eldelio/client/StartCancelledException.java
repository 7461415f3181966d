/*
 * Unchecked start-cancellation exception carrying a fixed default message or one supplied by the
 * caller.
 */
package com.eldelio.client;

public final class StartCancelledException extends IllegalStateException {
    public StartCancelledException() {
        super("VPN 连接已取消");
    }

    public StartCancelledException(String message) {
        super(message);
    }
}
