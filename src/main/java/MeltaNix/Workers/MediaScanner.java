/*
 * Scans an inclusive LBA range in reads of 256 sectors and records each block's result and elapsed
 * time for a poller. The class is not a thread, so whoever runs it supplies the thread. Stop only
 * sets a flag that the loop checks between blocks. TakeOutAllResults drains the queued results
 * under the same lock the loop uses.
 */
package MeltaNix.Workers;

import ATADevices.ATADisk;
import ATADevices.Enums.IOMode;
import ATADevices.Enums.MediaScanType;
import ATADevices.ReadWriteable;
import ATADevices.Threading.IDiskWorker;

import Common.ATAResultWithData;
import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Common.Enums.ATAResult;
import Common.Enums.SCSIResult;

import com.google.common.base.Preconditions;

import java.util.ArrayList;

/**
 * Проверяет диапазон (включительно) блоками, записывая результат и время каждого блока
 */
public class MediaScanner implements IDiskWorker {
    /**
     * Counted in sectors, so a full read covers 256 × 512 = 128 KiB.
     */
    private static final int BLOCK_SIZE = 256;
    private final ATADisk __Disk;
    private final long __StartLBA;
    private final long __EndLBA;
    private final int __Timeout;
    private final ArrayList<ATAResultWithData> __Results = new ArrayList<>();
    private volatile boolean __Stopped;

    /**
     * @param type Read или Verify; у диска нет команды проверки, поэтому оба читают блок
     *             в буфер пула и сразу его освобождают
     */
    public MediaScanner(ATADisk disk, Long startLBA, Long endLBA, MediaScanType type, int timeout) {
        Preconditions.checkArgument(startLBA >= 0 && startLBA <= endLBA);
        __Disk = disk;
        __StartLBA = startLBA;
        __EndLBA = endLBA;
        __Timeout = timeout;
    }

    @Override
    public void run() {
        try {
            for (long lba = __StartLBA; lba <= __EndLBA && !__Stopped; lba += BLOCK_SIZE) {
                int count = (int) Math.min(BLOCK_SIZE, __EndLBA - lba + 1);
                long start = System.nanoTime();
                // Each block gets the full timeout. A hung block therefore costs up to that
                // timeout before the scan moves on.
                CopyBuffer buffer = __Disk.ReadSectorsIgnoringDiskMode(lba, count, IOMode.DMA, __Timeout, 1);
                SCSIResult result = buffer.ScsiResult();
                // Only the result is kept, so the buffer goes back to the pool at once.
                CopyBufferManager.Instance().Free(buffer);
                // Elapsed time is converted from nanoseconds to milliseconds; the timing covers
                // the read and the buffer release.
                long time = (System.nanoTime() - start) / 1000000;
                synchronized (__Results) {
                    __Results.add(new ATAResultWithData(lba, count, Convert(result), time));
                }
            }
        } finally {
            __Stopped = true;
        }
    }

    /**
     * Maps the three SCSI results that have an ATA counterpart, and every other result becomes
     * ataError.
     */
    private static ATAResult Convert(SCSIResult result) {
        switch (result) {
            case scsiOk:
                return ATAResult.ataOk;
            case scsiTimeout:
                return ATAResult.ataTimeout;
            case scsiAborted:
                return ATAResult.ataUserAborted;
            default:
                return ATAResult.ataError;
        }
    }

    public ATAResultWithData[] TakeOutAllResults() {
        synchronized (__Results) {
            ATAResultWithData[] result = __Results.toArray(new ATAResultWithData[0]);
            __Results.clear();
            return result;
        }
    }

    @Override
    public void Stop() {
        __Stopped = true;
    }

    @Override
    public boolean IsStopped() {
        return __Stopped;
    }

    @Override
    public ReadWriteable Device() {
        return __Disk;
    }
}
