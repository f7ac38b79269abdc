/*
 * Checked exception whose only state is the message passed to its superclass.
 */
package com.pelnenix.bearing.client.util.exception;

public class SuspiciousPackageException extends Exception {
    public SuspiciousPackageException(String msg) {
        super(msg);
    }
}
