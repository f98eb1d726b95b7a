/*
 * Checks the media scan over the socket on a 1000-sector image. It covers blocks of 256 sectors
 * with the last block cut to the range end, scanning that continues past failed blocks, and no
 * further reads once MediaScanEnd is called.
 */
package MeltaNix.Workers;

import static org.junit.jupiter.api.Assertions.*;

import ATADevices.ATADisk;
import ATADevices.Enums.MediaScanType;
import Client.UnitClient;
import Common.ATAResultWithData;
import Common.Enums.ATAResult;
import MeltaNix.UnitCore;
import MeltaNix.UnitFixture;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MediaScannerTest {
    private static String Scan(UnitClient client, long start, long end, MediaScanType type, int count) throws Exception {
        client.Call("MediaScanStart", start, end, type, 1000);
        List<ATAResultWithData> results = new ArrayList<>();
        for (int i = 0; i < 300 && results.size() < count; i++, Thread.sleep(10))
            results.addAll(Arrays.asList((ATAResultWithData[]) client.Call("MediaScanFlushResults")));
        Thread.sleep(100);
        results.addAll(Arrays.asList((ATAResultWithData[]) client.Call("MediaScanFlushResults")));
        // Each result's time must be from 0 to 999, which is below the 1000 passed to
        // MediaScanStart.
        assertTrue(results.stream().allMatch(r -> r.Time() >= 0 && r.Time() < 1000));
        return results.stream().map(r -> r.LBA() + "+" + r.LBCount() + " " + r.Result()).toList().toString();
    }

    @Test
    void ScansTheRangeInBlocksAndStopsOnEnd(@TempDir Path dir) throws Exception {
        UnitClient client = UnitFixture.Start(dir, 1000);
        assertEquals("[0+256 ataOk, 256+256 ataOk, 512+88 ataOk]", Scan(client, 0L, 599L, MediaScanType.Verify, 3));
        // The range 700 to 1299 runs past sector 999. The block from 956 and the 88-sector tail at
        // 1212 both fail, but the scan keeps going after the first failure.
        assertEquals("[700+256 ataOk, 956+256 ataError, 1212+88 ataError]", Scan(client, 700L, 1299L, MediaScanType.Read, 3));

        client.Call("MediaScanStart", 0L, Long.MAX_VALUE / 2, MediaScanType.Read, 1000);
        Thread.sleep(50);
        client.Call("MediaScanEnd");
        ATADisk disk = UnitCore.Instance().Mediator().Disk(0);
        Thread.sleep(50);
        Object last = disk.LastReadResult();
        Thread.sleep(100);
        // assertSame compares references, so any read after the end, even one with the same
        // outcome, would fail this check.
        assertSame(last, disk.LastReadResult());
        assertEquals(0, ((ATAResultWithData[]) client.Call("MediaScanFlushResults")).length);
    }
}
