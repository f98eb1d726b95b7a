package MeltaNix.FileProcessors;

import Common.Buffers.CopyBuffer;
import Common.Enums.ProcessedFileResultType;

/**
 * Processes the data of files one after another; Clear starts the next file
 */
public interface IFileProcessor {
    void Start();

    /**
     * Processes the first size bytes of the buffer and frees it once
     */
    void AddNewData(CopyBuffer buffer, int size);

    ProcessedFileResultType GetResultType();

    Object GetResult();

    void Clear();

    void Finish();
}
