package Hashing;

import Common.Buffers.CopyBuffer;

import java.util.EnumSet;

public class HashEngine {
    public HashEngine(EnumSet<HashType> hashTypes) {
    }

    public void Start() {
    }

    public void Stop() {
    }

    public void Update(CopyBuffer buffer, int length) {
    }

    public void RollbackState() {
    }

    public String GetChecksum(HashType hashType) {
        return null;
    }
}
