/*
 * Serializable per-file record with start sector, failure flag, size, and results keyed by result
 * type.
 */
package Common;

import Common.Enums.ProcessedFileResultType;

import java.io.Serializable;
import java.util.EnumMap;

/**
 * A file: its first sector, whether reading it failed, its size and the processors' results
 */
public class ProcessedFile implements Serializable {
    private final long __StartSector;
    private final boolean __Failed;
    private final long __Size;
    /**
     * Filled after construction by AddResult. A repeated type replaces the earlier value, and an
     * absent type reads as null. Stored values must be serializable.
     */
    private final EnumMap<ProcessedFileResultType, Object> __Results = new EnumMap<>(ProcessedFileResultType.class);

    public ProcessedFile(long startSector, boolean failed, int count, long size) {
        __StartSector = startSector;
        __Failed = failed;
        __Size = size;
    }

    public void AddResult(ProcessedFileResultType type, Object result) {
        __Results.put(type, result);
    }

    public long StartSector() {
        return __StartSector;
    }

    public boolean IsFailed() {
        return __Failed;
    }

    public long Size() {
        return __Size;
    }

    public Object Result(ProcessedFileResultType type) {
        return __Results.get(type);
    }
}
