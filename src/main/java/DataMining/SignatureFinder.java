package DataMining;

import Common.AtolaLogger;
import Common.Buffers.CopyBuffer;

import Communication.CommandPacket;
import Communication.Tcp.TcpPacketManager;

import com.google.common.base.Preconditions;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Map;

/**
 * Finds signatures (the bytes a sector starts with) at the sector starts of each buffer given and
 * sends each find to the client as "SignatureFound" (name, LBA). One buffer at a time.
 */
public class SignatureFinder extends Thread {
    private static final int SECTOR_SIZE = 512;
    private final Map<String, byte[]> __SignatureTree;
    private final Object __Lock;
    private CopyBuffer __Buffer;
    private long __LBA;
    private boolean __IsStopped;

    /**
     * @param signatureTree signature names with the bytes a sector starts with
     * @param lock guards the buffer handed over
     */
    public SignatureFinder(Map<String, byte[]> signatureTree, Object lock) {
        Preconditions.checkNotNull(signatureTree);
        Preconditions.checkNotNull(lock);
        setName("SignatureFinder");
        __SignatureTree = signatureTree;
        __Lock = lock;
    }

    /**
     * Hands over the buffer whose first sector is lba
     */
    public void Find(CopyBuffer buffer, long lba) {
        Preconditions.checkNotNull(buffer);
        synchronized (__Lock) {
            __Buffer = buffer;
            __LBA = lba;
            __Lock.notifyAll();
        }
    }

    /**
     * Waits until the buffer handed over is searched
     */
    public void WaitWhileProcessing() {
        synchronized (__Lock) {
            while (__Buffer != null && !__IsStopped)
                Wait();
        }
    }

    public void Stop() {
        synchronized (__Lock) {
            __IsStopped = true;
            __Lock.notifyAll();
        }
    }

    @Override
    public void run() {
        while (true) {
            CopyBuffer buffer;
            long lba;
            synchronized (__Lock) {
                while (__Buffer == null && !__IsStopped)
                    Wait();
                if (__IsStopped)
                    return;
                buffer = __Buffer;
                lba = __LBA;
            }
            Search(buffer, lba);
            synchronized (__Lock) {
                __Buffer = null;
                __Lock.notifyAll();
            }
        }
    }

    private void Search(CopyBuffer buffer, long lba) {
        ByteBuffer data = buffer.Data();
        for (int offset = 0; offset < buffer.Size(); offset += SECTOR_SIZE) {
            for (Map.Entry<String, byte[]> signature : __SignatureTree.entrySet()) {
                int length = Math.min(signature.getValue().length, buffer.Size() - offset);
                if (data.slice(offset, length).equals(ByteBuffer.wrap(signature.getValue())))
                    Send(signature.getKey(), lba + offset / SECTOR_SIZE);
            }
        }
    }

    private void Send(String name, long lba) {
        try {
            TcpPacketManager.Instance().Send(new CommandPacket("SignatureFound", new Object[]{name, lba}));
        } catch (IOException ex) {
            AtolaLogger.WriteError(ex);
        }
    }

    private void Wait() {
        try {
            __Lock.wait();
        } catch (InterruptedException ex) {
            AtolaLogger.WriteError(ex);
        }
    }
}
