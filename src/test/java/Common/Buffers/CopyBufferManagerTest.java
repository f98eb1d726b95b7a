/*
 * Checks the pool's reference counting and its blocking behaviour. A buffer allocated for n users
 * is freed only by the n-th Free, and Allocate waits while the pool is empty.
 */
package Common.Buffers;

import static org.junit.jupiter.api.Assertions.*;

import Common.CopyBufferAllocationException;

import org.junit.jupiter.api.Test;

class CopyBufferManagerTest {
    @Test
    void HandsOutEachBufferOnceUntilItsLastUserFreesIt() {
        CopyBufferManager pool = CopyBufferManager.Instance();
        pool.Configure(2, 512, false);
        // Allocated for two users, so it needs two Free calls.
        CopyBuffer shared = pool.Allocate(2, this);
        CopyBuffer other = pool.Allocate(1, null);
        assertNotSame(shared, other);
        pool.Free(shared);
        assertFalse(shared.IsFree());
        pool.Free(shared);
        assertTrue(shared.IsFree());
        // A Free on a buffer that is already free leaves it in the pool, so the next Allocate gets
        // it again.
        pool.Free(shared);
        assertSame(shared, pool.Allocate(1, null));

        long start = System.currentTimeMillis();
        new Thread(() -> {
            try {
                Thread.sleep(300);
            } catch (InterruptedException ignored) {
            }
            pool.FreeAllIgnoringOwners();
        }).start();
        // Both buffers are in use, so this blocks until the other thread frees everything about
        // 300 ms later.
        assertNotNull(pool.Allocate(1, null));
        assertTrue(System.currentTimeMillis() - start >= 300);
        assertTrue(other.IsFree() || shared.IsFree());
        pool.FreeAllIgnoringOwners();
        assertTrue(other.IsFree() && shared.IsFree());
        CopyBuffer outside = new CopyBuffer(512);
        // A buffer made outside the pool is just marked free.
        pool.Free(outside);
        assertTrue(outside.IsFree());
    }
}
