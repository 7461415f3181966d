/*
 * Unchecked exception with no message, told apart only by its type.
 */
package com.eldelio.client;

public final class RecoveryNotRequestedException extends IllegalStateException {
}
