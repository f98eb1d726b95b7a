/*
 * Holds sector data in a ByteBuffer, with the count of valid bytes, the operation result and a
 * compression flag. The user count, owner and pooled flag are package-private, so
 * CopyBufferManager's pool logic sets them, and IsFree reads the user count. Custom serialization
 * writes the default fields, then exactly Size bytes from index 0. Reading wraps those bytes in a
 * new heap buffer, so a received buffer's capacity equals its size and it is not pooled.
 */
package Common.Buffers;

import Common.Enums.SCSIResult;
import Common.SCSIResultWithData;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.ByteBuffer;

/**
 * Буфер для данных секторов. Буферы пула выдает CopyBufferManager; буфер, созданный через new,
 * в пул не входит. По сети передаются только действительные байты (Size()).
 */
public class CopyBuffer implements Serializable {
    private transient ByteBuffer __Data;
    private int __Size;
    private SCSIResultWithData __Result;
    private boolean __IsByteBufferCompressed;
    /**
     * Transient, so a received copy starts with zero users and counts as free.
     */
    transient int __Users;
    transient Object __Owner;
    transient boolean __IsPooled;

    public CopyBuffer(int size) {
        __Data = ByteBuffer.allocate(size);
    }

    public CopyBuffer(SCSIResult result) {
        this(0);
        __Result = new SCSIResultWithData(result);
    }

    CopyBuffer(ByteBuffer data) {
        __Data = data;
        // Only buffers built here count as pooled; CopyBufferManager.Free ignores the others.
        __IsPooled = true;
    }

    /**
     * Данные буфера; обращаться по абсолютным индексам или через slice
     */
    public ByteBuffer Data() {
        return __Data;
    }

    public int Capacity() {
        return __Data.capacity();
    }

    /**
     * Количество действительных байт
     */
    public int Size() {
        return __Size;
    }

    public void SetSize(int size) {
        __Size = size;
    }

    public SCSIResultWithData Result() {
        return __Result;
    }

    public void SetResult(SCSIResultWithData result) {
        __Result = result;
    }

    public SCSIResult ScsiResult() {
        // Needs a result to be set; a freshly allocated pool buffer has none until SetResult.
        return __Result.SCSIResult();
    }

    public boolean IsByteBufferCompressed() {
        return __IsByteBufferCompressed;
    }

    public void SetByteBufferCompressed(boolean compressed) {
        __IsByteBufferCompressed = compressed;
    }

    public boolean IsFree() {
        return __Users <= 0;
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        byte[] bytes = new byte[__Size];
        // An absolute bulk get, so the buffer's position and limit are unchanged.
        __Data.get(0, bytes);
        out.write(bytes);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        // Capacity becomes the received size, or fewer bytes if the stream ends early.
        __Data = ByteBuffer.wrap(in.readNBytes(__Size));
    }
}
