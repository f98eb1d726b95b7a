/*
 * Adapts a single-type HashEngine to the file-processor cycle: Start and Clear reset the digest,
 * AddNewData feeds bytes, and Finish finalises the result.
 */
package MeltaNix.FileProcessors;

import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Common.Enums.ProcessedFileResultType;

import Hashing.HashEngine;
import Hashing.HashType;

import java.util.EnumSet;

/**
 * Hashes the data of each file; the result is the lower-case hex digest
 */
public class CalculateHashFileProcessor implements IFileProcessor {
    private final HashType __HashType;
    private final HashEngine __HashEngine;

    public CalculateHashFileProcessor(int workerId, HashType hashType) {
        __HashType = hashType;
        __HashEngine = new HashEngine(EnumSet.of(hashType));
    }

    public void Start() {
        __HashEngine.Start();
    }

    public void AddNewData(CopyBuffer buffer, int size) {
        try {
            __HashEngine.Update(buffer, size);
        } finally {
            // Frees the buffer even when Update throws, for example before Start has run.
            CopyBufferManager.Instance().Free(buffer);
        }
    }

    public ProcessedFileResultType GetResultType() {
        return ProcessedFileResultType.Hash;
    }

    public Object GetResult() {
        // Before Finish this is the digest of the data so far; after it, the final value.
        return __HashEngine.GetChecksum(__HashType);
    }

    public void Clear() {
        __HashEngine.Start();
    }

    public void Finish() {
        __HashEngine.Stop();
    }
}
