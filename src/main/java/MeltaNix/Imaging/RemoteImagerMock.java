package MeltaNix.Imaging;

import Common.Block;
import Common.Enums.SCSIResult;

import MeltaNix.Communication.CommandPacketRouter;

import com.google.common.base.Preconditions;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;

/**
 * Keeps the imaging map itself, as the client does: the range in blocks of the pass's block size,
 * and on each next pass the blocks that failed before
 */
public class RemoteImagerMock extends RemoteImager
{
    private final Settings __Settings;
    /**
     * Ranges left in this pass, in LBA order
     */
    private final ArrayDeque<Block> __Left = new ArrayDeque<>();
    private final ArrayList<Block> __Failed = new ArrayList<>();
    private int __PassNumber;

    public RemoteImagerMock(CommandPacketRouter router, Settings settings)
    {
        super(router);
        Preconditions.checkNotNull(settings);
        __Settings = settings;
        __Left.add(new Block(settings.StartLBA(), settings.EndLBA() - settings.StartLBA() + 1));
    }

    /**
     * Cuts a block of the pass's size off the start (in reverse, the end) of what is left
     */
    @Override
    public synchronized Block FindNextBlock(boolean reverse)
    {
        Block range = reverse ? __Left.pollLast() : __Left.pollFirst();
        if (range == null)
            return null;
        long size = Math.min(range.LBCount(), __Settings.Passes()[__PassNumber].MaxBlockSize());
        long rest = range.LBCount() - size;
        if (rest > 0)
        {
            if (reverse)
                __Left.addLast(new Block(range.LBA(), rest));
            else
                __Left.addFirst(new Block(range.LBA() + size, rest));
        }
        return new Block(reverse ? range.LBA() + rest : range.LBA(), size);
    }

    @Override
    public synchronized void BlockProcessed(SCSIResult result, long lba, long count)
    {
        if (result != SCSIResult.scsiOk)
            __Failed.add(new Block(lba, count));
    }

    /**
     * The next pass goes over the blocks that failed in this one
     */
    @Override
    public synchronized void OnProceedToNextPass()
    {
        __PassNumber++;
        __Failed.sort(Comparator.comparingLong(Block::LBA));
        __Left.clear();
        __Left.addAll(__Failed);
        __Failed.clear();
    }

    /**
     * @return sectors that failed in this pass
     */
    @Override
    public synchronized int FacedErrors()
    {
        return __Failed.stream().mapToInt(Block::LBCountAsInt).sum();
    }
}
