package MeltaNix.Workers;

import ATADevices.ATADisk;
import ATADevices.ReadWriteable;
import ATADevices.Threading.IDiskWorker;

import Common.CopyBufferAllocationException;
import Common.Enums.FillType;
import Common.SCSIResultWithData;

public class FillEraser extends Thread implements IDiskWorker {
    private final ATADisk __Disk;

    public FillEraser(ATADisk disk, Long startLBA, Long endLBA, FillType type, String pattern)
            throws CopyBufferAllocationException {
        __Disk = disk;
    }

    public SCSIResultWithData[] TakeOutAllResults() {
        return new SCSIResultWithData[0];
    }

    @Override
    public void Stop() {
    }

    @Override
    public boolean IsStopped() {
        return true;
    }

    @Override
    public ReadWriteable Device() {
        return __Disk;
    }
}
