/* Stand-in for DERMI's NotBoundException: the registry holds no binding under a name. */
package dermi.exception;

public class NotBoundException extends RemoteException {
    public NotBoundException(String message) {
        super(message);
    }
}
