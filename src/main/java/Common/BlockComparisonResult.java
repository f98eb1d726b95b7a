package Common;

import java.util.ArrayList;
import java.util.List;

public class BlockComparisonResult {
    private final List<Block> __UnmatchedBlocks = new ArrayList<>();

    public Iterable<Block> UnmatchedBlocks() {
        return __UnmatchedBlocks;
    }
}
