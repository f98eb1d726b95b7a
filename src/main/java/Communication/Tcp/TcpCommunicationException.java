/*
 * Checked exception carrying a message and a wrapped cause.
 */
package Communication.Tcp;

public class TcpCommunicationException extends Exception {
    public TcpCommunicationException(String message, Throwable cause) {
        super(message, cause);
    }
}
