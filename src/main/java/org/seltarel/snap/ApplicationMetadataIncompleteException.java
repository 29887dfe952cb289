/*
 * Checked exception whose only state is the message given to its constructor.
 */
package org.seltarel.snap;

public class ApplicationMetadataIncompleteException extends Exception {
    public ApplicationMetadataIncompleteException(String message) {
        super(message);
    }
}
