package Common;

import Common.Buffers.CopyBuffer;

public class CopyBufferCompressor extends Thread {
    private final IBlockTransferer __Transferer;

    public CopyBufferCompressor(IBlockTransferer transferer) {
        __Transferer = transferer;
    }

    public void Update(CopyBuffer buffer, Block block) {
        __Transferer.Transfer(buffer, block);
    }

    public void Stop() {
    }
}
