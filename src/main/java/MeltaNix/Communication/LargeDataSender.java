/*
 * Runs a dedicated thread that sends copy buffers, one at a time, to the router's large channel as
 * "SLD" command packets. Producers call Received, which passes successful results to a
 * CopyBufferCompressor when compression is on and otherwise calls Transfer directly. The
 * compressor is given this object as its IBlockTransferer. Transfer puts one buffer/block pair
 * into shared fields under __SendMonitor and wakes run. run sends the pair, frees the buffer,
 * clears the slot and waits again. Stop sets the flag under the same monitor and stops the
 * compressor.
 */
package MeltaNix.Communication;

import Common.AtolaLogger;
import Common.Block;
import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Common.CopyBufferCompressor;
import Common.Enums.SCSIResult;
import Common.Helper;
import Common.IBlockTransferer;
import Common.SCSIResultWithData;

import Communication.CommandPacket;
import Communication.IBlockReceivedListener;

/**
 * Sends large data blocks through the large channel of the router.
 */
public class LargeDataSender extends Thread implements IBlockReceivedListener, IBlockTransferer
{
    private final CommandPacketRouter __Router;

    /**
     * Set by Stop under __SendMonitor and read by the run loop.
     */
    private boolean __Stopped;
    /**
     * Together with __BlockToSend this is a one-entry slot, and non-null means a pair is waiting
     * to be sent.
     */
    private CopyBuffer __BufferToSend;
    private Block __BlockToSend;
    private final Object __SendMonitor;
    private boolean __CompressData;
    private CopyBufferCompressor __BufferCompressor;
    
    public LargeDataSender(CommandPacketRouter router) 
    {
        if (router == null)
            throw new IllegalArgumentException("router");
        
        setName("LargeDataSender");
        setPriority(9);
        
        __Router = router;
        __BlockToSend = null;
        __BufferToSend = null;
        __SendMonitor = new Object();
        __CompressData = false;
        __BufferCompressor = new CopyBufferCompressor(this);
    }
    
    /**
     * The packet carries the SCSI result ordinal, LBA, sector count, long result, both registers,
     * the compression flag and the buffer. The buffer is freed right after sending, so the caller
     * must not touch it afterwards.
     */
    private void Send(CopyBuffer buffer,Block block)
    {
        
        SCSIResultWithData result = buffer.Result();
        
        if (result == null)
            throw new UnsupportedOperationException("CopyBuffer.Result() == null");
        
        CommandPacket command = new CommandPacket("SLD", new Object[] {
            (byte) result.SCSIResult().ordinal(), 
            block.LBA(),(int) block.LBCount(),
            result.LongResult(),
            result.StatusRegister(),
            result.ErrorRegister(),
            buffer.IsByteBufferCompressed(),
            buffer});
        
        __Router.SendToLargeChannel(command);
        CopyBufferManager.Instance().Free(buffer);
    }
    
    @Override
    public void run()
    {
        // The compressor thread starts only when this thread starts.
        __BufferCompressor.start();
        
        while (!__Stopped)
        {
            synchronized (__SendMonitor)
            {
                if (__BufferToSend != null && __BlockToSend != null)
                    Send(__BufferToSend, __BlockToSend);

                try
                {
                    // Clearing the slot releases a Transfer call that is polling for it.
                    __BufferToSend = null;
                    __BlockToSend = null;

                    // The flag is checked while holding the monitor, so a Stop that ran earlier is
                    // not missed by wait.
                    if (!__Stopped)
                        __SendMonitor.wait();
                }
                catch (InterruptedException ex)
                {
                    AtolaLogger.WriteError(ex);
                }
            }
        }
    }

    public void Stop()
    {
        // Wakes the run loop so that it sees this flag.
        synchronized (__SendMonitor)
        {
            __Stopped = true;
            __SendMonitor.notify();
        }
        
        if (__BufferCompressor!=null)
            __BufferCompressor.Stop();
    }

    public void Received(CopyBuffer buffer,Block block)
    {
        if (buffer == null)
            throw new IllegalArgumentException("buffer");
        
        // Only results with scsiOk are compressed. Error results are sent as they are.
        if (__CompressData && buffer.Result().SCSIResult().equals(SCSIResult.scsiOk))
        {
            __BufferCompressor.Update(buffer,block);
        }
        else
        {
            Transfer(buffer,block);
        }      
    } 
    
    @Override
    public synchronized void Transfer(CopyBuffer buffer,Block block)
    {
        if (buffer == null)
            throw new IllegalArgumentException("buffer");
        
        // Polls every 100 ns until run has taken the previous pair. Because the method is
        // synchronized on this, only one caller waits at a time.
        while (__BufferToSend!=null || __BlockToSend!=null)
            Helper.ThreadSleep(0,100);
        
        synchronized (__SendMonitor)
        {
            __BufferToSend = buffer;
            __BlockToSend = block;
            __SendMonitor.notify();
        }
    }
    
    
    /**
     * Affects only Received calls made after this one.
     */
    public void SwitchCompression(boolean turnOnCompression)
    {
        __CompressData = turnOnCompression;
    }
}
