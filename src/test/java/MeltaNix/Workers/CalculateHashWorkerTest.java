/*
 * Checks the hash worker over the socket, and HashEngine on its own. Remote jobs start with
 * StartCalculateHash, then FlushCalculateHashResults is polled while a thread named
 * CalculateHashWorker is alive, and finally the checksum collection is read. Expected digests come
 * from the JDK's MessageDigest.
 */
package MeltaNix.Workers;

import static org.junit.jupiter.api.Assertions.*;

import ATADevices.IntermediateResult;

import Client.UnitClient;

import Common.Buffers.CopyBuffer;

import Hashing.ChecksumCollection;
import Hashing.HashEngine;
import Hashing.HashType;

import MeltaNix.UnitFixture;

import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.*;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CalculateHashWorkerTest {
    static String Hex(HashType type, byte[] data) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance(type.Algorithm()).digest(data));
    }

    private static boolean Alive() {
        return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("CalculateHashWorker"));
    }

    /** Polls until the worker ends: {hashed sectors, logged LBAs, checksum} */
    private static Object[] Run(UnitClient client) throws Exception {
        long hashed = 0;
        List<Long> logged = new ArrayList<>();
        boolean alive = true;
        // Each round sleeps, checks the thread, then flushes. So even the round that finds the
        // thread gone still collects its last results. Element 0 is the count of sectors hashed
        // since the previous flush.
        for (int i = 0; alive && i < 500; i++) {
            Thread.sleep(10);
            alive = Alive();
            Object[] r = (Object[]) client.Call("FlushCalculateHashResults");
            hashed += (Long) r[0];
            for (Object line : (Object[]) ((Object[]) r[1])[0]) logged.add(((IntermediateResult) line).LBA());
        }
        return new Object[]{hashed, logged, client.Call("GetCalculateHashChecksum")};
    }

    @Test
    void HashesARangeOverTheWire(@TempDir Path dir) throws Exception {
        UnitClient client = UnitFixture.Start(dir, 10000);
        byte[] image = new byte[10000 * 512];
        new Random(2).nextBytes(image);
        UnitFixture.Write(dir, 0, 0, image);
        // 1000..10002: two pool-sized reads, then a failed one; the 3 sectors past the end are
        // hashed as the pattern and logged
        byte[] data = Arrays.copyOf(Arrays.copyOfRange(image, 1000 * 512, image.length), 9003 * 512);
        Arrays.fill(data, 9000 * 512, data.length, (byte) 0xA5);
        EnumSet<HashType> types = EnumSet.allOf(HashType.class);
        // The arguments are range 1000 to 10002, calculator indices 4, 5 and 6, every hash type,
        // pattern A5, (short) 1, a maximum of 3 consecutive unreadable sectors, and 1000.
        client.Call("StartCalculateHash", 1000L, 10002L, new int[]{4, 5, 6}, types, "A5", (short) 1, 3L, 1000);
        Object[] r = Run(client);
        assertEquals(9003L, r[0]);
        assertEquals(List.of(10000L, 10001L, 10002L), r[1]);
        int index = 4;
        // EnumSet iterates in declaration order, and each type is expected to receive the next
        // index from the array.
        for (HashType type : types) {
            assertEquals(Hex(type, data), ((ChecksumCollection) r[2]).Checksum(type));
            assertEquals(index++, ((ChecksumCollection) r[2]).CalculatorIndex(type));
        }

        // More consecutive unreadable sectors than the maximum stop the worker without a checksum
        client.Call("StartCalculateHash", 9000L, 10002L, new int[]{0}, EnumSet.of(HashType.MD5), "A5", (short) 1, 2L, 1000);
        // With a maximum of 2, sectors 10000 and 10001 are hashed as the pattern, giving 1000 + 2
        // = 1002. The third unreadable sector, 10002, is logged but ends the job without being
        // hashed or producing a checksum.
        assertArrayEquals(new Object[]{1002L, List.of(10000L, 10001L, 10002L), null}, Run(client));

        // A stop mid-way ends the worker
        client.Call("StartCalculateHash", 0L, 1L << 40, new int[]{0}, EnumSet.of(HashType.SHA256), "A5", (short) 1, 1L << 40, 1000);
        // Waits until some sectors have been hashed, so that StopWorker meets a running job. The
        // thread must be gone by the time the call returns.
        for (int i = 0; i < 500 && (Long) ((Object[]) client.Call("FlushCalculateHashResults"))[0] == 0; i++) Thread.sleep(1);
        client.Call("StopWorker");
        assertFalse(Alive());
    }

    @Test
    void RollbackTakesBackTheLastUpdate() throws Exception {
        CopyBuffer buffer = new CopyBuffer(4);
        buffer.Data().put(0, "abcd".getBytes());
        HashEngine engine = new HashEngine(EnumSet.of(HashType.SHA1));
        engine.Start();
        engine.Update(buffer, 2);
        engine.Update(buffer, 4);
        // Only the last update, all of abcd, is undone, so the digest covers ab followed by abc.
        engine.RollbackState();
        engine.Update(buffer, 3);
        engine.Stop();
        assertEquals(Hex(HashType.SHA1, "ababc".getBytes()), engine.GetChecksum(HashType.SHA1));
    }
}
