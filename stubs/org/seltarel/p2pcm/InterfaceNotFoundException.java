/* Stand-in for p2pcm's InterfaceNotFoundException: a factory was asked for an interface it does not serve. */
package org.seltarel.p2pcm;

public class InterfaceNotFoundException extends Exception {
    public InterfaceNotFoundException(String message) {
        super(message);
    }
}
