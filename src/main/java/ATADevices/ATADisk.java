/*
 * Represents one disk behind an HDDChannel: reads go into pooled copy buffers, and writes come
 * from a buffer or a byte array. Every read, write and WaitRDY first checks a shared volatile
 * abort flag, so after AbortCurrentOperation they return an aborted result without touching the
 * channel until CancelAbortCurrentOperation. Disk-to-disk copy mode runs a background thread that
 * reads the range in 4096-sector blocks and hands each buffer to a listener.
 * StopDiskToDiskCopyMode clears the thread field that the loop checks, then joins. Serialization
 * sends only the number, and readResolve swaps in the unit's disk with that number.
 */
package ATADevices;

import ATADevices.Enums.ATADeviceLocation;
import ATADevices.Enums.IOMode;

import Common.AtolaLogger;
import Common.Block;
import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Common.CopyBufferAllocationException;
import Common.Enums.ATAResult;
import Common.Enums.SCSIResult;
import Common.SCSIResultWithData;

import Communication.IBlockReceivedListener;

import MeltaNix.UnitCore;

import com.google.common.base.Preconditions;

import java.io.Serializable;
import java.nio.ByteBuffer;

/**
 * Диск на порту. По сети передается своим номером и на стороне юнита становится его же диском.
 */
public class ATADisk implements ReadWriteable, Serializable {
    /**
     * Bytes per sector; each transfer covers count * 512 bytes from the start of the buffer.
     */
    private static final int SECTOR_SIZE = 512;
    /**
     * Блок режима копирования: буфер пула (2 МБ)
     */
    private static final int COPY_BLOCK = 4096;
    /**
     * Transient and left null in a deserialized instance, but readResolve replaces that instance
     * before callers see it.
     */
    private final transient HDDChannel __Channel;
    private final int __Number;
    /**
     * Written by abort calls from other threads and read before each channel call, hence volatile.
     */
    private transient volatile boolean __IsAborted;
    private transient volatile boolean __ByteBufferUsageMode;
    /**
     * Overwritten by every Read, including those on the copy thread.
     */
    private transient volatile SCSIResultWithData __LastReadResult;
    /**
     * The copy loop runs only while this field equals its own thread, so nulling or replacing it
     * ends the old loop after its current block.
     */
    private transient volatile Thread __CopyThread;

    public ATADisk(HDDChannel channel, int number) {
        __Channel = channel;
        __Number = number;
    }

    /**
     * Called by Java serialization in place of returning this object, so the unit keeps a single
     * ATADisk per number.
     */
    private Object readResolve() {
        return UnitCore.Instance().Mediator().Disk(__Number);
    }

    @Override
    public HDDChannel Channel() {
        return __Channel;
    }

    @Override
    public ATADeviceLocation Location() {
        return ATADeviceLocation.Master;
    }

    @Override
    public void SetPower(boolean on) {
        __Channel.SetPower(on);
    }

    @Override
    public void Reset() {
        __Channel.Reset();
    }

    @Override
    public ATAResult WaitRDY(int timeout) {
        return __IsAborted ? ATAResult.ataUserAborted : __Channel.WaitRDY(timeout);
    }

    public void SetByteBufferUsageMode() {
        __ByteBufferUsageMode = true;
    }

    public void ClearByteBufferUsageMode() {
        __ByteBufferUsageMode = false;
    }

    @Override
    public CopyBuffer ReadSectors(Block block, IOMode mode, int timeout, boolean useReadLong) {
        // Mode, timeout and useReadLong are ignored; the buffer has one user, and the count is
        // narrowed to int.
        return Read(1, block.LBA(), block.LBCountAsInt());
    }

    /**
     * Чтение в буфер пула; диск должен быть в режиме работы с буферами
     * @param users сколько раз буфер будет освобожден
     */
    public CopyBuffer ReadSectors(int users, long lba, int count, IOMode mode, int timeout,
                                  boolean useReadLong, boolean disableReadLookAhead) throws ATADeviceException {
        // The pooled overload is allowed only after SetByteBufferUsageMode; starting copy mode
        // clears that mode.
        if (!__ByteBufferUsageMode) throw new ATADeviceException("Disk is not in byte buffer usage mode");
        return Read(users, lba, count);
    }

    public CopyBuffer ReadSectorsIgnoringDiskMode(long lba, int count, IOMode mode, int timeout, int users) {
        // Same read as the overload above, without the usage-mode check.
        return Read(users, lba, count);
    }

    private CopyBuffer Read(int users, long lba, int count) {
        // May block until a pool buffer frees up and throws the unchecked
        // CopyBufferAllocationException on timeout.
        CopyBuffer buffer = CopyBufferManager.Instance().Allocate(users, this);
        // The slice limits the channel to count * 512 bytes from index 0, for example 8 sectors
        // give 4096 bytes. The buffer capacity must be at least that, or slice throws.
        SCSIResult result = __IsAborted ? SCSIResult.scsiAborted
                : __Channel.ReadSectors(lba, count, buffer.Data().slice(0, count * SECTOR_SIZE));
        // A failed or aborted read leaves size 0, so no bytes are treated as valid or serialized.
        buffer.SetSize(result == SCSIResult.scsiOk ? count * SECTOR_SIZE : 0);
        // Registers are read after the operation, and the same result is kept as LastReadResult.
        buffer.SetResult(__LastReadResult = new SCSIResultWithData(result, __Channel.ReadStatusImmediate(Location())));
        return buffer;
    }

    @Override
    public SCSIResultWithData WriteSectors(CopyBuffer buffer, long lba, int count, int timeout) {
        return Write(buffer.Data().slice(0, count * SECTOR_SIZE), lba, count);
    }

    public SCSIResultWithData WriteSectors(byte[] data, long lba, int count) throws ATADeviceException {
        // Rejects null or short arrays before wrapping exactly count * 512 bytes.
        if (data == null || data.length < count * SECTOR_SIZE) throw new ATADeviceException("Not enough data for " + count + " sectors");
        return Write(ByteBuffer.wrap(data, 0, count * SECTOR_SIZE), lba, count);
    }

    private SCSIResultWithData Write(ByteBuffer data, long lba, int count) {
        SCSIResult result = __IsAborted ? SCSIResult.scsiAborted : __Channel.WriteSectors(lba, count, data);
        return new SCSIResultWithData(result, __Channel.ReadStatusImmediate(Location()));
    }

    public SCSIResultWithData LastReadResult() {
        return __LastReadResult;
    }

    /**
     * Прерывает текущие и последующие операции до CancelAbortCurrentOperation
     */
    public void AbortCurrentOperation() {
        __IsAborted = true;
    }

    public void CancelAbortCurrentOperation() {
        __IsAborted = false;
    }

    /**
     * Читает диапазон (включительно) блоками размера буфера и передает их слушателю
     */
    public void StartDiskToDiskCopyMode(IBlockReceivedListener listener, long startLBA, long endLBA) {
        // The range is inclusive and must start at 0 or above; a single sector has startLBA ==
        // endLBA.
        Preconditions.checkArgument(0 <= startLBA && startLBA <= endLBA, "Wrong range");
        // Joins any running copy first, so at most one copy thread per disk feeds listeners.
        StopDiskToDiskCopyMode();
        ClearByteBufferUsageMode();
        Thread thread = new Thread(() -> Copy(listener, startLBA, endLBA), "DiskToDiskCopy" + __Number);
        // Assigned before start so the loop's first identity check passes.
        __CopyThread = thread;
        thread.start();
    }

    /**
     * Буфер освобождает слушатель, когда отправит его
     */
    private void Copy(IBlockReceivedListener listener, long lba, long endLBA) {
        try {
            for (; lba <= endLBA && __CopyThread == Thread.currentThread(); lba += COPY_BLOCK) {
                // Last block is trimmed to the range end. For example, 0..9999 gives blocks at 0
                // (4096), 4096 (4096) and 8192 (1808).
                int count = (int) Math.min(COPY_BLOCK, endLBA - lba + 1);
                // Failed reads are still delivered, with size 0 and their result set; the listener
                // must free each buffer.
                listener.Received(Read(1, lba, count), new Block(lba, count));
            }
        } catch (CopyBufferAllocationException ex) {
            // Running out of pool buffers ends the copy after logging; blocks already delivered
            // stay with the listener.
            AtolaLogger.WriteError(ex);
        }
    }

    /**
     * Останавливает режим копирования и ждет, пока поток отдаст последний блок
     */
    public void StopDiskToDiskCopyMode() {
        Thread thread = __CopyThread;
        // Cleared before joining so the loop exits after the block in progress.
        __CopyThread = null;
        if (thread == null) return;
        try {
            // Waits until the thread's last Received call returns.
            thread.join();
        } catch (InterruptedException ex) {
            // Restores the interrupt flag and returns without waiting further.
            Thread.currentThread().interrupt();
        }
    }

    public void FreeAllCopyBuffers() {
        // Returns every pool buffer owned by this disk, whatever users remain on it.
        CopyBufferManager.Instance().FreeAll(this);
    }
}
