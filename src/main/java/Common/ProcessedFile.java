package Common;

import Common.Enums.ProcessedFileResultType;

import java.io.Serializable;

public class ProcessedFile implements Serializable {
    public ProcessedFile(long startSector, boolean failed, int count, long size) {
    }

    public void AddResult(ProcessedFileResultType type, Object result) {
    }
}
