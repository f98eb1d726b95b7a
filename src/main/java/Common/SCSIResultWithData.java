/*
 * Serializable outcome of a disk operation. The status and error bytes are copied at construction.
 */
package Common;

import ATADevices.ATADeviceException;
import Common.Enums.SCSIResult;

import java.io.Serializable;

/**
 * Результат операции с диском вместе с регистрами и числовым результатом
 */
public class SCSIResultWithData implements Serializable {
    private final SCSIResult __Result;
    private final byte __StatusRegister;
    private final byte __ErrorRegister;
    /**
     * The only mutable field; it stays 0 until SetLongResult.
     */
    private long __LongResult;

    public SCSIResultWithData(SCSIResult result, ATAStatus status) {
        __Result = result;
        __StatusRegister = status.Status();
        __ErrorRegister = status.Error();
    }

    /**
     * Without a status, the ready registers (0x50, error 0) are recorded.
     */
    public SCSIResultWithData(SCSIResult result) {
        this(result, ATAStatus.ReadyStatus());
    }

    public SCSIResultWithData(ATADeviceException ex) {
        // Records scsiError with the ready registers; the exception's message is not kept.
        this(SCSIResult.scsiError);
    }

    public SCSIResult SCSIResult() {
        return __Result;
    }

    public long LongResult() {
        return __LongResult;
    }

    public void SetLongResult(long value) {
        __LongResult = value;
    }

    public byte StatusRegister() {
        return __StatusRegister;
    }

    public byte ErrorRegister() {
        return __ErrorRegister;
    }
}
