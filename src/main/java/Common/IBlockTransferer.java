/*
 * Receives a buffer with its block; CopyBufferCompressor calls it after compressing.
 */
package Common;

import Common.Buffers.CopyBuffer;

public interface IBlockTransferer {
    void Transfer(CopyBuffer buffer, Block block);
}
