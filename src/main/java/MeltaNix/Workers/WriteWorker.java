package MeltaNix.Workers;

import ATADevices.ATADeviceException;
import ATADevices.ATADisk;
import ATADevices.ReadWriteable;
import ATADevices.Threading.IDiskWorker;

import Common.AtolaLogger;
import Common.BlockWithData;
import Common.Enums.SCSIResult;
import Common.Helper;
import Common.SCSIResultWithData;

import java.util.ArrayList;
import java.util.concurrent.ArrayBlockingQueue;

public class WriteWorker extends Thread implements IDiskWorker 
{
    /**
     * Holds at most two pending blocks, so PutBlockToWriteCache blocks the producer while two
     * blocks are still unwritten.
     */
    private static final int WRITE_CACHE_MAX_CAPACITY = 2;
    private final ArrayBlockingQueue<BlockWithData> __WritingQueue;
    private final ArrayList<SCSIResultWithData> __Results;
    private final Object __ResultsMonitor;
    private volatile boolean __Stopped;
    private ATADisk __Disk;
    
    /**
     * Create a new write worker.
     * @param device the disk to write to
     */
    public WriteWorker(ATADisk device)
    {
        setName("WriteWorker " + this.getId());
        __WritingQueue = new ArrayBlockingQueue<>(WRITE_CACHE_MAX_CAPACITY);
        __Results = new ArrayList<>();
        __Disk = device;
        __ResultsMonitor = new Object();
    }
    
    /**
     * Gets a new block from the writing queue.
     * If the writing queue is empty, wait until the queue is filled
     * or the worker is stopped
     * @return the next block, or null if none is available
     */
    private BlockWithData GetBlockFromWritingQueue()
    {
        // Polls every 1 ms. Returns null only once the worker is stopped and the queue is empty.
        while(__WritingQueue.isEmpty() && !__Stopped)
        {
            Helper.ThreadSleep(1);
        }
        return __WritingQueue.poll();
    }
    
    /**
     * Get all results from the current write operations
     * and clear it
     * @return the collected results
     */
    public SCSIResultWithData[] TakeOutAllResults()
    {
        synchronized (__ResultsMonitor)
        {
            SCSIResultWithData[] result = new SCSIResultWithData[__Results.size()];
            __Results.toArray(result);
            __Results.clear();
            return result;
        }
    }
    
    /**
     * Put a block to the writing queue.
     * @param blockWithData the block with sectors to write
     */
    public void PutBlockToWriteCache(BlockWithData blockWithData)
    {
        if (__Stopped)
        {
            return;
        }
        
        try
        {
            // Blocks while the queue is full. If interrupted, the block is logged and reported
            // as aborted.
            __WritingQueue.put(blockWithData);
        }
        catch (InterruptedException ex)
        {
            AtolaLogger.WriteError(ex);
            Thread.currentThread().interrupt();
            SCSIResultWithData result = new SCSIResultWithData(SCSIResult.scsiAborted);
            result.SetLongResult(blockWithData.LBA());
            synchronized (__ResultsMonitor)
            {
                __Results.add(result);
            }
        }
    }
    
    @Override
    public void run()
    {
        BlockWithData currentBlock;
        SCSIResultWithData result = null;
        
        while (!__Stopped)
        {
            currentBlock = GetBlockFromWritingQueue();
            if (currentBlock == null)
            {
                // A null block means the worker was stopped, so the thread ends.
                return;
            }

            try
            {
                result = __Disk.WriteSectors(currentBlock.GetData(), currentBlock.LBA(), (int)currentBlock.LBCount());
                // The block's LBA is stored in the result so the caller can match each result to
                // its block.
                result.SetLongResult(currentBlock.LBA());
            }
            catch (ATADeviceException ex)
            {
                AtolaLogger.Write(ex);
                // A device exception becomes a failed result, so the caller sees it through
                // TakeOutAllResults.
                result = new SCSIResultWithData(ex);
            }
            
            synchronized(__ResultsMonitor)
            {
                __Results.add(result);
            }
            
            //If the result is not OK: stop the worker
            if (!result.SCSIResult().equals(SCSIResult.scsiOk))
            {
                __Stopped = true;
                
                if (!__WritingQueue.isEmpty())
                {
                    __WritingQueue.poll();
                }
                __WritingQueue.clear();
            }
        }
    }

    @Override
    public void Stop() 
    {
        // Clearing the queue frees space, which lets a producer blocked in put return.
        __Stopped = true;
        
        if(!__WritingQueue.isEmpty())
        {
            __WritingQueue.poll();
        }
        __WritingQueue.clear();
    }

    @Override
    public boolean IsStopped() 
    {
        return __Stopped;
    }

    @Override
    public ReadWriteable Device() 
    {
        return __Disk;
    }
}
