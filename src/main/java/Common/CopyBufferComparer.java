/*
 * Compares a disk buffer sector by sector against either a second buffer or a one-sector pattern.
 * Runs of consecutive mismatching sectors are recorded as absolute-LBA blocks. Both public methods
 * use one loop; its step makes the other buffer advance with the disk (512) or stay on sector 0.
 */
package Common;

import Common.Buffers.CopyBuffer;
import Common.Enums.FillType;

import java.nio.ByteBuffer;

/**
 * Посекторное сравнение буферов; несовпадающие подряд сектора объединяются в один Block
 */
public class CopyBufferComparer {
    private static final int SECTOR_SIZE = 512;

    public BlockComparisonResult Compare(CopyBuffer source, CopyBuffer target, Block block) {
        return Compare(source, target, SECTOR_SIZE, false, block);
    }

    /**
     * @param pattern буфер в один сектор; при isLBA заполняется LBA каждого сектора
     */
    public BlockComparisonResult CompareBlockWithPattern(CopyBuffer disk, CopyBuffer pattern, boolean isLBA, Block block) {
        return Compare(disk, pattern, 0, isLBA, block);
    }

    /**
     * @param step смещение следующего сектора в other (0 - один и тот же сектор)
     */
    private BlockComparisonResult Compare(CopyBuffer disk, CopyBuffer other, int step, boolean isLBA, Block block) {
        BlockComparisonResult result = new BlockComparisonResult();
        ByteBuffer data = disk.Data();
        ByteBuffer expected = other.Data();
        long runStart = -1;
        // Runs one extra pass (i == count) with differs false to close a run that reaches the end.
        // For example, with LBA 100, count 4 and sectors 1-2 differing, the run opens at 101 and
        // closes at i = 3 as Block(101, 2).
        for (int i = 0; i <= block.LBCountAsInt(); i++) {
            long lba = block.LBA() + i;
            boolean differs = false;
            if (i < block.LBCountAsInt()) {
                if (isLBA) {
                    // With isLBA, the pattern buffer is rewritten for each sector with that
                    // sector's LBA, so its contents and size change.
                    Helper.FillCopyBufferWithPattern(other, new Block(lba, 1L), SECTOR_SIZE, FillType.LBANumber, null);
                }
                // mismatch returns -1 when both 512-byte slices are equal.
                differs = data.slice(i * SECTOR_SIZE, SECTOR_SIZE).mismatch(expected.slice(i * step, SECTOR_SIZE)) >= 0;
            }
            if (differs && runStart < 0) {
                runStart = lba;
            } else if (!differs && runStart >= 0) {
                result.Add(new Block(runStart, lba - runStart));
                runStart = -1;
            }
        }
        return result;
    }
}
