/*
 * Checked exception that carries only a message, with no cause.
 */
package Communication;

public class CommunicationException extends Exception {
    public CommunicationException(String message) {
        super(message);
    }
}
