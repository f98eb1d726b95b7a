/*
 * Immutable, serializable sector range with value equality on both LBA and count, so blocks work
 * as hash keys. Counts are stored as long.
 */
package Common;

import java.io.Serializable;
import java.util.Objects;

/**
 * Диапазон секторов: первый LBA и количество секторов
 */
public class Block implements Serializable {
    private final long __LBA;
    private final long __LBCount;

    public Block(long lba, long lbCount) {
        __LBA = lba;
        __LBCount = lbCount;
    }

    public Block(long lba, int lbCount) {
        this(lba, (long) lbCount);
    }

    public long LBA() {
        return __LBA;
    }

    public long LBCount() {
        return __LBCount;
    }

    public int LBCountAsInt() {
        // The cast keeps only the low 32 bits, for example a count of 2^32 + 1 becomes 1.
        return (int) __LBCount;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Block && ((Block) obj).__LBA == __LBA && ((Block) obj).__LBCount == __LBCount;
    }

    @Override
    public int hashCode() {
        return Objects.hash(__LBA, __LBCount);
    }
}
