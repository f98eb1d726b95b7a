/*
 * Device position on a channel; ATADisk always reports Master.
 */
package ATADevices.Enums;

public enum ATADeviceLocation {
    Master, Slave
}
