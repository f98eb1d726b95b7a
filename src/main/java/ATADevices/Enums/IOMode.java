/*
 * Transfer mode passed to reads; ATADisk accepts it but ignores it.
 */
package ATADevices.Enums;

public enum IOMode {
    PIO, DMA
}
