/*
 * Checks the fill eraser over the socket on one 10000-sector image, and an eraser stopped before
 * run on the same disk. Fill polls FlushFillEraserResults until count results arrive. It then
 * flushes once more after 100 ms, so any unexpected extra result shows up in the returned string.
 */
package MeltaNix.Workers;

import static org.junit.jupiter.api.Assertions.*;

import Client.UnitClient;
import Common.Enums.FillType;
import Common.SCSIResultWithData;
import MeltaNix.UnitCore;
import MeltaNix.UnitFixture;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FillEraserTest {
    private static String Fill(UnitClient client, long start, long end, FillType type, String pattern, int count) throws Exception {
        client.Call("StartFillEraser", start, end, type, pattern);
        List<SCSIResultWithData> results = new ArrayList<>();
        for (int i = 0; i < 300 && results.size() < count; i++, Thread.sleep(10))
            results.addAll(Arrays.asList((SCSIResultWithData[]) client.Call("FlushFillEraserResults")));
        Thread.sleep(100);
        results.addAll(Arrays.asList((SCSIResultWithData[]) client.Call("FlushFillEraserResults")));
        return results.stream().map(r -> r.LongResult() + " " + r.SCSIResult()).toList().toString();
    }

    @Test
    void FillsRangesInBlocksAndStopsAtTheFirstFailedBlock(@TempDir Path dir) throws Exception {
        UnitClient client = UnitFixture.Start(dir, 10000);
        // Each result gives a block's first LBA. Sectors 10 to 5000 are filled as a 4096-sector
        // block from 10 and a last block from 4106.
        assertEquals("[10 scsiOk, 4106 scsiOk]", Fill(client, 10L, 5000L, FillType.Pattern, "A5", 2));
        assertEquals("[6000 scsiOk]", Fill(client, 6000L, 6009L, FillType.LBANumber, null, 1));

        ByteBuffer expected = ByteBuffer.allocate(10000 * 512).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 10 * 512; i < 5001 * 512; i++) expected.put(i, (byte) 0xA5);
        // LBANumber writes each sector's number as a little-endian long into every eight bytes.
        // Every other byte stays zero from the freshly sized image.
        for (int i = 6000 * 512; i < 6010 * 512; i += 8) expected.putLong(i, i / 512);
        assertArrayEquals(expected.array(), Files.readAllBytes(dir.resolve("drive0.img")));

        // The block from 8096 would run past sector 9999, so it fails, and no block after it is
        // tried.
        assertEquals("[4000 scsiOk, 8096 scsiError]", Fill(client, 4000L, 20000L, FillType.Pattern, "A5", 2));

        // stopped before its first block, it writes nothing and gives its buffer back to the pool
        for (int i = 0; i < 11; i++) {
            // Pattern 11 on sector 0 would show in the byte checked below. Repeating the run lets
            // any buffers kept by stopped erasers pile up.
            FillEraser eraser = new FillEraser(UnitCore.Instance().Mediator().Disk(0), 0L, 9999L, FillType.Pattern, "11");
            eraser.Stop();
            eraser.run();
            assertEquals(0, eraser.TakeOutAllResults().length);
        }
        assertEquals(0, Files.readAllBytes(dir.resolve("drive0.img"))[0]);
    }
}
