package Common;

import Common.Buffers.CopyBuffer;

public class CopyBufferComparer {
    public BlockComparisonResult Compare(CopyBuffer source, CopyBuffer target, Block block) {
        return new BlockComparisonResult();
    }

    public BlockComparisonResult CompareBlockWithPattern(CopyBuffer disk, CopyBuffer pattern, boolean isLBA, Block block) {
        return new BlockComparisonResult();
    }
}
