/*
 * Compares a sector range of a source disk either with one or more target disks or with a fill
 * pattern, using one reading thread and several comparing threads. The worker thread reads each
 * block from every selected disk at once through asynchronous tasks. It puts the source buffer
 * into a shared map keyed by block and hands each target buffer to the comparing thread for that
 * disk. Each comparing thread walks the same range in the same block sizes, waits for its buffers,
 * and appends four-value result groups plus compared-sector counts. A caller drains those with
 * TakeOutAllResults. A read error makes the reader and the comparers split the block into
 * 256-sector and then single-sector parts in step, so both sides ask for the same block keys.
 */
package MeltaNix.Workers;

import ATADevices.ATADisk;
import ATADevices.Enums.IOMode;
import ATADevices.IntermediateResult;
import ATADevices.ReadWriteable;
import ATADevices.Threading.IDiskWorker;

import Common.ATAStatus;
import Common.AtolaLogger;
import Common.Block;
import Common.BlockComparisonResult;
import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Common.ByteBitmap;
import Common.CopyBufferComparer;
import Common.Enums.FillType;
import Common.Enums.SCSIResult;
import Common.Helper;
import Common.Pair;

import MeltaNix.Loggable;
import MeltaNix.TimeoutRecoverySystem;
import MeltaNix.UnitCore;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Multimaps;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * The worker thread is the producer: it reads from disk index 0, the source, and from indices 1
 * and up, the targets. ComparingThread instances are the consumers. Stop may be called from any
 * thread; __Stopped is checked in every loop of both sides.
 */
public class CompareWorker extends Thread implements IDiskWorker, Loggable {

    //region classes
    protected class ComparingThread extends Thread {
        //region Fields
        private final CopyBufferComparer __BlockComparer = new CopyBufferComparer();
        /**
         * Target buffers keyed by block, filled by the reader through PutBuffer and drained by
         * CompareBlockOfSectors; a list multimap so one block key can hold more than one buffer.
         */
        private final ListMultimap<Block, CopyBuffer> __Buffers;
        /**
         * Set only in pattern mode; holds 512 bytes, which are filled with the pattern for block
         * (0, 1) unless LBA pattern mode is on.
         */
        private CopyBuffer __PatternBuffer;
        /**
         * Index of the disk this thread compares; 0 in pattern mode, 1 and up for targets. It is
         * written as the first value of each result group it produces.
         */
        private final long __TargetIndex;
        //endregion

        //region Constructors
        public ComparingThread(int targetIndex) {
            super();
            __TargetIndex = targetIndex;
            // Synchronized because the reader thread puts into it while this thread gets and
            // removes.
            __Buffers = Multimaps.synchronizedListMultimap(ArrayListMultimap.create());
            setName("ComparingThread");
            if (__IsPatternComparing) {
                __PatternBuffer = new CopyBuffer(512);
                if (!__IsLBAPatternComparing) {
                    Helper.FillCopyBufferWithPattern(__PatternBuffer, new Block(0L, 1L), 512, FillType.Pattern, __Pattern);
                }
            }
        }
        //endregion

        //region Private

        //region Compare
        private ArrayList<Long> CompareBlockOfSectors(long startSector, long lbCount) {
            // Waits for the shared source buffer, takes one target buffer for the block, and
            // returns groups of four longs: disk index, first LBA, last LBA, error flag. An empty
            // list means the whole block matched.
            ArrayList<Long> result = new ArrayList<Long>();
            CopyBuffer sourceCopyBuffer = null;
            CopyBuffer targetCopyBuffer = null;
            Block comparedBlock = new Block(startSector, (int) lbCount);
            try {
                // Spins in 1 ms steps until the reader has published the source buffer for this
                // exact block, or the worker stops; the buffer stays in the shared map for other
                // comparing threads.
                while ((sourceCopyBuffer = TakeSourceBuffer(comparedBlock)) == null && !__Stopped) {
                    Helper.ThreadSleep(1);
                }
                // The target buffer is removed from the multimap so the same buffer is not
                // compared twice.
                List<CopyBuffer> buffers = __Buffers.get(comparedBlock);
                if (!buffers.isEmpty()) {
                    targetCopyBuffer = buffers.get(0);
                    __Buffers.remove(comparedBlock, targetCopyBuffer);
                }
                while ((targetCopyBuffer == null) && !__Stopped) {
                    Helper.ThreadSleep(1);
                }
                // A failed source read is reported for the whole block under disk 0 with flag 1,
                // before the target is looked at.
                if ((sourceCopyBuffer != null)
                        && (sourceCopyBuffer.Result() != null)
                        && (sourceCopyBuffer.Result().SCSIResult().equals(SCSIResult.scsiOk))) {
                    if ((targetCopyBuffer != null)
                            && (targetCopyBuffer.Result() != null)
                            && (targetCopyBuffer.Result().SCSIResult().equals(SCSIResult.scsiOk))) {

                        // One group per unmatched run; for a mismatch at LBAs 100..103 the group
                        // is (target, 100, 103, 0).
                        BlockComparisonResult comparisonResult = __BlockComparer.Compare(sourceCopyBuffer, targetCopyBuffer, comparedBlock);
                        for (Block block : comparisonResult.UnmatchedBlocks()) {
                            result.add(__TargetIndex);
                            result.add(block.LBA());
                            result.add(block.LBA() + block.LBCount() - 1);
                            result.add(0l);
                        }
                    } else {
                        // The target read failed, so the whole block is a read error on this
                        // target, e.g. start 4096 with 4096 sectors gives (target, 4096, 8191, 1).
                        result.add(__TargetIndex);
                        result.add(startSector);
                        result.add(startSector + lbCount - 1);
                        result.add(1l);
                    }
                } else {
                    result.add((long) 0);
                    result.add(startSector);
                    result.add(startSector + lbCount - 1);
                    result.add(1l);
                }

            } finally {
                // Both buffers are released even on an early exit; the source buffer is dropped
                // from the shared map only once it reports itself free.
                FreeSourceBuffer(comparedBlock, sourceCopyBuffer);
                if (targetCopyBuffer != null) {
                    CopyBufferManager.Instance().Free(targetCopyBuffer);
                }
            }
            return result;
        }

        /**
         * Compares the source block with __PatternBuffer and reports mismatches under disk 0 with
         * flag 0, or a whole-block read error with flag 1. The LBA-pattern flag is handed on to
         * the comparer.
         */
        private ArrayList<Long> CompareBlockWithPattern(long startSector, long lbCount) {
            ArrayList<Long> result = new ArrayList<Long>();
            CopyBuffer diskBuffer = null;
            Block comparedBlock = new Block(startSector, (int) lbCount);
            try {
                while (((diskBuffer = TakeSourceBuffer(comparedBlock)) == null) && !__Stopped) {
                    Helper.ThreadSleep(1);
                }
                if ((diskBuffer != null)
                        && (diskBuffer.Result() != null)
                        && (diskBuffer.Result().SCSIResult().equals(SCSIResult.scsiOk))) {
                    // Each unmatched run becomes one group, such as (0, 20, 27, 0) for mismatching
                    // sectors 20 through 27.
                    BlockComparisonResult comparisonResult = __BlockComparer.CompareBlockWithPattern(diskBuffer, __PatternBuffer, __IsLBAPatternComparing, comparedBlock);
                    for (Block block : comparisonResult.UnmatchedBlocks()) {
                        result.add((long) 0);
                        result.add(block.LBA());
                        result.add(block.LBA() + block.LBCount() - 1);
                        result.add(0l);
                    }
                } else {
                    result.add((long) 0);
                    result.add(startSector);
                    result.add(startSector + lbCount - 1);
                    result.add(1l);
                }

            } finally {
                // When the wait ended because of a stop, one more lookup is made so that a buffer
                // published meanwhile is still freed.
                if (diskBuffer == null) {
                    diskBuffer = TakeSourceBuffer(comparedBlock);
                }
                FreeSourceBuffer(comparedBlock, diskBuffer);
            }
            return result;
        }


        // Compares a failed block again in smaller parts
        private void DetailedComparing(long startSector, long lbCount) {
            long currentStartSector = startSector;
            long sectorsLeft = lbCount;
            // The split size follows the failed block: a 4096-sector block is redone as sixteen
            // 256-sector blocks, and a block of 256 or fewer sectors is redone one sector at a
            // time, as DetailedReading does.
            lbCount = (sectorsLeft > SMALL_BLOCK_SIZE) ? SMALL_BLOCK_SIZE : 1l;
            ArrayList<Long> results;
            while (((sectorsLeft > 0) && !__Stopped)) {
                if (__IsPatternComparing) {
                    results = CompareBlockWithPattern(currentStartSector, lbCount);
                } else {
                    results = CompareBlockOfSectors(currentStartSector, lbCount);
                }
                // Read error for the whole block: split it further
                if ((results.size() == 4) && (results.get(3) == 1l) && (lbCount > 1l)) {
                    DetailedComparing(currentStartSector, lbCount);
                    if (__Stopped) {
                        return;
                    }
                } // Results for the source disk are only stored when comparing with a pattern
                else if ((!results.isEmpty()) && (results.get(0) == 0l)) {
                    // In target mode, source-attributed groups are not stored here;
                    // PerformNextReading stores the single-sector source error and adds the sector
                    // to each target's count itself.
                    if (__IsPatternComparing && !AddResults(results, lbCount, (int) __TargetIndex)) {
                        return;
                    }
                } else {
                    // An empty list still counts lbCount as compared for this disk.
                    if (!AddResults(results, lbCount, (int) __TargetIndex)) {
                        return;
                    }
                }
                sectorsLeft -= lbCount;
                currentStartSector += lbCount;
                // Shrinks the last piece to what is left; 600 sectors at 256 go as 256, 256, 88.
                if (sectorsLeft < lbCount) {
                    lbCount = sectorsLeft;
                }
            }
        }
        //endregion Compare

        //region inheritance
        @Override
        public void run() {
            long currentStartSector = __StartSector;
            // The range is inclusive, so start 0 and end 9999 give 10000 sectors, compared as
            // 4096, 4096 and 1808, the same sequence StartReading uses.
            long sectorsLeft = (__EndSector - __StartSector + 1);
            long lbCount = (sectorsLeft < STANDART_BLOCK_SIZE) ? sectorsLeft : STANDART_BLOCK_SIZE;
            ArrayList<Long> results;
            while ((sectorsLeft > 0) && (!__Stopped)) {
                if (__IsPatternComparing) {
                    results = CompareBlockWithPattern(currentStartSector, lbCount);
                } else {
                    results = CompareBlockOfSectors(currentStartSector, lbCount);
                }
                // A stop can end the buffer waits with partial results, which are dropped rather
                // than counted.
                if (__Stopped) {
                    return;
                }
                // Read error for the whole block: compare it in smaller parts
                if ((results.size() == 4) && (results.get(3) == 1l)) {
                    DetailedComparing(currentStartSector, lbCount);
                    if (__Stopped) {
                        return;
                    }
                } else if ((!results.isEmpty()) && (results.get(0) == 0l)) {
                    if (__IsPatternComparing && !AddResults(results, lbCount, (int) __TargetIndex)) {
                        return;
                    }
                } else {
                    if (!AddResults(results, lbCount, (int) __TargetIndex)) {
                        return;
                    }
                }
                sectorsLeft -= lbCount;
                currentStartSector += lbCount;
                if (sectorsLeft < lbCount) {
                    lbCount = sectorsLeft;
                }
            }
        }
        //  endregion inheritance

        //region Cache
        // Stores a target buffer read for the given block
        private void PutBuffer(CopyBuffer buffer, Block sectors) {
            // Called from the reader thread after its read task for this disk has completed.
            __Buffers.put(sectors, buffer);
        }
        //endregion
        //endregion
    }
    //endregion classes

    //region Fields
    private final long STANDART_BLOCK_SIZE = 4096;
    /**
     * Piece size used when a 4096-sector block failed; blocks of this size or smaller are split
     * into single sectors.
     */
    private final long SMALL_BLOCK_SIZE = 256;
    /**
     * Limit on Long entries in __ComparisonResults, so about 2500 four-value groups, above which
     * reading and comparing pause.
     */
    private final int MAX_RESULTS_COUNT = 10000;
    /**
     * True while a TimeoutRecoverySystem check runs; reported as the second element of
     * TakeOutAllResults' object array.
     */
    private boolean __TimeoutRecoverySystemProcess = false;
    /**
     * Passed to TimeoutRecoverySystem along with the 20000 ms read timeout.
     */
    private final int RECOVERY_TIMEOUT = 60000;

    /**
     * IntermediateResult log entries from the Loggable callbacks, guarded by
     * __ComparisonResultsMonitor.
     */
    private ArrayList __Results = new ArrayList();
    /**
     * Source buffers published by the reader and looked up by every comparing thread for the same
     * block.
     */
    private final ConcurrentHashMap<Block, CopyBuffer> __BlockToSourceBufferMap = new ConcurrentHashMap<Block, CopyBuffer>();
    /**
     * Serializes lookup and freeing of source buffers so a buffer is not removed while another
     * thread takes it.
     */
    private final Object __SourceBufferMonitor = new Object();
    private ATADisk[] __Disks;

    private long __StartSector;
    private long __EndSector;
    // Compared sectors per disk
    private long[] __ComparedSectorsCount;
    /**
     * Counts at the last TakeOutAllResults call; the difference from __ComparedSectorsCount is
     * what gets reported.
     */
    private long[] __LastComparedSectorsCount;
    private String __Pattern;
    private volatile boolean __IsPatternComparing;
    private volatile boolean __IsLBAPatternComparing;
    private final short __MaxPowerCycles;
    /**
     * Set by Stop or at the end of run; each loop in both reader and comparers tests it.
     */
    private volatile boolean __Stopped = false;
    /**
     * Entry k serves disk k + 1 in target mode; one entry serving disk 0 in pattern mode. Starts
     * empty so Stop works before run.
     */
    private ComparingThread[] __ComparingThreads = new ComparingThread[0];
    /**
     * Flat result list of four-value groups, guarded by __ComparisonResultsMonitor.
     */
    private ArrayList<Long> __ComparisonResults;
    private final Object __ComparisonResultsMonitor;
    //endregion

    //region Constructor
    public CompareWorker(ATADisk sourceDisk, List<ATADisk> targetDisks, long startSector, long endSector,
                         String pattern, boolean isLBAPatternComparing, short maxPowerCycles) {
        super();
        // The range is inclusive, so endSector equal to startSector means one sector.
        if (endSector < startSector) {
            throw new IllegalArgumentException("CompareWorker: endSector < startSector");
        }
        if (maxPowerCycles < 0) {
            throw new IllegalArgumentException("CompareWorker: maxPowerCycles < 0");
        }
        if (sourceDisk == null) {
            throw new IllegalArgumentException("CompareWorker: sourceDisk == null");
        }
        if (__IsPatternComparing && targetDisks != null) {
            throw new IllegalArgumentException("CompareWorker: __IsPatternComparing && targetDisk != null");
        }
        setName("CompareWorker");
        // Without targets only the source disk is read and compared against the pattern.
        if (targetDisks == null) {
            __Disks = new ATADisk[1];
            __Disks[0] = sourceDisk;
            __ComparedSectorsCount = new long[1];
            __LastComparedSectorsCount = new long[1];
        } else {
            __ComparedSectorsCount = new long[targetDisks.size() + 1];
            __LastComparedSectorsCount = new long[targetDisks.size() + 1];
            __Disks = new ATADisk[targetDisks.size() + 1];
            __Disks[0] = sourceDisk;
            for (int i = 0; i < targetDisks.size(); i++) {
                // +1, so as not to overwrite source
                // All disks from 1 index are the targets
                __Disks[i + 1] = targetDisks.get(i);
            }
        }

        __MaxPowerCycles = maxPowerCycles;
        __StartSector = startSector;
        __EndSector = endSector;
        __Pattern = pattern;
        __IsLBAPatternComparing = isLBAPatternComparing;
        // LBA pattern mode turns on pattern comparing even when no pattern string is given.
        __IsPatternComparing = __IsLBAPatternComparing || (__Pattern != null && !__Pattern.isEmpty());
        __ComparisonResults = new ArrayList<Long>();
        __ComparisonResultsMonitor = new Object();
    }
    //endregion Constructor

    //region Private

    boolean CheckMaxResultsCount() {
        // Blocks the caller in 10 ms steps until TakeOutAllResults drains the list below the
        // limit; returns false only when stopped during the wait, which ends the caller's loop.
        while (__ComparisonResults.size() >= MAX_RESULTS_COUNT) {
            if (__Stopped) {
                return false;
            }
            Helper.ThreadSleep(10);
        }
        return true;
    }

    private boolean AddResults(ArrayList<Long> results, long lbCount, int diskIndex) {
        if (!CheckMaxResultsCount()) {
            return false;
        }
        synchronized (__ComparisonResultsMonitor) {
            // Results and the compared-sector count are updated under the same lock that
            // TakeOutAllResults uses, so a drain sees both together.
            if (results != null && !results.isEmpty()) {
                __ComparisonResults.addAll(results);
            }
            __ComparedSectorsCount[diskIndex] += lbCount;
        }
        return true;
    }

    private CopyBuffer TakeSourceBuffer(Block block) {
        synchronized (__SourceBufferMonitor) {
            // The buffer is returned without removal; FreeSourceBuffer decides when the entry
            // goes.
            if ((block != null) && (__BlockToSourceBufferMap.containsKey(block))) {
                return __BlockToSourceBufferMap.get(block);
            }
        }
        return null;
    }

    private void FreeSourceBuffer(Block block, CopyBuffer buffer) {
        synchronized (__SourceBufferMonitor) {
            if ((block != null) && (buffer != null)) {
                CopyBufferManager.Instance().Free(buffer);
                // The mapping is removed only when the buffer reports free after this release, so
                // other comparing threads of the same block can still find it.
                if (buffer.IsFree()) {
                    __BlockToSourceBufferMap.remove(block);
                }
            }
        }
    }
    //endregion

    //region inheritance

    @Override
    public void AddLogLine(IntermediateResult logLine) {
        // Log entries are only queued for TakeOutAllResults; the lbCount argument is unused by
        // PutResultToCache.
        PutResultToCache(logLine, 0l);
    }

    @Override
    public void AddLogLine(byte infoCode, int sectorCount) {
        // Code-and-count entries are recorded as timeout results with ready status.
        PutResultToCache(new IntermediateResult(sectorCount, SCSIResult.scsiTimeout, ATAStatus.ReadyStatus(), infoCode), 0l);
    }

    public void PutResultToCache(IntermediateResult intermediateResult, long lbCount) {
        synchronized (__ComparisonResultsMonitor) {
            __Results.add(intermediateResult);
        }
    }

    private void StartReading() {
        long currentStartSector = __StartSector;
        long sectorsLeft = __EndSector - __StartSector + 1;
        long lbCount = (sectorsLeft < STANDART_BLOCK_SIZE) ? sectorsLeft : STANDART_BLOCK_SIZE;
        // The first pass uses a map built from (byte) -1 so that every disk is read.
        ByteBitmap disksReadMap = new ByteBitmap((byte) -1, __Disks.length);

        // Stops when the range is done, when a stop happens while waiting for the results list to
        // drain, or when stopped.
        while ((sectorsLeft > 0) && CheckMaxResultsCount() && !__Stopped) {
            ByteBitmap readingSucceededMap;
            try {
                readingSucceededMap = PerformNextReading(currentStartSector, lbCount, disksReadMap, 20000);
            } catch (Exception e) {
                AtolaLogger.WriteError(e);
                return;
            }

            if (__Stopped) {
                return;
            }
            // A zero map means every read of this block succeeded.
            boolean readingSucceeded = (readingSucceededMap.GetMap() == 0);
            if (!readingSucceeded) {
                if (!__IsPatternComparing) {
                    // In target mode the failure map is widened so that the source is always
                    // reread and the comparers get buffers for every block they expect.
                    ChangeMapOnError(readingSucceededMap);
                }
                // Rereads only the failed block in smaller pieces before moving on; the comparing
                // threads split the same way when they see a flag-1 result.
                DetailedReading(currentStartSector, lbCount, readingSucceededMap);
            }

            sectorsLeft -= lbCount;
            currentStartSector += lbCount;

            if ((sectorsLeft < lbCount)) {
                lbCount = sectorsLeft;
            }
        }
    }

    /**
     * If the source failed, every target is marked for rereading too; otherwise only the source is
     * added to the failed targets. Either way bit 0 ends up set, so task 0 is always the source.
     */
    private void ChangeMapOnError(ByteBitmap map) {
        if (map.GetBit(0)) {
            for (int i = 1; i < map.GetSize(); i++) map.SetBit(i, true);
        } else {
            map.SetBit(0, true);
        }
    }

    private ByteBitmap PerformNextReading(long startSector, long lbCount, ByteBitmap disksReadmap, int timeOut) throws InterruptedException, ExecutionException {
        // Bit i of the returned map is set when disk i was read and its last read was not scsiOk.
        ByteBitmap newMap = new ByteBitmap(__Disks.length);
        // One read task per disk selected in the map
        ArrayList<Future<CopyBuffer>> tasks = new ArrayList<Future<CopyBuffer>>(__Disks.length);
        for (int i = 0; i < __Disks.length; i++) {
            if (disksReadmap.GetBit(i)) {
                ATADisk disk = __Disks[i];
                disk.SetByteBufferUsageMode();
                // The source read is told how many targets are still read in this range; every
                // other disk gets 1.
                if ((i == 0) && !__IsPatternComparing) {
                    // Считаем количество таргетных дисков, которые еще не проверены в текущем диапазоне
                    int targetsCount = 0;
                    for (int j = 1; j < disksReadmap.GetSize(); j++) {
                        if (disksReadmap.GetBit(j)) {
                            targetsCount++;
                        }
                    }
                    tasks.add(Read(disk, targetsCount, startSector, lbCount, timeOut));
                } else {
                    tasks.add(Read(disk, 1, startSector, lbCount, timeOut));
                }
            }
        }
        Block sectors = new Block(startSector, lbCount);
        CopyBuffer sourceBuffer = null;

        // i walks the task list and disk walks the disk array, since tasks exist only for disks
        // whose bit is set.
        for (int i = 0, disk = 0; i < tasks.size(); i++, disk++) {
            if (__Stopped) {
                return null;
            }
            Future<CopyBuffer> task = tasks.get(i);
            if (task == null) {
                AtolaLogger.WriteWarning("WaitTask: task is null");
                return null;
            }
            // The first task reads the source disk; on timeout the recovery system is started
            if (i == 0) {
                sourceBuffer = task.get();
                // A timeout or disabled device on the source starts the recovery system; if it
                // cannot recover, the whole worker is stopped.
                if ((sourceBuffer.ScsiResult() == SCSIResult.scsiTimeout) || (sourceBuffer.ScsiResult() == SCSIResult.scsiLinuxDeviceDisabled)) {
                    TimeoutRecoverySystem trs = new TimeoutRecoverySystem(__Disks[0], 0, __MaxPowerCycles, RECOVERY_TIMEOUT, 20000, this);
                    __TimeoutRecoverySystemProcess = true;
                    if (!trs.CheckTimeout((int) lbCount)) {
                        Stop();
                    }
                    __TimeoutRecoverySystemProcess = false;
                }
            } else if ((i > 0) && (__ComparingThreads.length >= i)) {
                // Target buffers go to their comparing threads; tasks exist only for mapped disks
                while (!disksReadmap.GetBit(disk)) {
                    // Skips disks not in the map so the buffer goes to the comparing thread of the
                    // disk that produced it.
                    disk++;
                }
                __ComparingThreads[disk - 1].PutBuffer(task.get(), sectors);
            }
        }
        // The source buffer is published even after a failed read; comparing threads look at its
        // SCSI result.
        if (disksReadmap.GetBit(0)) {
            __BlockToSourceBufferMap.put(sectors, sourceBuffer);
        }

        for (int i = 0; i < __Disks.length; i++) {
            if (__Stopped) {
                return null;
            }
            if (disksReadmap.GetBit(i)) {
                // The result is taken from each disk's last read result after all tasks have been
                // waited on.
                newMap.SetBit(i, !__Disks[i].LastReadResult().SCSIResult().equals(SCSIResult.scsiOk));
                if (i == 0 && !__IsPatternComparing) {
                    // Unreadable source sector: store a read error and count it for all targets
                    if (newMap.GetBit(0) && (lbCount == 1)) {
                        // Only a single unreadable source sector is recorded here, as (0, sector,
                        // sector, 1).
                        ArrayList<Long> result = new ArrayList<Long>(4);

                        result.add((long) 0);
                        result.add(startSector);
                        result.add(startSector + lbCount - 1);
                        result.add(1l);

                        // Also adds this sector to the source's count.
                        AddResults(result, lbCount, 0);
                        synchronized (__ComparisonResultsMonitor) {
                            // Comparing threads skip source-attributed groups in target mode, so
                            // each target's count gets this sector here.
                            for (int j = 1; j < __ComparedSectorsCount.length; j++) {
                                __ComparedSectorsCount[j] += 1;
                            }
                        }
                    }
                }
            }
        }
        return newMap;
    }

    private Future<CopyBuffer> Read(final ATADisk disk, final int targetsCount, final long startSector, final long lbCount, final int timeOut) {
        return UnitCore.Instance().RunAsync(
                new Callable<CopyBuffer>() {
                    @Override
                    public CopyBuffer call() throws Exception {
                        try {
                            // Runs on UnitCore's async executor; any exception becomes a scsiError
                            // buffer so the future always yields a buffer.
                            return disk.ReadSectors(targetsCount, startSector, (int) lbCount, IOMode.DMA, timeOut, false, false);
                        } catch (Exception e) {
                            return new CopyBuffer(SCSIResult.scsiError);
                        }
                    }
                }
        );
    }

    private void DetailedReading(long startSector, long lbCount, ByteBitmap disksReadMap) {
        long currentStartSector = startSector;
        long sectorsLeft = lbCount;
        // Splits like DetailedComparing: more than 256 sectors go in 256-sector pieces, otherwise
        // one sector at a time.
        lbCount = (sectorsLeft > SMALL_BLOCK_SIZE) ? SMALL_BLOCK_SIZE : 1;

        while ((sectorsLeft > 0) && CheckMaxResultsCount() && !__Stopped) {
            ByteBitmap readingSucceededMap;
            try {
                readingSucceededMap = PerformNextReading(currentStartSector, lbCount, disksReadMap, 20000);
            } catch (Exception e) {
                AtolaLogger.WriteError(e);
                return;
            }

            if (__Stopped) {
                return;
            }

            boolean readingSucceeded = (readingSucceededMap.GetMap() == 0);
            // Only failed pieces larger than one sector are split again; a failed single sector
            // has already been recorded by PerformNextReading.
            if (!readingSucceeded && lbCount > 1) {
                if (!__IsPatternComparing) {
                    ChangeMapOnError(readingSucceededMap);
                }
                DetailedReading(currentStartSector, lbCount, readingSucceededMap);
            }

            sectorsLeft -= lbCount;
            currentStartSector += lbCount;

            if (sectorsLeft < lbCount) {
                lbCount = sectorsLeft;
            }
        }
    }
    //endregion

    //region Public
    /*
     * Results come in groups of four: disk index, first LBA, last LBA and error flag
     * (0 - data mismatch, 1 - read error), followed by the number of sectors compared
     * on each disk since the previous call.
     */
    public Pair<Long[], Object[]> TakeOutAllResults() {
        synchronized (__ComparisonResultsMonitor) {
            // One count per disk is appended after the groups, e.g. 8192 compared now and 4096 at
            // the last call gives 4096.
            for (int i = 0; i < __Disks.length; i++) {
                __ComparisonResults.add(__ComparedSectorsCount[i] - __LastComparedSectorsCount[i]);
            }
            // The current counts become the base for the next call, so each call reports only new
            // sectors.
            System.arraycopy(__ComparedSectorsCount, 0, __LastComparedSectorsCount, 0, __ComparedSectorsCount.length);
            Long[] results = new Long[__ComparisonResults.size()];
            results = __ComparisonResults.toArray(results);
            __ComparisonResults.clear();
            Object[] errors = new Object[__Results.size()];
            for (int i = 0; i < __Results.size(); i++) {
                errors[i] = __Results.get(i);
            }
            __Results.clear();
            // Element 0 holds the queued log entries, element 1 whether a timeout recovery was
            // running at this moment.
            Object[] errorsAndTimeRecoverySystemProgress = new Object[2];
            errorsAndTimeRecoverySystemProgress[0] = errors;
            errorsAndTimeRecoverySystemProgress[1] = __TimeoutRecoverySystemProcess;

            return new Pair(results, errorsAndTimeRecoverySystemProgress);
        }
    }

    @Override
    public void Stop() {
        // Set before aborting so loops that wake from an aborted read see the stop at once.
        __Stopped = true;
        for (ATADisk disk : __Disks) {
            if (disk != null) {
                disk.AbortCurrentOperation();
            }
        }
        boolean anyAlive = true;
        // Pauses in 100 ms steps so comparing threads can notice __Stopped before those still
        // alive are interrupted.
        for (int loops = 2; anyAlive && loops > 0; loops--) {
            anyAlive = false;
            for (ComparingThread comparingThread : __ComparingThreads) {
                if (comparingThread != null) {
                    anyAlive = comparingThread.isAlive();
                    anyAlive = true;
                    break;
                }
            }
            Helper.ThreadSleep(100);
        }

        // Interrupting ends the sleeps in the comparing threads' wait loops.
        for (ComparingThread thread : __ComparingThreads) {
            if ((thread != null) && (thread.isAlive())) {
                thread.interrupt();
            }
        }
        // run() frees the disks' buffers as it ends; a caller waits for that, then lifts the abort
        // from the disks, which run() does not do when it had ended before this Stop
        if (Thread.currentThread() != this) {
            try {
                join();
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
            for (ATADisk disk : __Disks) {
                disk.CancelAbortCurrentOperation();
            }
        }
    }

    @Override
    public boolean IsStopped() {
        return __Stopped;
    }

    @Override
    public ReadWriteable Device() {
        return __Disks[0];
    }

    //endregion

    @Override
    public void run() {
        // Lifts any abort left by an earlier Stop so the first reads are not aborted.
        for (ATADisk disk : __Disks) {
            disk.CancelAbortCurrentOperation();
        }
        if (__IsPatternComparing) {
            __ComparingThreads = new ComparingThread[1];
            __ComparingThreads[0] = new ComparingThread(0);
            __ComparingThreads[0].start();
        } else {
            // One comparing thread per target, each created with the disk index it serves.
            __ComparingThreads = new ComparingThread[__Disks.length - 1];
            for (int i = 1; i < __Disks.length; i++) {
                __ComparingThreads[i - 1] = new ComparingThread(i);
                __ComparingThreads[i - 1].start();
            }
        }
        try {
            // Reading runs on this thread; the joins wait until every comparer has finished its
            // share of the range.
            StartReading();
            for (ComparingThread comparingThread : __ComparingThreads) {
                comparingThread.join();
            }
        } catch (InterruptedException ex) {
            AtolaLogger.Write(ex);
            return;
        } finally {
            // Marks the worker stopped even after a normal end, so IsStopped reports completion
            // and the comparing threads leave their wait loops.
            __Stopped = true;
            // Gives in-flight reads and comparers time to release buffers before every disk's copy
            // buffers are freed.
            Helper.ThreadSleep(500);
            for (ATADisk disk : __Disks) {
                disk.CancelAbortCurrentOperation();
                disk.FreeAllCopyBuffers();
            }
        }
    }
}
