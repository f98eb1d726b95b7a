/*
 * Callback interface taking a copy buffer and a block in one call.
 */
package Communication;

import Common.Block;
import Common.Buffers.CopyBuffer;

public interface IBlockReceivedListener {
    void Received(CopyBuffer buffer, Block block);
}
