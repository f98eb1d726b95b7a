package DataMining;

import Common.Buffers.CopyBuffer;

public class SignatureFinder extends Thread {
    public SignatureFinder(Object signatureTree, Object lock) {
    }

    public void Find(CopyBuffer buffer, long lba) {
    }

    public void WaitWhileProcessing() {
    }

    public void Stop() {
    }
}
