/*
 * Checked exception, message only, raised when an application replica cannot be deployed.
 */
package org.seltarel.snap;

public class ApplicationDeploymentException extends Exception {
    public ApplicationDeploymentException(String message) {
        super(message);
    }
}
