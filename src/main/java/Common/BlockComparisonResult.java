/*
 * Collects unmatched ranges in the order added; Add is package-private, so only Common code fills
 * it.
 */
package Common;

import java.util.ArrayList;
import java.util.List;

/**
 * Несовпавшие участки блока (абсолютные LBA)
 */
public class BlockComparisonResult {
    private final List<Block> __UnmatchedBlocks = new ArrayList<>();

    void Add(Block block) {
        __UnmatchedBlocks.add(block);
    }

    public Iterable<Block> UnmatchedBlocks() {
        return __UnmatchedBlocks;
    }
}
