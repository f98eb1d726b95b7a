/*
 * Images a source device onto one or more targets, pass by pass, as a worker run on its own
 * thread. run prepares hashing and signature search, then repeatedly asks the remote imager for
 * the next block, reads it from the source and hands it to an asynchronous task. That task writes
 * the block to every target in parallel, updates the hashes and signatures, reports the result and
 * updates the shared ImagerState. At most one write task is outstanding, yet the next block is
 * read before the previous write is awaited. Failed reads are re-read in smaller pieces, and
 * consecutive-error actions may reset, power-cycle, reverse direction or stop. When the remote has
 * no more blocks the next pass begins; after the last pass imaging stops, the final write is
 * awaited and Finalize stops the helpers.
 */
package MeltaNix.Imaging;

import ATADevices.ATAController;
import ATADevices.ATADeviceException;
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

import DataMining.SignatureFinder;

import MeltaNix.Communication.CommandPacketRouter;
import MeltaNix.Communication.CommandPacketRouterStub;
import MeltaNix.TimeoutRecoverySystem;
import MeltaNix.UnitCore;

import Hashing.HashEngine;
import Hashing.HashType;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * Performs device imaging.
 */
public final class Imager implements IDiskWorker
{

    /**
     * Timeout for each target write, passed to WriteSectors.
     */
    private static final int WRITE_TIMEOUT = 10000;//constant, not from settings	
    /**
     * Volatile because Stop may be called from other threads. Abort, power-off, failed timeout
     * recovery and the TerminateImaging action also set it.
     */
    private volatile boolean __IsStopped;
    private volatile boolean __IsPrepared;
    private final RemoteImager __Remote;
    private final Settings __Settings;
    private final ReadWriteable __Source;
    private final ReadWriteable[] __Targets;
    /**
     * Created in Prepare and replaced on each new preparation; it stays null until Prepare runs.
     */
    private ImagerState __State;
    private HashEngine __HashEngine;
    private SignatureFinder __SignatureFinder;
    private final Object __SignatureFinderLock;
    /**
     * Status read after the most recent failed read. It is attached to the log lines for errors.
     */
    private ATAStatus __LastErrorStatus = ATAStatus.ReadyStatus();
    /**
     * Reused list of per-target write futures. It is only touched inside WriteBlock, which runs in
     * the single outstanding image task.
     */
    ArrayList<Future<SCSIResult>> __WritingTasks;

    /**
     * Creates new instance of Imager class.
     *
     * @param router router for communication setup
     * @param settings parameters for this imaging process
     * @param controllers controllers through which image source is accessed
     */
    public Imager(CommandPacketRouter router, Settings settings, ATAController[] controllers)
    {
        Preconditions.checkNotNull(router);
        Preconditions.checkNotNull(settings);
        Preconditions.checkNotNull(controllers);

        // A stub router selects the mock remote, which also receives the settings.
        __Remote = (router instanceof CommandPacketRouterStub)
                ? new RemoteImagerMock(router, settings) : new RemoteImager(router);

        __Settings = settings;

        __Source = ImagingHelper.GetSource(controllers, settings);
        __Targets = ImagingHelper.GetTargets(controllers, settings);
        __IsPrepared = false;
        __SignatureFinderLock = new Object();
    }

    /**
     * Clears __IsPrepared, so a later run prepares again with a fresh ImagerState.
     */
    private void Finalize()
    {
        if (__SignatureFinder != null)
            __SignatureFinder.Stop();

        if (__HashEngine != null)
            __HashEngine.Stop();

        __IsPrepared = false;
    }

    private boolean ProceedToNextPass()
    {
        try
        {
            // Uses the same test as IsLastPass. With 3 passes, pass index 2 gives 2+1>=3, so no
            // pass follows it.
            if (__State.PassNumber() + 1 >= __Settings.Passes().length)
                return false;

            __State.ProceedToNextPass(__Settings);
            __Remote.OnProceedToNextPass();

            return true;
        }
        catch (Throwable ex)
        {
            AtolaLogger.WriteError(ex);

            return false;
        }
    }

    /**
     * A null task happens when the very first search finds no block. task.get rethrows a task
     * failure as ExecutionException.
     */
    private void WaitTask(Future<SCSIResult> task) throws InterruptedException, ExecutionException
    {
        if (task == null)
        {
            AtolaLogger.WriteWarning("WaitTask: task is null");

            return;
        }

        task.get();
    }

    /**
     * Runs inside the image task: it starts one write per target, hashes while the writes run,
     * then waits for all of them.
     */
    private SCSIResult WriteBlock(final Block block, final CopyBuffer buffer)
    {
        if (__WritingTasks == null)
            __WritingTasks = new ArrayList<Future<SCSIResult>>(__Targets.length);
        else
            __WritingTasks.clear();

        for (int i = 0; i < __Targets.length; i++)
        {
            final ReadWriteable device = __Targets[i];
            Future<SCSIResult> task = UnitCore.Instance().RunAsync(new Callable<SCSIResult>()
            {

                @Override
                public SCSIResult call() throws Exception
                {
                    SCSIResultWithData result = device.WriteSectors(buffer,
                            block.LBA(), block.LBCountAsInt(), WRITE_TIMEOUT);

                    return result.SCSIResult();
                }
            });

            __WritingTasks.add(task);
        }

        // The hash covers 512 bytes per sector, e.g. 8 sectors give 4096 bytes. It is updated
        // before the write outcome is known, which is why a failed write rolls the hash back
        // below.
        if (__Settings.IsHashingEnabled())
            __HashEngine.Update(buffer, block.LBCountAsInt() * 512);

        SCSIResult result;

        try
        {
            WaitAllTasks(__WritingTasks);

            // Yields the first non-ok result in target order, or scsiOk.
            result = GetAllTasksResult(__WritingTasks);
        }
        catch (Throwable ex)
        {
            // Any exception from a write task marks the whole block as scsiError.
            AtolaLogger.WriteError(ex);

            result = SCSIResult.scsiError;
        }

        if (result == SCSIResult.scsiOk)
        {
            if (__Settings.AnalyseSignatures())
            {
                // Signatures are searched only in data that every target accepted.
                // WaitWhileProcessing blocks so the search ends before ImageBlock frees the
                // buffer.
                __SignatureFinder.Find(buffer, block.LBA());
                __SignatureFinder.WaitWhileProcessing();
            }
        }
        else
        {
            if (__Settings.IsHashingEnabled())
                __HashEngine.RollbackState();
        }

        return result;
    }
    
    private boolean IsHashingUsedAnyhow()
    {
        // An E01 file target counts as hashing even when the hashing setting is off.
        return __Settings.IsHashingEnabled() || HasE01Target();
    }   
    
        private boolean HasE01Target()
        {
            for (ReadWriteable target : __Targets)
                if (target!=null 
                        && target instanceof RemoteTarget 
                        && ((RemoteTarget)target).IsE01File())
                    return true;

            return false;
        }

    /**
     * Decides whether a failed read's buffer is filled with the unreadable pattern. On the last
     * pass, a 1-sector re-read is filled if pattern fill or any hashing applies, while a larger
     * block is filled only with pattern fill and no hashing. For example, with both on, a failed
     * 8-sector block is left unfilled but a failed 1-sector re-read is filled. Earlier passes
     * follow the pattern setting alone.
     */
    private boolean MustBlockBeWritten(int sectorCount, boolean isBlockBeingReRead)
    {
        if (IsLastPass())
        {
            return sectorCount == 1 ? (isBlockBeingReRead && (__Settings.FillWithUnreadablePattern() || IsHashingUsedAnyhow())) : (__Settings.FillWithUnreadablePattern() && !IsHashingUsedAnyhow());
        }

        return __Settings.FillWithUnreadablePattern();
    }

    private boolean IsLastPass()
    {
        return __State.PassNumber() + 1 >= __Settings.Passes().length;
    }

    private SCSIResult GetAllTasksResult(ArrayList<Future<SCSIResult>> tasks) 
            throws ExecutionException, InterruptedException
    {
        for (int i = 0; i < tasks.size(); i++)
        {
            Future<SCSIResult> task = tasks.get(i);

            if (task.isCancelled() || !task.isDone() || task.get() != SCSIResult.scsiOk)
                return task.get();
        }

        return SCSIResult.scsiOk;
    }

    /**
     * Blocks until every write finishes; a failed write surfaces here as ExecutionException.
     */
    private void WaitAllTasks(ArrayList<Future<SCSIResult>> tasks) 
            throws InterruptedException, ExecutionException
    {
        for (int i = 0; i < tasks.size(); i++)
            tasks.get(i).get();
    }

    private CopyBuffer ReadBlock(Block block, boolean performReread) 
            throws ATADeviceException
    {
        __State.SetBlock(block);

        CopyBuffer result = ReadSectors(block, false);

        // Aborted reads are returned unchanged, so they are neither logged, re-read nor filled;
        // ReadSectors has already stopped imaging for them.
        if (result.ScsiResult() == SCSIResult.scsiOk || result.ScsiResult() == SCSIResult.scsiAborted)
        {
            return result;
        }

        // Read-long is tried only when re-reading a single sector on the last pass. The failed
        // buffer is freed before the second read replaces it.
        if (performReread && __Settings.UseReadLong()
                && IsLastPass() && block.LBCount() == 1)
        {

            CopyBufferManager.Instance().Free(result);

            result = ReadSectors(block, true);

            if (result.ScsiResult() == SCSIResult.scsiOk)
            {
                __State.AddLogLine(new IntermediateResult(block.LBA(),
                        block.LBCountAsInt(),
                        result.ScsiResult(), __LastErrorStatus));

                return result;
            }
        }

        // A re-read piece is always logged. An initial failed read is logged only when no re-read
        // of it will follow.
        boolean logError = performReread || CalculateReReadCount(block, result.ScsiResult()) == 0;

        if (logError)
        {
            __State.AddLogLine(new IntermediateResult(block.LBA(),
                    block.LBCountAsInt(),
                    result.ScsiResult(), __LastErrorStatus));
        }

        FillBufferIfNecessary(result, block.LBCountAsInt(), performReread);

        return result;
    }

    /**
     * Abort or source power-off stops imaging. Any other failure records the device status, then
     * runs the timeout handling.
     */
    private CopyBuffer ReadSectors(Block block, boolean useReadLong) 
            throws ATADeviceException
    {
        CopyBuffer result = __Source.ReadSectors(block, Pass().IOMode(), Pass().Timeout(), useReadLong);

        SCSIResult res = result.ScsiResult();

        if (res == SCSIResult.scsiOk)
            return result;
        else if (res == SCSIResult.scsiAborted || res == SCSIResult.sourcePowerOff)
        {
            __IsStopped = true;
            return result;
        }

        __LastErrorStatus = ReadStatus();

        CheckTimeout(res, block);

        return result;
    }

    private boolean CheckTimeout(SCSIResult readResult, Block block)
    {
        if (readResult != SCSIResult.scsiTimeout)
            return true;

        // Built from the current consecutive power-cycle count and the settings; the state is
        // passed so the recovery system can log.
        TimeoutRecoverySystem system = CreateTimeoutRecoverySystem();

        // If recovery gives up, the timed-out block is logged and imaging stops.
        if (!system.CheckTimeout(block.LBCountAsInt()))
        {

            __State.AddLogLine(new IntermediateResult(block.LBA(),
                    block.LBCountAsInt(),
                    readResult, __LastErrorStatus));

            __IsStopped = true;

            return false;
        }

        return true;
    }

    private TimeoutRecoverySystem CreateTimeoutRecoverySystem()
    {
        return new TimeoutRecoverySystem(__Source, __State.ConsecutivePowerCycles(),
                __Settings.MaxConsecutivePowerCycles(),
                __Settings.GlobalWaitReadyTimeout(),
                __Settings.GlobalWaitReadyTimeout(), __State);
    }

    private ATAStatus ReadStatus()
    {
        return __Source.Channel().ReadStatusImmediate(__Source.Location());
    }

    private Pass Pass()
    {
        // Guards against indexing past the configured passes.
        if (__State.PassNumber() >= __Settings.Passes().length)
            throw new IllegalStateException("Incorrect pass number: " + __State.PassNumber());

        return __Settings.Passes()[__State.PassNumber()];
    }

    private void FillBufferIfNecessary(CopyBuffer buffer, int sectorCount, boolean isBlockBeingReRead)
    {
        if (buffer.ScsiResult() != SCSIResult.scsiOk && MustBlockBeWritten(sectorCount, isBlockBeingReRead))
        {
            // Fills the whole buffer, from sector 0 up to sectorCount, at 512 bytes per sector.
            Helper.FillCopyBufferWithPattern(buffer, new Block(0, sectorCount),
                    512,
                    FillType.Pattern, __Settings.UnreadablePattern());
        }
    }

    /**
     * The returned future yields the write result. The state update and the buffer release run in
     * finally, so they happen even when writing throws; both the state and the remote get the read
     * result, not the write result.
     */
    private Future<SCSIResult> ImageBlock(final Block block, final CopyBuffer buffer)
    {
        return UnitCore.Instance().RunAsync(new Callable<SCSIResult>()
        {
            @Override
            public SCSIResult call()
            {
                SCSIResult result = SCSIResult.scsiError;

                try
                {
                    result = WriteBlock(block, buffer);
                    __Remote.BlockProcessed(buffer.ScsiResult(),
                            block.LBA(), block.LBCount());
                }
                finally
                {
                    __State.Update(buffer.ScsiResult(), block);
                    CopyBufferManager.Instance().Free(buffer);
                }

                return result;
            }
        });
    }

    private void PerformErrorActions(CopyBuffer buffer)
    {
        // Reads that succeeded or were aborted do not count toward error actions.
        if (__Settings.ErrorActions() == null
                || (buffer.ScsiResult() == SCSIResult.scsiOk
                || buffer.ScsiResult() == SCSIResult.scsiAborted))
            return;

        // Adds one because State.Update for this block runs later, in the image task.
        int currentErrors = __State.ConsecutiveErrors() + 1;

        for (int i = 0; i < __Settings.ErrorActions().length; i++)
        {
            ConsecutiveErrorAction errorAction = __Settings.ErrorActions()[i];

            // An action with ErrorCount 5 fires on the 5th, 10th, 15th consecutive error, and so
            // on. Actions run in array order.
            if (currentErrors % errorAction.ErrorCount() == 0)
            {
                switch (errorAction.Action())
                {
                    case ResetDevice:
                        __Source.Reset();
                        __Source.WaitRDY(__Settings.GlobalWaitReadyTimeout());
                        __State.OnReset();
                        break;

                    case TerminateImaging:
                        __IsStopped = true;
                        // Returns at once, so later actions in the array are skipped.
                        return;

                    case PowerCycle:
                        TimeoutRecoverySystem system = CreateTimeoutRecoverySystem();
                        system.MakePowerCycle(currentErrors);
                        __State.OnPowerCycle();
                        break;

                    case ChangeImagingDirection:
                        __State.ReverseDirection();
                        break;

                    default:
                        throw new UnsupportedOperationException(errorAction.toString());
                }
            }
        }
    }

    /**
     * Returns how many sectors to read next inside a failed block, where 0 means no re-read. On
     * the last pass the size is 1 after a failure, or up to 128 after a success: a 256-sector
     * block with 200 sectors processed and an ok last read gives min(128, 56) = 56. On earlier
     * passes the block is re-read in JumpSectors pieces, but only when the maximum block size
     * exceeds JumpSectors.
     */
    private int CalculateReReadCount(Block block, SCSIResult lastReadResult)
    {
        long sectorsLeft = block.LBCount() - __State.BlockSectorsProcessed();

        if (IsLastPass())
        {
            final int LARGE_BLOCK = 128;

            return lastReadResult == SCSIResult.scsiOk ? (int) Math.min(LARGE_BLOCK, sectorsLeft) : 1;
        }
        else if (__State.MaxBlockSize() > __State.JumpSectors())
        {
            return (int) Math.min(__State.JumpSectors(), sectorsLeft);
        }

        return 0;
    }

    private boolean IsBlockProcessed(Block block)
    {
        // BlockSectorsProcessed grows only in the image tasks, so this turns true once the writes
        // have accounted for every sector.
        return __State.BlockSectorsProcessed() >= block.LBCount();
    }

    /**
     * When the remote has no block, the method waits for the outstanding write, advances the pass
     * and searches again. If no pass is left it stops the imager and returns null; run checks
     * __IsStopped before using the result.
     */
    private Block FindNextBlock(Future<SCSIResult> targetTask) throws InterruptedException, ExecutionException
    {
        Block nextBlock = __Remote.FindNextBlock(__State.isReverseDirection());

        while (nextBlock == null)
        {
            this.WaitTask(targetTask);

            // pass finished
            __State.AddLogLine(new IntermediateResult((byte) 10));
            boolean done = ProceedToNextPass();

            if (!done)
            {
                this.Stop();

                break;
            }

            nextBlock = __Remote.FindNextBlock(__State.isReverseDirection());
        }

        return nextBlock;
    }

    int FacedErrors()
    {
        return __Remote.FacedErrors();
    }

    /**
     * Returns checksum of processed data.
     *
     * @param hashType hash type
     * @return checksum of processed data.
     */
    public String GetChecksum(HashType hashType)
    {
        Preconditions.checkNotNull(hashType);

        // __HashEngine exists only after Prepare ran with hashing enabled.
        return __HashEngine.GetChecksum(hashType);
    }

    /**
     * Prepares imager for running
     */
    public void Prepare()
    {
        // Repeated calls do nothing until Finalize clears the flag.
        if (__IsPrepared)
            return;

        __State = new ImagerState();

        // The remote needs the state before run starts asking it for blocks.
        __Remote.SetImagerState(__State);

        if (__Settings.IsHashingEnabled())
        {
            __HashEngine = new HashEngine(__Settings.HashTypes());
            __HashEngine.Start();
        }

        if (__Settings.AnalyseSignatures())
        {
            __SignatureFinder = new SignatureFinder(__Settings.SignatureTree(), __SignatureFinderLock);
            __SignatureFinder.start();
        }

        __IsPrepared = true;
    }

    /**
     * Stops imager
     */
    @Override
    public void Stop()
    {
        __IsStopped = true;
    }

    @Override
    public boolean IsStopped()
    {
        return __IsStopped;
    }

    /**
     * Gets source device
     *
     * @return source device
     */
    @Override
    public ReadWriteable Device()
    {
        return __Source;
    }

    /**
     * Starts imaging
     */
    @Override
    public void run()
    {
        try
        {
            if (!__IsPrepared)
                Prepare();

            // Always begins at pass 0 and loads that pass's settings into the state.
            __State.StartPass(__Settings, 0);

            Future<SCSIResult> targetTask = null;

            while (!__IsStopped)
            {
                Block nextBlock = FindNextBlock(targetTask);

                if (__IsStopped)
                    break;

                // The inner loop ends once the write tasks have accounted for all of this block's
                // sectors.
                __State.ClearBlockSectorsProcessed();
                // This read runs before the previous write task is awaited, so reading overlaps
                // writing.
                CopyBuffer buffer = ReadBlock(nextBlock, false);

                SCSIResult nextBlockResult = buffer.ScsiResult();
                SCSIResult lastReadResult = nextBlockResult;

                // Cursor that moves through a failed block as its pieces are re-read.
                long reReadLba = nextBlock.LBA();

                while (!IsBlockProcessed(nextBlock))
                {
                    if (targetTask != null)
                        WaitTask(targetTask);

                    if (__IsStopped || IsBlockProcessed(nextBlock))
                        break;

                    Block block;

                    if (nextBlockResult == SCSIResult.scsiOk)
                    {
                        // A good block goes out as a single task, after which the block counts as
                        // fully processed.
                        block = nextBlock;
                    }
                    else
                    {
                        int reReadCount = CalculateReReadCount(nextBlock, lastReadResult);

                        if (reReadCount > 0)
                        {
                            // A buffer already handed to a write task is freed by that task.
                            if (buffer != null)
                                CopyBufferManager.Instance().Free(buffer);

                            block = new Block(reReadLba, reReadCount);
                            buffer = ReadBlock(block, true);
                            lastReadResult = buffer.ScsiResult();

                            // A failed piece that still needs splitting is read again from the
                            // same LBA, and the next count is recomputed. For example, on the last
                            // pass a failed 128-sector piece leads to a 1-sector read, which is
                            // then imaged whatever its result.
                            if (!NoMoreNeedToReRead(buffer, reReadCount))
                            {
                                continue;
                            }

                            reReadLba += reReadCount;
                        }
                        else
                            block = nextBlock;

                        PerformErrorActions(buffer);
                    }

                    if (__IsStopped)
                        break;

                    targetTask = ImageBlock(block, buffer);
                    // The task now owns the buffer and frees it.
                    buffer = null;
                }
            }

            // The last write must finish before Finalize stops the hash engine and the signature
            // finder.
            WaitTask(targetTask);
        }
        catch (Throwable ex)
        {
            AtolaLogger.WriteCritical(ex);
        }
        finally
        {
            Finalize();
        }
    }

    /**
     * Splitting stops once a piece reads ok, is down to 1 sector, or, before the last pass, is
     * smaller than the maximum block size.
     */
    private boolean NoMoreNeedToReRead(CopyBuffer buffer, int reReadCount)
    {
        return buffer.ScsiResult() == SCSIResult.scsiOk
                || reReadCount == 1 || (!IsLastPass() && reReadCount < __State.MaxBlockSize());
    }

    /**
     * Gets current state of imager.
     *
     * @return current state of imager.
     */
    public ImagerState State()
    {
        return __State;
    }
}
