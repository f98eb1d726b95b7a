/*
 * Holds the mutable state of one imaging run, shared by the Imager's reading thread and its write
 * tasks: the current pass settings, progress within the current block, error and recovery
 * counters, and a log of intermediate results. StartPass or ProceedToNextPass must run before the
 * pass-derived getters are meaningful; both copy the chosen Pass through ApplySettings. Each
 * imaged piece calls Update, which adds its sectors and resets or raises the consecutive counters.
 */
package MeltaNix.Imaging;

import ATADevices.Enums.IOMode;
import ATADevices.IntermediateResult;

import Common.ATAStatus;
import Common.Block;
import Common.Enums.SCSIResult;

import MeltaNix.Loggable;

import com.google.common.base.Preconditions;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Stores information about current state of Imager
 */
class ImagerState implements Loggable
{
    private int __MaxBlockSize;
    private int __Timeout;
    private IOMode __IoMode;
    private int __JumpSectors;
    /**
     * ReverseDirection can flip this during a pass; the next ApplySettings restores the pass
     * value.
     */
    private boolean __IsReverseDirection;
    private boolean __DisableReadLookAhead;
    private int __ConsecutivePowerCycles;
    /**
     * Only error and timeout results raise this counter, and a success resets it to zero.
     */
    private int __ConsecutiveErrors;
    private int __ResetCount;
    /**
     * Together with __ResetCount, this is a running total that no method resets.
     */
    private int __PowerCycleCount;
    private ConcurrentLinkedQueue<IntermediateResult> __Log;
    private int __PassNumber;
    /**
     * Volatile because write tasks update it through Update while the reading thread reads it.
     */
    private volatile int __BlockSectorsProcessed;
    private Block __Block;

    /**
     * __PassNumber must already index a valid pass.
     */
    private void ApplySettings(Settings settings)
    {
        Pass pass = settings.Passes()[__PassNumber];

        __MaxBlockSize = pass.MaxBlockSize();
        __DisableReadLookAhead = pass.DisableReadLookAhead();
        __Timeout = pass.Timeout();
        __IoMode = pass.IOMode();
        __IsReverseDirection = pass.IsReverseDirection();
        __JumpSectors = pass.JumpSectors();
    }

    private void OnReadSuccess()
    {
        __ConsecutivePowerCycles = 0;
        __ConsecutiveErrors = 0;
    }

    Block Block()
    {
        return __Block;
    }

    void SetBlock(Block lastBlock)
    {
        Preconditions.checkNotNull(lastBlock);

        __Block = lastBlock;
    }

    int MaxBlockSize()
    {
        return __MaxBlockSize;
    }

    int Timeout()
    {
        return __Timeout;
    }

    IOMode IoMode()
    {
        return __IoMode;
    }

    int JumpSectors()
    {
        return __JumpSectors;
    }

    boolean isReverseDirection()
    {
        return __IsReverseDirection;
    }

    boolean DisableReadLookAhead()
    {
        return __DisableReadLookAhead;
    }

    int PassNumber()
    {
        return __PassNumber;
    }

    int ConsecutivePowerCycles()
    {
        return __ConsecutivePowerCycles;
    }

    int ConsecutiveErrors()
    {
        return __ConsecutiveErrors;
    }
    
    void StartPass(Settings settings, int passNumber)
    {
        Preconditions.checkNotNull(settings);
        Preconditions.checkArgument(passNumber>=0);
        // Requires passNumber to be less than the number of passes.
        Preconditions.checkArgument(settings.Passes().length>=passNumber+1);
        
        __PassNumber = passNumber;
        ApplySettings(settings);
    }

    void ProceedToNextPass(Settings settings)
    {
        Preconditions.checkNotNull(settings);
        // Throws on the last pass; Imager checks this beforehand.
        Preconditions.checkArgument(settings.Passes().length > __PassNumber + 1);

        __PassNumber++;
        
        ApplySettings(settings);
    }

    int BlockSectorsProcessed()
    {
        return __BlockSectorsProcessed;
    }

    void OnPowerCycleMade()
    {
        __ConsecutivePowerCycles++;
    }

    void ClearBlockSectorsProcessed()
    {
        __BlockSectorsProcessed = 0;
    }

    void Update(SCSIResult result, Block block)
    {
        Preconditions.checkNotNull(block);
        Preconditions.checkNotNull(result);

        // Failed pieces count as processed too, so a block's loop ends even when every read of it
        // failed.
        __BlockSectorsProcessed += block.LBCountAsInt();

        if (result == SCSIResult.scsiOk)
        {
            OnReadSuccess();
        }
        else
        {
            // Other non-ok results, such as aborted, leave the counter unchanged.
            if (result == SCSIResult.scsiError
                    || result == SCSIResult.scsiTimeout)
            {
                __ConsecutiveErrors++;
            }
        }
    }

    /**
     * Returns a snapshot and does not clear the log. The queue exists only after the first
     * AddLogLine; before it the snapshot is empty.
     */
    IntermediateResult[] FlushLog()
    {
        if (__Log == null)
            return new IntermediateResult[0];

        return __Log.toArray(new IntermediateResult[__Log.size()]);
    }

    @Override
    public synchronized void AddLogLine(IntermediateResult result)
    {
        Preconditions.checkNotNull(result);

        if (__Log == null)
            __Log = new ConcurrentLinkedQueue<IntermediateResult>();

        __Log.add(result);
    }

    @Override
    public void AddLogLine(byte infoCode, int sectorCount)
    {
        // Records a timeout entry with a ready status and the given info code.
        AddLogLine(new IntermediateResult(sectorCount, SCSIResult.scsiTimeout, ATAStatus.ReadyStatus(), infoCode));
    }

    void ReverseDirection()
    {
        __IsReverseDirection = !__IsReverseDirection;
    }

    void DecreaseConsecutiveErrors()
    {
        // The counter never drops below zero.
        if (__ConsecutiveErrors == 0)
            return;

        __ConsecutiveErrors--;
    }

    void OnReset()
    {
        __ResetCount++;
    }

    void OnPowerCycle()
    {
        __PowerCycleCount++;
    }

    int ResetCount()
    {
        return __ResetCount;
    }

    int PowerCycleCount()
    {
        return __PowerCycleCount;
    }
}
