/*
 * Checks that the comparer reports differing sectors as runs of absolute LBAs, for both a repeated
 * pattern and per-sector LBA numbers.
 */
package Common;

import static org.junit.jupiter.api.Assertions.*;

import Common.Buffers.CopyBuffer;
import Common.Enums.FillType;

import com.google.common.collect.Lists;

import java.nio.ByteOrder;
import java.util.List;

import org.junit.jupiter.api.Test;

class CopyBufferComparerTest {
    private final CopyBufferComparer __Comparer = new CopyBufferComparer();

    @Test
    void GivesRunsOfDifferingSectorsWithAbsoluteLBAs() {
        CopyBuffer source = new CopyBuffer(6 * 512), target = new CopyBuffer(6 * 512);
        // Offsets 0, 1535, 1536 and 2567 fall in sectors 0, 2, 3 and 5. Adjacent sectors 2 and 3
        // merge, giving LBAs 100, 102 to 103 and 105.
        for (int i : new int[]{0, 2 * 512 + 511, 3 * 512, 5 * 512 + 7}) target.Data().put(i, (byte) 1);
        assertEquals(List.of(new Block(100L, 1L), new Block(102L, 2L), new Block(105L, 1L)),
                Lists.newArrayList(__Comparer.Compare(source, target, new Block(100L, 6L)).UnmatchedBlocks()));
    }

    @Test
    void FillsAndComparesPatternsAndLBANumbers() {
        CopyBuffer disk = new CopyBuffer(4 * 512), pattern = new CopyBuffer(512);
        Helper.FillCopyBufferWithPattern(disk, new Block(0L, 4L), 512, FillType.Pattern, "DEADBEEF");
        Helper.FillCopyBufferWithPattern(pattern, new Block(0L, 1L), 512, FillType.Pattern, "DEADBEEF");
        assertEquals(2048, disk.Size());
        // The 4-byte pattern repeats to the buffer's end, so the last int at 2044 reads DEADBEEF
        // in the buffer's default big-endian order.
        assertEquals(0xDEADBEEF, disk.Data().getInt(2044));
        // Offset 600 lies in sector 1, which is LBA 51 for a block starting at 50.
        disk.Data().put(600, (byte) 0);
        assertEquals(List.of(new Block(51L, 1L)),
                Lists.newArrayList(__Comparer.CompareBlockWithPattern(disk, pattern, false, new Block(50L, 4L)).UnmatchedBlocks()));

        Helper.FillCopyBufferWithPattern(disk, new Block(1000L, 3L), 512, FillType.LBANumber, null);
        // The second sector of a block at 1000 carries 1001 as a little-endian long at byte 504 of
        // the sector.
        assertEquals(1001, disk.Data().order(ByteOrder.LITTLE_ENDIAN).getLong(512 + 504));
        // Offset 1120 is byte 96 of sector 2, so only LBA 1002 mismatches.
        disk.Data().put(2 * 512 + 96, (byte) 0);
        assertEquals(List.of(new Block(1002L, 1L)),
                Lists.newArrayList(__Comparer.CompareBlockWithPattern(disk, new CopyBuffer(512), true, new Block(1000L, 3L)).UnmatchedBlocks()));
        // Starting one LBA early shifts every expected number by one, so all three sectors differ
        // and merge into one run.
        assertEquals(List.of(new Block(999L, 3L)),
                Lists.newArrayList(__Comparer.CompareBlockWithPattern(disk, new CopyBuffer(512), true, new Block(999L, 3L)).UnmatchedBlocks()));
    }
}
