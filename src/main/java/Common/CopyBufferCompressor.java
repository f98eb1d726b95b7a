/*
 * Background thread that takes buffer/block pairs from an unbounded queue in order. It deflates
 * each buffer's valid bytes in place at best speed and passes the buffer to the transferer. Update
 * can be called from any thread; compression and Transfer run only on this thread, which owns the
 * one Deflater. Stop interrupts the thread, ending the loop while it waits in take.
 */
package Common;

import Common.Buffers.CopyBuffer;

import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.zip.Deflater;

/**
 * Сжимает действительные байты буферов (Deflater) на месте и передает буферы дальше
 */
public class CopyBufferCompressor extends Thread {
    private final IBlockTransferer __Transferer;
    private final LinkedBlockingQueue<Pair<CopyBuffer, Block>> __Queue = new LinkedBlockingQueue<>();
    private final Deflater __Deflater = new Deflater(Deflater.BEST_SPEED);

    public CopyBufferCompressor(IBlockTransferer transferer) {
        __Transferer = transferer;
        setName("CopyBufferCompressor");
    }

    public void Update(CopyBuffer buffer, Block block) {
        __Queue.add(new Pair<>(buffer, block));
    }

    @Override
    public void run() {
        try {
            while (true) {
                Pair<CopyBuffer, Block> item = __Queue.take();
                Compress(item.First());
                __Transferer.Transfer(item.First(), item.Second());
            }
        } catch (InterruptedException ex) {
            // Stop
        }
    }

    /**
     * Буфер, который не сжимается в свою емкость, остается несжатым
     */
    private void Compress(CopyBuffer buffer) {
        // The input is copied out first because the compressed output overwrites the same memory.
        byte[] data = new byte[buffer.Size()];
        buffer.Data().get(0, data);
        __Deflater.reset();
        __Deflater.setInput(data);
        __Deflater.finish();
        // The view spans the full capacity, so output starts at index 0 and may grow beyond the
        // original size.
        ByteBuffer target = buffer.Data().slice(0, buffer.Capacity());
        __Deflater.deflate(target);
        // Finished only if all output fit in the capacity. Random 4096 bytes in a 4096-byte buffer
        // usually do not.
        if (__Deflater.finished()) {
            buffer.SetSize(target.position());
            buffer.SetByteBufferCompressed(true);
        } else {
            // Puts the original bytes back over the partial output; size and flag are left as they
            // were.
            buffer.Data().put(0, data);
        }
    }

    public void Stop() {
        interrupt();
    }
}
