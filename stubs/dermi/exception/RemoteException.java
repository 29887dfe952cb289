/* Stand-in for DERMI's RemoteException: the failure of a call through the overlay or the registry. */
package dermi.exception;

public class RemoteException extends Exception {
    public RemoteException(String message) {
        super(message);
    }

    public RemoteException(Throwable cause) {
        super(cause);
    }
}
