/* Stand-in for DERMI's TimeoutException: a remote call that got no answer in time. */
package dermi.exception;

public class TimeoutException extends RemoteException {
    public TimeoutException(String message) {
        super(message);
    }
}
