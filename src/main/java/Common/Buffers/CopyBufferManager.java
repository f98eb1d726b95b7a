package Common.Buffers;

import Common.CopyBufferAllocationException;

import com.google.common.base.Preconditions;

import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * Пул буферов копирования. Буфер выдается на заданное число пользователей и возвращается в пул,
 * когда последний из них его освободит.
 */
public final class CopyBufferManager {
    /**
     * Сколько ждать освобождения буфера, мс
     */
    private static final int ALLOCATION_TIMEOUT = 20000;
    private static final CopyBufferManager __Instance = new CopyBufferManager();
    private final ArrayList<CopyBuffer> __Buffers = new ArrayList<>();

    private CopyBufferManager() {
    }

    public static CopyBufferManager Instance() {
        return __Instance;
    }

    /**
     * @param nativeBuffers true - буферы в нативной памяти (для DMA контроллера)
     */
    public synchronized void Configure(int count, int size, boolean nativeBuffers) {
        __Buffers.clear();
        for (int i = 0; i < count; i++) {
            __Buffers.add(new CopyBuffer(nativeBuffers ? ByteBuffer.allocateDirect(size) : ByteBuffer.allocate(size)));
        }
        notifyAll();
    }

    /**
     * Выдает свободный буфер, при необходимости дожидаясь его
     * @param users сколько раз буфер должен быть освобожден, чтобы вернуться в пул
     * @param owner владелец (освобождает свои буферы через FreeAll)
     */
    public synchronized CopyBuffer Allocate(int users, Object owner) {
        Preconditions.checkArgument(users > 0);
        long deadline = System.currentTimeMillis() + ALLOCATION_TIMEOUT;
        while (true) {
            for (CopyBuffer buffer : __Buffers) {
                if (buffer.IsFree()) {
                    buffer.__Users = users;
                    buffer.__Owner = owner;
                    buffer.SetSize(0);
                    buffer.SetResult(null);
                    buffer.SetByteBufferCompressed(false);
                    return buffer;
                }
            }
            long left = deadline - System.currentTimeMillis();
            if (left <= 0) {
                throw new CopyBufferAllocationException("No free copy buffer");
            }
            try {
                wait(left);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                throw new CopyBufferAllocationException("Interrupted");
            }
        }
    }

    /**
     * Снимает одного пользователя; буфер вне пула или уже свободный не меняется
     */
    public synchronized void Free(CopyBuffer buffer) {
        if (buffer == null || !buffer.__IsPooled || buffer.IsFree()) return;
        if (--buffer.__Users == 0) {
            buffer.__Owner = null;
            notifyAll();
        }
    }

    public synchronized void FreeAll(Object owner) {
        for (CopyBuffer buffer : __Buffers) {
            if (buffer.__Owner == owner) {
                buffer.__Users = 0;
                buffer.__Owner = null;
            }
        }
        notifyAll();
    }

    public synchronized void FreeAllIgnoringOwners() {
        for (CopyBuffer buffer : __Buffers) {
            buffer.__Users = 0;
            buffer.__Owner = null;
        }
        notifyAll();
    }
}
