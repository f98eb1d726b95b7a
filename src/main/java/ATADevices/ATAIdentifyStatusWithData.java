/*
 * Immutable holder for an identify attempt's outcome: whether a disk was detected.
 */
package ATADevices;

import ATADevices.Enums.ATAIdentifyStatus;

public class ATAIdentifyStatusWithData {
    private final ATAIdentifyStatus __Status;

    public ATAIdentifyStatusWithData(ATAIdentifyStatus status) {
        __Status = status;
    }

    public ATAIdentifyStatus Status() {
        return __Status;
    }
}
