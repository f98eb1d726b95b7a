/*
 * Hashes a sector range on one disk in its own thread and publishes the checksums only when the
 * whole range is done. run drives the loop. HashSectors reads and hashes a block, and when that
 * fails the block is retried one sector at a time through HashUnreadableSector. Log lines and the
 * running count of hashed sectors are shared with a polling caller under the lock on __Results,
 * and TakeOutCalculatedSectorsNumber drains them. Stop aborts the current disk operation, waits
 * for the thread to leave the disk and then lifts the abort.
 */
package MeltaNix.Workers;

import ATADevices.ATADeviceException;
import ATADevices.ATADisk;
import ATADevices.Enums.IOMode;
import ATADevices.IntermediateResult;
import ATADevices.ReadWriteable;
import ATADevices.Threading.IDiskWorker;

import Common.ATAStatus;
import Common.AtolaLogger;
import Common.Block;
import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Common.Enums.FillType;
import Common.Enums.SCSIResult;
import Common.Helper;
import Common.SCSIResultWithData;

import Hashing.ChecksumCollection;
import Hashing.HashEngine;
import Hashing.HashType;

import MeltaNix.Loggable;
import MeltaNix.TimeoutRecoverySystem;

import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.Uninterruptibles;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.concurrent.TimeUnit;

/**
 * Hashes the sectors of a range (inclusive) in blocks of the buffer size. A block that fails to read
 * is read again sector by sector; each unreadable sector is logged and hashed as the sector filled
 * with the pattern. More consecutive unreadable sectors than the maximum stop the worker.
 */
public class CalculateHashWorker extends Thread implements IDiskWorker, Loggable {
    /**
     * Counted in sectors, so one full read covers 4096 × 512 = 2 MiB.
     */
    private static final int BLOCK_SIZE = 4096;
    private static final int SECTOR_SIZE = 512;
    private static final int READ_TIMEOUT = 20000;
    private static final int RECOVERY_TIMEOUT = 60000;
    private final ATADisk __Disk;
    private final long __StartSector;
    private final long __EndSector;
    private final EnumSet<HashType> __HashTypes;
    private final int[] __CalculatorIndexes;
    /**
     * Compared after the increment, so with a maximum of 2 the third unreadable sector in a row
     * stops the worker.
     */
    private final long __MaxConsecutiveErrors;
    private final HashEngine __HashEngine;
    /**
     * Built once in the constructor and hashed in place of every unreadable sector, so the hash
     * still covers each sector position.
     */
    private final CopyBuffer __PatternBuffer = new CopyBuffer(SECTOR_SIZE);
    private final TimeoutRecoverySystem __TimeoutRecoverySystem;
    private final ArrayList<IntermediateResult> __Results = new ArrayList<>();
    // Hashed since the last TakeOutCalculatedSectorsNumber
    private long __HashedSectors;
    /**
     * Reset by every successful read, so only an unbroken run of failed sectors counts toward the
     * maximum.
     */
    private long __ConsecutiveErrors;
    private volatile boolean __Stopped;
    /**
     * Set only while timeout recovery runs, so the poller can report it.
     */
    private volatile boolean __TimeoutRecoverySystemProcess;
    private volatile ChecksumCollection __Checksum;

    public CalculateHashWorker(ATADisk disk, long startSector, long endSector, EnumSet<HashType> hashTypes,
                               int[] calculatorIndexes, String pattern, short maxPowerCycles,
                               long maxConsecutiveErrors, int readyTimeoutAfterPowerCycle) {
        Preconditions.checkNotNull(disk);
        Preconditions.checkArgument(0 <= startSector && startSector <= endSector, "Bad range");
        // The i-th calculator index is paired with the i-th hash type in EnumSet iteration order
        // when the checksums are collected in run.
        Preconditions.checkArgument(calculatorIndexes.length == hashTypes.size(), "Indexes do not match types");
        setName("CalculateHashWorker");
        __Disk = disk;
        __StartSector = startSector;
        __EndSector = endSector;
        __HashTypes = hashTypes;
        __CalculatorIndexes = calculatorIndexes;
        __MaxConsecutiveErrors = maxConsecutiveErrors;
        __HashEngine = new HashEngine(hashTypes);
        Helper.FillCopyBufferWithPattern(__PatternBuffer, new Block(0L, 1L), SECTOR_SIZE, FillType.Pattern, pattern);
        __TimeoutRecoverySystem = new TimeoutRecoverySystem(disk, 0, maxPowerCycles, RECOVERY_TIMEOUT,
                readyTimeoutAfterPowerCycle, this);
    }

    /**
     * @return null until the whole range is hashed
     */
    public ChecksumCollection GetChecksum() {
        return __Checksum;
    }

    /**
     * Shaped as CompareWorker.TakeOutAllResults: {sectors hashed since the last call,
     * {new log lines, whether timeout recovery runs}}
     */
    public Object[] TakeOutCalculatedSectorsNumber() {
        // Reading and resetting the count under the same lock that AddHashed uses means no sectors
        // are lost or counted twice between polls.
        synchronized (__Results) {
            Object[] logLines = __Results.toArray();
            __Results.clear();
            long hashed = __HashedSectors;
            __HashedSectors = 0;
            return new Object[]{hashed, new Object[]{logLines, __TimeoutRecoverySystemProcess}};
        }
    }

    @Override
    public void AddLogLine(IntermediateResult logLine) {
        synchronized (__Results) {
            __Results.add(logLine);
        }
    }

    @Override
    public void AddLogLine(byte infoCode, int sectorCount) {
        AddLogLine(new IntermediateResult(sectorCount, SCSIResult.scsiTimeout, ATAStatus.ReadyStatus(), infoCode));
    }

    @Override
    public void Stop() {
        __Stopped = true;
        __Disk.AbortCurrentOperation();
        // The next worker on this disk starts only after this one has left the disk
        Uninterruptibles.joinUninterruptibly(this, 5, TimeUnit.SECONDS);
        // This runs after waiting at most 5 seconds for the thread, so a later worker's reads are
        // not aborted.
        __Disk.CancelAbortCurrentOperation();
    }

    @Override
    public boolean IsStopped() {
        return __Stopped;
    }

    @Override
    public ReadWriteable Device() {
        return __Disk;
    }

    @Override
    public void run() {
        // Clears any abort left over from an earlier Stop, so the first read is not aborted at
        // once.
        __Disk.CancelAbortCurrentOperation();
        __Disk.SetByteBufferUsageMode();
        __HashEngine.Start();
        try {
            for (long lba = __StartSector; lba <= __EndSector && !__Stopped; lba += BLOCK_SIZE) {
                // The last block is cut to what remains. For example, with end 10000 and lba 8192
                // the count is min(4096, 1809) = 1809.
                int count = (int) Math.min(BLOCK_SIZE, __EndSector - lba + 1);
                // HashSectors hashes nothing when the read fails, so retrying sector by sector
                // keeps the hash in LBA order.
                if (!HashSectors(lba, count)) {
                    for (long sector = lba; sector < lba + count && !__Stopped; sector++) {
                        // A read that failed because Stop aborted it, or because recovery gave up,
                        // is not logged as an unreadable sector.
                        if (!HashSectors(sector, 1) && !__Stopped) {
                            HashUnreadableSector(sector);
                        }
                    }
                }
            }
            // The engine is stopped in both outcomes, but checksums are built only when the range
            // finished without a stop.
            __HashEngine.Stop();
            if (!__Stopped) {
                ChecksumCollection checksum = new ChecksumCollection();
                int i = 0;
                for (HashType hashType : __HashTypes) {
                    checksum.Add(__CalculatorIndexes[i++], hashType, __HashEngine.GetChecksum(hashType));
                }
                __Checksum = checksum;
            }
        } catch (Throwable ex) {
            // Any failure, including an ATADeviceException from a read, is logged here and leaves
            // GetChecksum returning null.
            AtolaLogger.WriteError(ex);
        } finally {
            // Marks the worker stopped even after success, so IsStopped tells the poller that the
            // thread has ended.
            __Stopped = true;
            __Disk.ClearByteBufferUsageMode();
        }
    }

    /**
     * @return false if the read failed; a timeout goes through timeout recovery first
     */
    private boolean HashSectors(long lba, int count) throws ATADeviceException {
        CopyBuffer buffer = __Disk.ReadSectors(1, lba, count, IOMode.DMA, READ_TIMEOUT, false, false);
        try {
            SCSIResult result = buffer.ScsiResult();
            // A disabled device is handled the same way as a timeout and goes through recovery.
            if (result == SCSIResult.scsiTimeout || result == SCSIResult.scsiLinuxDeviceDisabled) {
                __TimeoutRecoverySystemProcess = true;
                if (!__TimeoutRecoverySystem.CheckTimeout(count)) {
                    // Recovery that gives up ends the whole run, because the loops in run check
                    // __Stopped.
                    __Stopped = true;
                }
                __TimeoutRecoverySystemProcess = false;
            }
            // Even after a successful recovery this read still counts as failed, so a failed block
            // falls back to sector-by-sector reads.
            if (result != SCSIResult.scsiOk) {
                return false;
            }
            // Only the bytes that were read are hashed; a full block is 4096 × 512 = 2097152
            // bytes.
            __HashEngine.Update(buffer, count * SECTOR_SIZE);
        } finally {
            // The pool buffer is returned even when hashing throws.
            CopyBufferManager.Instance().Free(buffer);
        }
        __ConsecutiveErrors = 0;
        AddHashed(count);
        return true;
    }

    private void HashUnreadableSector(long lba) {
        // Describes the single-sector read that just failed, and its status and error registers go
        // into the log line.
        SCSIResultWithData result = __Disk.LastReadResult();
        AddLogLine(new IntermediateResult(lba, 1, result.SCSIResult(),
                ATAStatus.Create(result.StatusRegister(), result.ErrorRegister())));
        if (++__ConsecutiveErrors > __MaxConsecutiveErrors) {
            __Stopped = true;
            // The sector that exceeds the limit is logged but neither hashed nor counted.
            return;
        }
        __HashEngine.Update(__PatternBuffer, SECTOR_SIZE);
        AddHashed(1);
    }

    private void AddHashed(long count) {
        synchronized (__Results) {
            __HashedSectors += count;
        }
    }
}
