package MeltaNix.Imaging;

import ATADevices.Enums.IOMode;

import com.google.common.base.Preconditions;

import java.io.Serializable;

/**
 * One pass of an imaging over the blocks its map gives
 */
public class Pass implements Serializable
{
    private final int __MaxBlockSize;
    private final int __JumpSectors;
    private final boolean __IsReverseDirection;
    private final int __Timeout;
    private final IOMode __IOMode;
    private final boolean __DisableReadLookAhead;

    /**
     * @param maxBlockSize sectors in a block
     * @param jumpSectors sectors re-read at a time in a failed block (before the last pass)
     * @param timeout read timeout, ms
     */
    public Pass(int maxBlockSize, int jumpSectors, boolean isReverseDirection, int timeout,
                IOMode ioMode, boolean disableReadLookAhead)
    {
        Preconditions.checkArgument(maxBlockSize > 0 && jumpSectors >= 0);
        Preconditions.checkNotNull(ioMode);
        __MaxBlockSize = maxBlockSize;
        __JumpSectors = jumpSectors;
        __IsReverseDirection = isReverseDirection;
        __Timeout = timeout;
        __IOMode = ioMode;
        __DisableReadLookAhead = disableReadLookAhead;
    }

    public int MaxBlockSize()
    {
        return __MaxBlockSize;
    }

    public boolean DisableReadLookAhead()
    {
        return __DisableReadLookAhead;
    }

    public int Timeout()
    {
        return __Timeout;
    }

    public IOMode IOMode()
    {
        return __IOMode;
    }

    public boolean IsReverseDirection()
    {
        return __IsReverseDirection;
    }

    public int JumpSectors()
    {
        return __JumpSectors;
    }
}
