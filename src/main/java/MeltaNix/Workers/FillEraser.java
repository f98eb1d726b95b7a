/*
 * Writes a fill over an inclusive LBA range from its own thread, one pool buffer's worth of
 * sectors per write. The buffer is taken from the pool in the constructor and returned when run
 * ends. Each block's write result is queued for a poller that drains it with TakeOutAllResults.
 * The first failed write, or a Stop, ends the loop.
 */
package MeltaNix.Workers;

import ATADevices.ATADisk;
import ATADevices.ReadWriteable;
import ATADevices.Threading.IDiskWorker;

import Common.Block;
import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Common.CopyBufferAllocationException;
import Common.Enums.FillType;
import Common.Enums.SCSIResult;
import Common.Helper;
import Common.SCSIResultWithData;

import com.google.common.base.Preconditions;

import java.util.ArrayList;

/**
 * Заполняет диапазон (включительно) шаблоном блоками размера буфера пула
 */
public class FillEraser extends Thread implements IDiskWorker {
    private static final int SECTOR_SIZE = 512;
    private static final int WRITE_TIMEOUT = 20000;
    private final ATADisk __Disk;
    private final long __StartLBA;
    private final long __EndLBA;
    private final FillType __Type;
    private final String __Pattern;
    private final CopyBuffer __Buffer;
    private final ArrayList<SCSIResultWithData> __Results = new ArrayList<>();
    private volatile boolean __Stopped;

    public FillEraser(ATADisk disk, Long startLBA, Long endLBA, FillType type, String pattern)
            throws CopyBufferAllocationException {
        Preconditions.checkArgument(startLBA >= 0 && startLBA <= endLBA);
        setName("FillEraser " + getId());
        __Disk = disk;
        __StartLBA = startLBA;
        __EndLBA = endLBA;
        __Type = type;
        __Pattern = pattern;
        // One pool buffer is held for the worker's whole life, and run's finally block returns it.
        __Buffer = CopyBufferManager.Instance().Allocate(1, this);
    }

    @Override
    public void run() {
        // The block length follows the pool's buffer size; for example, a 2 MiB buffer gives 4096
        // sectors per write.
        int blockSize = __Buffer.Capacity() / SECTOR_SIZE;
        try {
            for (long lba = __StartLBA; lba <= __EndLBA && !__Stopped; lba += blockSize) {
                // The last block is cut to the sectors left in the range.
                Block block = new Block(lba, (int) Math.min(blockSize, __EndLBA - lba + 1));
                // шаблон одинаков для всех блоков, номера LBA - нет
                if (lba == __StartLBA || __Type == FillType.LBANumber) {
                    Helper.FillCopyBufferWithPattern(__Buffer, block, SECTOR_SIZE, __Type, __Pattern);
                }
                // Writes only the block's sector count from the buffer, so a shorter last block
                // does not write past the end of the range.
                SCSIResultWithData result = __Disk.WriteSectors(__Buffer, lba, block.LBCountAsInt(), WRITE_TIMEOUT);
                // Stores the block's first LBA in the result, so the poller can tell which block
                // it belongs to.
                result.SetLongResult(lba);
                synchronized (__Results) {
                    __Results.add(result);
                }
                // The failed block's result is already queued before the loop stops, so the poller
                // still sees it.
                if (result.SCSIResult() != SCSIResult.scsiOk) break;
            }
        } finally {
            // Runs after a failure, an exception or the end of the range, so IsStopped always
            // turns true once run returns.
            __Stopped = true;
            CopyBufferManager.Instance().Free(__Buffer);
        }
    }

    /**
     * Результаты блоков с прошлого вызова; LongResult - LBA блока
     */
    public SCSIResultWithData[] TakeOutAllResults() {
        synchronized (__Results) {
            SCSIResultWithData[] result = __Results.toArray(new SCSIResultWithData[0]);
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
