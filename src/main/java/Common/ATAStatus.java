package Common;

import java.io.Serializable;

/**
 * Регистры состояния и ошибки ATA устройства
 */
public class ATAStatus implements Serializable {
    private final byte __Status;
    private final byte __Error;

    private ATAStatus(byte status, byte error) {
        __Status = status;
        __Error = error;
    }

    public static ATAStatus Create(byte status, byte error) {
        return new ATAStatus(status, error);
    }

    /**
     * DRDY и DSC выставлены (0x50)
     */
    public static ATAStatus ReadyStatus() {
        return new ATAStatus((byte) 0x50, (byte) 0);
    }

    public byte Status() {
        return __Status;
    }

    public byte Error() {
        return __Error;
    }

    /**
     * Готов: DRDY выставлен, BSY снят
     */
    public boolean IsReady() {
        return (__Status & 0xC0) == 0x40;
    }
}
