/*
 * Lists the port connection kinds SATA, USB and PCI.
 */
package ATADevices.Enums;

public enum PortCommutation {
    SATA, USB, PCI
}
