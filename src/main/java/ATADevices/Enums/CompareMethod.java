/*
 * Two comparison modes, named like the fill types Pattern and LBANumber.
 */
package ATADevices.Enums;

public enum CompareMethod {
    Pattern, LBANumber
}
