/*
 * Checked exception holding just the message passed in; callers must catch or declare it.
 */
package org.seltarel.snap;

public class VerificationException extends Exception {
    public VerificationException(String message) {
        super(message);
    }
}
