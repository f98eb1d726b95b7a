package MeltaNix.FileProcessors;

import Common.Buffers.CopyBuffer;
import Common.Enums.ProcessedFileResultType;

import Hashing.HashType;

public class CalculateHashFileProcessor implements IFileProcessor {
    public CalculateHashFileProcessor(int workerId, HashType hashType) {
    }

    public void Start() {
    }

    public void AddNewData(CopyBuffer buffer, int size) {
    }

    public ProcessedFileResultType GetResultType() {
        return ProcessedFileResultType.Hash;
    }

    public Object GetResult() {
        return null;
    }

    public void Clear() {
    }

    public void Finish() {
    }
}
