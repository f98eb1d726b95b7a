package ATADevices;

import ATADevices.Enums.ATADeviceLocation;
import ATADevices.Enums.IOMode;

import Common.Block;
import Common.Buffers.CopyBuffer;
import Common.Enums.ATAResult;
import Common.SCSIResultWithData;

/**
 * Устройство, с которого читают и на которое пишут сектора
 */
public interface ReadWriteable {
    HDDChannel Channel();

    ATADeviceLocation Location();

    void SetPower(boolean on);

    void Reset();

    ATAResult WaitRDY(int timeout);

    /**
     * Читает блок в буфер пула с одним пользователем
     */
    CopyBuffer ReadSectors(Block block, IOMode mode, int timeout, boolean useReadLong) throws ATADeviceException;

    SCSIResultWithData WriteSectors(CopyBuffer buffer, long lba, int count, int timeout);
}
