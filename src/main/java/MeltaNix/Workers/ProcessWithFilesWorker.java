/*
 * Runs as a disk thread that takes queued file descriptions, reads each file's sector ranges from
 * the disk and feeds the data to the configured file processors, such as a hash calculator. Each
 * finished file becomes a ProcessedFile that callers collect in batches through TakeOutResults.
 * The pending queue and the result list are shared with caller threads and guarded by one monitor.
 * Callers create the worker, start the thread, then add files and poll results. Stop ends the
 * loop, and the processors are finished and the disk's copy buffers freed on the worker thread.
 */
package MeltaNix.Workers;

import ATADevices.ATADeviceException;
import ATADevices.ATADisk;
import ATADevices.Enums.IOMode;
import ATADevices.ReadWriteable;
import ATADevices.Threading.IDiskWorker;

import Common.AtolaLogger;
import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Common.Enums.ProcessWithFilesType;
import Common.Enums.SCSIResult;
import Common.Helper;
import Common.ProcessedFile;

import MeltaNix.FileProcessors.CalculateHashFileProcessor;
import MeltaNix.FileProcessors.IFileProcessor;

import Hashing.HashType;

import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.Uninterruptibles;

import java.util.ArrayList;

public class ProcessWithFilesWorker extends Thread implements IDiskWorker
{
    private final ATADisk __Disk;
    private volatile boolean __IsStopped;
    /**
     * Each entry holds the file size first, followed by pairs of start sector and sector count.
     */
    private final ArrayList<Long[]> __FilesToProcess;
    private final ArrayList<ProcessedFile> __ProcessedFiles;
    private final ArrayList<IFileProcessor> __FileProcessors;
    /**
     * Guards both the pending queue and the result list, because callers add files and take
     * results from other threads.
     */
    private final Object __ResultsMonitor;
    
    /**
     * A longer range is read in chunks of at most this many sectors.
     */
    private static final int MAX_READ_SECTOR_COUNT = 4096;
    /**
     * Caps how many results one TakeOutResults call returns.
     */
    private static final int MAX_FILES_TO_SEND = 25;
    /**
     * Checked before each chunk read. While it is set, reading pauses and polls every 100 ms until
     * it is cleared or the worker is stopped.
     */
    private volatile boolean __IsSuspended;
    
    public ProcessWithFilesWorker(ATADisk disk, int workerId, ProcessWithFilesType processType, 
            int[] fileProcessAdditionalArguments)
    {
        Preconditions.checkNotNull(disk);
        Preconditions.checkNotNull(processType);
        Preconditions.checkNotNull(fileProcessAdditionalArguments);

        __FileProcessors = new ArrayList<>();
        __ProcessedFiles = new ArrayList<>();
        __FilesToProcess = new ArrayList<>();
        setName("ProcessWithFilesWorker - " + workerId);
        __Disk = disk;
        __ResultsMonitor = new Object();
        
        // Builds the processor list from the process type. For CalculateHash, the first extra
        // argument selects the hash type.
        AddFileProcessors(processType, workerId, fileProcessAdditionalArguments);
    }
    
    @Override
    public void Stop() 
    {
        __IsStopped = true;
        // Only run() finishes the processors and frees the disk's buffers as it ends; another
        // caller waits for that.
        if (Thread.currentThread() != this)
            Uninterruptibles.joinUninterruptibly(this);
        else
            Finish();
    }

    @Override
    public boolean IsStopped() 
    {
        return __IsStopped;
    }

    @Override
    public ReadWriteable Device() 
    {
        return __Disk;
    }
    
    /**
     * Appends to the end of the queue. The worker takes files from the head, so they are processed
     * in the order they were added.
     */
    public void AddFilesToProcessList(ArrayList<Long[]> filesToProcess)
    {
        Preconditions.checkNotNull(filesToProcess);

        synchronized (__ResultsMonitor)
        {
            __FilesToProcess.addAll(filesToProcess);
        }
    }
    
    public void Suspend()
    {
        __IsSuspended = true;
    }
    
    public void Resume()
    {
        __IsSuspended = false;
    }
    
    /**
     * Only reached through Stop on the worker's own thread, after StartProcess has returned.
     */
    private void Finish()
    {
        for (int i = 0; i < __FileProcessors.size(); i++)
        {
            __FileProcessors.get(i).Finish();
        }
        __Disk.FreeAllCopyBuffers();
    }
    
    /**
     * Walks every range of one file in order, reading each range in chunks and passing each chunk
     * to the processors. It stops at the first failed read or on Stop, then builds a ProcessedFile
     * from the processors' results.
     */
    public static ProcessedFile ProcessFile(Long[] fileRanges, CopyBuffer currentDiskCopyBuffer, ProcessWithFilesWorker worker) throws ATADeviceException
    {
        Preconditions.checkNotNull(fileRanges);
        Preconditions.checkNotNull(worker);
        
        boolean isReadingOk = true;
        long currentFileSize = fileRanges[0];
        long filePartsLength = 0;
        // Starts at index 1 and steps by two because index 0 holds the size. For example, [5000,
        // 100, 10] means 10 sectors starting at sector 100.
        for (int rangesIterator = 1; rangesIterator < fileRanges.length && !worker.__IsStopped && isReadingOk; rangesIterator += 2)
        {
            //Get the current range start sector
            long currentSectorAddress = fileRanges[rangesIterator];
            int currentProcessingRangeSize = (int)fileRanges[rangesIterator + 1].longValue();
            int currentReadSectorsCount;
            
            while (currentProcessingRangeSize > 0)
            {
                // A range of 10000 sectors is read as 4096, 4096 and then 1808 sectors.
                currentReadSectorsCount = ((currentProcessingRangeSize > MAX_READ_SECTOR_COUNT) ?
                        MAX_READ_SECTOR_COUNT : currentProcessingRangeSize);
                
                if (worker.__IsStopped)
                {
                    break;
                }
                
                while (worker.__IsSuspended && !worker.__IsStopped)
                {
                    Helper.ThreadSleep(100);
                }
                
                currentDiskCopyBuffer = worker.__Disk.ReadSectorsIgnoringDiskMode(currentSectorAddress,
                        currentReadSectorsCount, IOMode.DMA, 20000, worker.__FileProcessors.size());
                currentProcessingRangeSize -= currentReadSectorsCount;
                currentSectorAddress += currentReadSectorsCount;
                
                // A failed read frees the buffer and ends both loops, and the file is reported as
                // failed.
                isReadingOk = currentDiskCopyBuffer.Result().SCSIResult().equals(SCSIResult.scsiOk);
                
                if (isReadingOk)
                {
                    for (IFileProcessor fp : worker.__FileProcessors)
                    {
                        if (worker.__IsStopped)
                        {
                            CopyBufferManager.Instance().Free(currentDiskCopyBuffer);
                            break;
                        }
                        else
                        {
                            int currentSizeToAdd = currentDiskCopyBuffer.Size();
                            // Trims the last chunk so the processors never see bytes past the file
                            // size. For example, with 4608 bytes already added, a 512-byte chunk
                            // and a size of 5000, only 392 bytes are passed.
                            if ((filePartsLength + currentSizeToAdd) > currentFileSize)
                            {
                                currentSizeToAdd = (int)(currentFileSize - filePartsLength);
                            }
                            
                            fp.AddNewData(currentDiskCopyBuffer, currentSizeToAdd);
                            filePartsLength += currentSizeToAdd;
                        }
                    }
                }
                else
                {
                    CopyBufferManager.Instance().Free(currentDiskCopyBuffer);
                    break;
                }
            }
        }
        
        // Identifies the file by its first range's start sector. It is marked failed when any read
        // did not return scsiOk.
        ProcessedFile currentFile = new ProcessedFile(fileRanges[1], !isReadingOk, 
                worker.__FileProcessors.size(), currentFileSize);
        
        // Collects each processor's result and then clears the processor, so it starts empty for
        // the next file.
        for (IFileProcessor fp : worker.__FileProcessors)
        {
            if (worker.__IsStopped)
            {
                break;
            }

            currentFile.AddResult(fp.GetResultType(), fp.GetResult());
            fp.Clear();
        }
        
        return currentFile;
    }

    @Override
    public void run()
    {
        // Processors must be started before any data reaches them. The final Stop runs on this
        // thread, so it calls Finish instead of joining itself.
        for (IFileProcessor fp : __FileProcessors)
        {
            fp.Start();
        }
        StartProcess();
        
        Stop();
    }
    
    private void StartProcess()
    {
        CopyBuffer currentDiskCopyBuffer = null;
        Long[] fileRange = null;
        ProcessedFile currentFile;
        
        while (!__IsStopped)
        {
            try
            {
                // Polls every 100 ms while the queue is empty. Stopping at this point leaves
                // through the return below.
                while (__FilesToProcess.isEmpty())
                {
                    if (__IsStopped)
                    {
                        __Disk.ClearByteBufferUsageMode();
                        return;
                    }
                    
                    Helper.ThreadSleep(100);
                }
                
                synchronized (__ResultsMonitor)
                {
                    // The file stays at the head of the queue while it is processed. If processing
                    // throws, the entry is dropped and the processors start over.
                    fileRange = __FilesToProcess.get(0);
                }
                
                currentFile = ProcessFile(fileRange, currentDiskCopyBuffer, this);
                
                // If the worker was stopped in the middle of a file, the partial result is
                // discarded and the entry stays queued.
                if (!__IsStopped)
                {
                    synchronized (__ResultsMonitor)
                    {
                        __ProcessedFiles.add(currentFile);
                        __FilesToProcess.remove(fileRange);
                    }
                }
            }
            catch(Throwable ex)
            {
                // The failing entry is removed so that the same file does not throw again on the
                // next pass.
                AtolaLogger.Write(ex);
                synchronized (__ResultsMonitor)
                {
                    __FilesToProcess.remove(fileRange);
                }
                for (IFileProcessor fp : __FileProcessors)
                    fp.Clear();
                
                if (currentDiskCopyBuffer != null)
                {
                    CopyBufferManager.Instance().Free(currentDiskCopyBuffer);
                }
            }
        }
        
        __Disk.ClearByteBufferUsageMode();
    }
    
    private void AddFileProcessors(ProcessWithFilesType processType, int workerId, 
            int[] fileProcessAdditionalArguments)
    {
        Preconditions.checkNotNull(fileProcessAdditionalArguments);
        Preconditions.checkNotNull(processType);
        
        switch (processType)
        {
            case CalculateHash:
            {
                // The argument is used as an index into HashType.values(), so it must be within
                // that array's bounds.
                __FileProcessors.add(new CalculateHashFileProcessor(workerId, 
                        HashType.values()[(fileProcessAdditionalArguments[0])]));
                break;
            }
            default:
            {
                throw new IllegalArgumentException("Invalid process with file type: " + processType.toString());
            }
        }
    }
    
    /**
     * Returns the oldest results first, at most MAX_FILES_TO_SEND of them, and removes them from
     * the list. Results beyond the cap stay for the next call, and an empty list is returned when
     * none are ready.
     */
    public ArrayList<ProcessedFile> TakeOutResults()
    {
        synchronized (__ResultsMonitor)
        {
            ArrayList<ProcessedFile> result = new ArrayList<>();
            
            for (int i = 0; i < MAX_FILES_TO_SEND && __ProcessedFiles.size() > i; i++)
            {
                result.add(__ProcessedFiles.get(i));
            }
            
            __ProcessedFiles.removeAll(result);
            
            return result;
        }
    }
}
