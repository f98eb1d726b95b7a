/*
 * Immutable, serializable client log entry: either a block failure with LBA, sector count, SCSI
 * result and ATA status, or a record carrying an info code. All public constructors route into one
 * private constructor. The block form sets info code 0, and the info-only form uses LBA 0, zero
 * sectors, scsiOk and a ready status.
 */
package ATADevices;

import Common.ATAStatus;
import Common.Enums.SCSIResult;

import java.io.Serializable;

/**
 * Строка лога для клиента: ошибка чтения блока или служебная запись (infoCode)
 */
public class IntermediateResult implements Serializable {
    private final long __LBA;
    private final int __SectorCount;
    private final SCSIResult __Result;
    private final ATAStatus __Status;
    /**
     * Zero for entries made by the four-argument block constructor.
     */
    private final byte __InfoCode;

    public IntermediateResult(long lba, int sectorCount, SCSIResult result, ATAStatus status) {
        this(lba, sectorCount, result, status, (byte) 0);
    }

    public IntermediateResult(byte infoCode) {
        this(0, 0, SCSIResult.scsiOk, ATAStatus.ReadyStatus(), infoCode);
    }

    public IntermediateResult(int sectorCount, SCSIResult result, ATAStatus status, byte infoCode) {
        this(0, sectorCount, result, status, infoCode);
    }

    private IntermediateResult(long lba, int sectorCount, SCSIResult result, ATAStatus status, byte infoCode) {
        __LBA = lba;
        __SectorCount = sectorCount;
        __Result = result;
        __Status = status;
        __InfoCode = infoCode;
    }

    public long LBA() {
        return __LBA;
    }

    public int SectorCount() {
        return __SectorCount;
    }

    public SCSIResult Result() {
        return __Result;
    }

    public byte InfoCode() {
        return __InfoCode;
    }
}
