/*
 * Whether an identify attempt found a disk on the port.
 */
package ATADevices.Enums;

public enum ATAIdentifyStatus {
    idsDiskDetected, idsDiskNotDetected
}
