/*
 * Checks the write worker over the socket. Queued blocks are written in order until one fails, and
 * FlushWritingResults reports each block by its first LBA.
 */
package MeltaNix.Workers;

import static org.junit.jupiter.api.Assertions.*;

import Client.UnitClient;
import Common.SCSIResultWithData;
import MeltaNix.UnitFixture;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WriteWorkerTest {
    @Test
    void WritesClientBlocksInOrderAndStopsAtAFailedBlock(@TempDir Path dir) throws Exception {
        UnitClient client = UnitFixture.Start(dir, 1000);
        byte[] data = new byte[1024];
        for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 7 + 1);
        client.Call("StartWriteWorker");
        client.Call("PutBlockInWritingQueue", 100L, 2L, data);
        client.Call("PutBlockInWritingQueue", 101L, 1L, Arrays.copyOfRange(data, 512, 1024));
        // Sector 999 is the last of 1000, so a two-sector block there fails. The block queued at
        // 500 after it is never written.
        client.Call("PutBlockInWritingQueue", 999L, 2L, data);
        client.Call("PutBlockInWritingQueue", 500L, 1L, data);
        List<SCSIResultWithData> results = new ArrayList<>();
        for (int i = 0; i < 300 && results.size() < 3; i++, Thread.sleep(10))
            results.addAll(Arrays.asList((SCSIResultWithData[]) client.Call("FlushWritingResults")));
        // A final flush after 100 ms would show a fourth result if the worker carried on past the
        // failure.
        Thread.sleep(100);
        results.addAll(Arrays.asList((SCSIResultWithData[]) client.Call("FlushWritingResults")));

        assertEquals("[100 scsiOk, 101 scsiOk, 999 scsiError]",
                results.stream().map(r -> r.LongResult() + " " + r.SCSIResult()).toList().toString());
        byte[] expected = new byte[1000 * 512];
        // Sector 999 is expected to stay zero, because the failing block writes none of its bytes.
        System.arraycopy(data, 0, expected, 100 * 512, 512);
        System.arraycopy(data, 512, expected, 101 * 512, 512);
        assertArrayEquals(expected, Files.readAllBytes(dir.resolve("drive0.img")));
        // another job's flush finds no worker of its own
        assertEquals(0, ((SCSIResultWithData[]) client.Call("FlushFillEraserResults")).length);
    }
}
