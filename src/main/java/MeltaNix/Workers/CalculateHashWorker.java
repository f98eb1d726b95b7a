package MeltaNix.Workers;

import ATADevices.ATADisk;
import ATADevices.ReadWriteable;
import ATADevices.Threading.IDiskWorker;

import Hashing.ChecksumCollection;
import Hashing.HashType;

import java.util.EnumSet;

public class CalculateHashWorker extends Thread implements IDiskWorker {
    private final ATADisk __Disk;

    public CalculateHashWorker(ATADisk disk, long startSector, long endSector, EnumSet<HashType> hashTypes,
                               int[] calculatorIndexes, String pattern, short maxPowerCycles,
                               long maxConsecutiveErrors, int readyTimeoutAfterPowerCycle) {
        __Disk = disk;
    }

    public ChecksumCollection GetChecksum() {
        return null;
    }

    public Object[] TakeOutCalculatedSectorsNumber() {
        return new Object[0];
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
