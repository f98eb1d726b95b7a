package MeltaNix.Workers;

import ATADevices.ATADisk;
import ATADevices.Enums.MediaScanType;
import ATADevices.ReadWriteable;
import ATADevices.Threading.IDiskWorker;

import Common.ATAResultWithData;

public class MediaScanner implements IDiskWorker {
    private final ATADisk __Disk;

    public MediaScanner(ATADisk disk, Long startLBA, Long endLBA, MediaScanType type, int timeout) {
        __Disk = disk;
    }

    public ATAResultWithData[] TakeOutAllResults() {
        return new ATAResultWithData[0];
    }

    @Override
    public void run() {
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
