/* Stand-in for DERMI's ComponentMetadataIncompleteException: a component's description lacks a part. */
package dermi.exception;

public class ComponentMetadataIncompleteException extends Exception {
    public ComponentMetadataIncompleteException(String message) {
        super(message);
    }
}
