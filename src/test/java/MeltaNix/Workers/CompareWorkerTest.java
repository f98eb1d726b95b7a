/*
 * Checks drive-to-drive and drive-to-pattern compares over the socket on five images. It also
 * checks that a compare which has ended and is then stopped leaves its drive free for a fill. Run
 * builds groups and per-drive counts from repeated FlushComparingResults calls, and sorts the
 * groups so their arrival order doesn't matter. SelectDisk picks the drive for the next job:
 * drives 3 and 4 for the pattern compares, drive 0 as the source of the disk compares.
 */
package MeltaNix.Workers;

import static org.junit.jupiter.api.Assertions.*;

import ATADevices.ATADisk;
import ATADevices.Enums.CompareMethod;

import Client.UnitClient;

import Common.Enums.FillType;
import Common.Enums.SCSIResult;
import Common.Pair;
import Common.SCSIResultWithData;

import MeltaNix.UnitFixture;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Path;
import java.util.*;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CompareWorkerTest {
    /** Polls until every compared drive counted total sectors; the groups, then the counts */
    private static List<List<Long>> Run(UnitClient client, int disks, long total) throws Exception {
        List<List<Long>> groups = new ArrayList<>();
        Long[] counts = new Long[disks];
        Arrays.fill(counts, 0L);
        // The array holds groups of four longs, followed by one count per drive. Polling stops
        // once the counts reach total for every drive but one, or total for a single drive, since
        // the source's count stays at 0 in these runs.
        for (int i = 0; i < 500 && Arrays.stream(counts).mapToLong(c -> c).sum() < Math.max(1, disks - 1) * total; i++) {
            Thread.sleep(10);
            Long[] r = ((Pair<Long[], Object[]>) client.Call("FlushComparingResults")).First();
            for (int g = 0; g < r.length - disks; g += 4) groups.add(List.of(r[g], r[g + 1], r[g + 2], r[g + 3]));
            for (int d = 0; d < disks; d++) counts[d] += r[r.length - disks + d];
        }
        groups.sort(Comparator.comparing(Object::toString));
        groups.add(List.of(counts));
        return groups;
    }

    private static List<Long> G(long... values) {
        return Arrays.stream(values).boxed().toList();
    }

    @Test
    void ComparesDrivesAndPatternsOverTheWire(@TempDir Path dir) throws Exception {
        UnitClient client = UnitFixture.Start(dir, 10000, 10000, 9000, 5000, 5000);
        byte[] source = new byte[10000 * 512];
        new Random(1).nextBytes(source);
        UnitFixture.Write(dir, 0, 0, source);
        UnitFixture.Write(dir, 1, 0, source);
        UnitFixture.Write(dir, 2, 0, Arrays.copyOf(source, 9000 * 512));
        UnitFixture.Write(dir, 1, 10, new byte[3 * 512]);
        UnitFixture.Write(dir, 1, 5000, new byte[1]);
        UnitFixture.Write(dir, 2, 8190, new byte[2 * 512]);
        // The targets are given only by drive index, with a null channel.
        ArrayList<ATADisk> targets = new ArrayList<>(List.of(new ATADisk(null, 1), new ATADisk(null, 2)));
        client.Call("StartDisksComparing", targets, 0L, 8999L, (short) 1);
        // Each group is drive, first LBA, last LBA and a flag, where 0 means the data differ.
        // Drive 1's zeroed sectors 10 to 12 make one group, and its single zero byte at sector
        // 5000 makes another.
        assertEquals(List.of(G(1, 10, 12, 0), G(1, 5000, 5000, 0), G(2, 8190, 8191, 0), G(0, 9000, 9000)),
                Run(client, 3, 9000));

        byte[] pattern = new byte[5000 * 512];
        Arrays.fill(pattern, (byte) 0xA5);
        UnitFixture.Write(dir, 3, 0, pattern);
        // 513 zero bytes cover sector 3 and the first byte of sector 4, giving the group 3 to 4. A
        // pattern compare reports the drive as 0.
        UnitFixture.Write(dir, 3, 3, new byte[513]);
        UnitFixture.Write(dir, 3, 4999, new byte[1]);
        client.Call("SelectDisk", 3);
        client.Call("StartComparingWithPattern", 0L, 4999L, CompareMethod.Pattern, "A5", (short) 1);
        assertEquals(List.of(G(0, 3, 4, 0), G(0, 4999, 4999, 0), G(5000)), Run(client, 1, 5000));

        client.Call("SelectDisk", 0);
        client.Call("StartDisksComparing", targets, 0L, 9999L, (short) 1);
        List<List<Long>> groups = Run(client, 3, 10000);
        assertEquals(List.of(0L, 10000L, 10000L), groups.remove(groups.size() - 1));
        List<List<Long>> expected = new ArrayList<>(List.of(G(1, 10, 12, 0), G(1, 5000, 5000, 0), G(2, 8190, 8191, 0)));
        // Sectors 9000 to 9999 lie past drive 2's end. Each becomes its own group with flag 1, yet
        // drive 2's count still reaches 10000.
        for (long lba = 9000; lba < 10000; lba++) expected.add(G(2, lba, lba, 1));
        expected.sort(Comparator.comparing(Object::toString));
        assertEquals(expected, groups);

        ByteBuffer lbas = ByteBuffer.wrap(pattern).order(ByteOrder.LITTLE_ENDIAN);
        // Every sector now holds its own LBA as a little-endian long, 64 times over. The 6 written
        // into sector 7 at offset 256 is the only mismatch in range 5 to 4999, which is 4995
        // sectors.
        for (int i = 0; i < pattern.length; i += 8) lbas.putLong(i, i / 512);
        lbas.putLong(7 * 512 + 256, 6);
        UnitFixture.Write(dir, 4, 0, pattern);
        client.Call("SelectDisk", 4);
        client.Call("StartComparingWithPattern", 5L, 4999L, CompareMethod.LBANumber, null, (short) 1);
        assertEquals(List.of(G(0, 7, 7, 0), G(4995)), Run(client, 1, 4995));
        // a compare that has ended and is then stopped leaves its drive to the next job
        Thread.sleep(1000);
        client.Call("StopWorker");
        client.Call("StartFillEraser", 0L, 0L, FillType.Pattern, "A5");
        SCSIResultWithData[] filled = {};
        for (int i = 0; i < 300 && filled.length == 0; i++, Thread.sleep(10))
            filled = (SCSIResultWithData[]) client.Call("FlushFillEraserResults");
        assertEquals(SCSIResult.scsiOk, filled[0].SCSIResult());

        // A start after the end, or an empty target list, is refused and surfaces as an exception
        // from Call.
        assertThrows(Exception.class, () -> client.Call("StartDisksComparing", targets, 5L, 4L, (short) 1));
        assertThrows(Exception.class, () -> client.Call("StartDisksComparing", new ArrayList<ATADisk>(), 0L, 4L, (short) 1));
    }
}
