/*
 * Checked exception for disk calls that are refused before reaching the channel.
 */
package ATADevices;

public class ATADeviceException extends Exception {
    public ATADeviceException(String message) {
        super(message);
    }
}
