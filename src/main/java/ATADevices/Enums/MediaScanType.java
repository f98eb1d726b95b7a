/*
 * Selects between the Read and Verify kinds of media scan.
 */
package ATADevices.Enums;

public enum MediaScanType {
    Read, Verify
}
