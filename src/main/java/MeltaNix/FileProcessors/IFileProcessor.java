package MeltaNix.FileProcessors;

import Common.Buffers.CopyBuffer;
import Common.Enums.ProcessedFileResultType;

public interface IFileProcessor {
    void Start();

    void AddNewData(CopyBuffer buffer, int size);

    ProcessedFileResultType GetResultType();

    Object GetResult();

    void Clear();

    void Finish();
}
