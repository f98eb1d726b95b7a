/*
 * Checks a disk backed by an image file against the drive behaviour the workers rely on. It covers
 * writing and reading back, an error for a read past the last sector, a timeout while power is
 * off, and aborted results while an abort is pending.
 */
package ATADevices;

import static org.junit.jupiter.api.Assertions.*;

import ATADevices.Enums.IOMode;

import Common.Block;
import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Common.Enums.ATAResult;
import Common.Enums.SCSIResult;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ATADiskTest {
    @Test
    void ReadsWritesAndAnswersLikeTheDrive(@TempDir Path dir) throws Exception {
        // Sets up a pool of two buffers of 8 sectors each, enough for the reads below.
        CopyBufferManager.Instance().Configure(2, 8 * 512, false);
        Path image = dir.resolve("d.img");
        // A 16-sector zero image, so valid LBAs are 0 to 15.
        Files.write(image, new byte[16 * 512]);
        ATADisk disk = new ATADisk(new HDDChannel(image.toString()), 0);
        byte[] data = new byte[2 * 512];
        Arrays.fill(data, (byte) 0x3C);
        assertEquals(SCSIResult.scsiOk, disk.WriteSectors(data, 5, 2).SCSIResult());
        assertArrayEquals(data, Arrays.copyOfRange(Files.readAllBytes(image), 5 * 512, 7 * 512));
        CopyBuffer read = disk.ReadSectors(new Block(5, 2), IOMode.DMA, 1000, false);
        assertEquals(1024, read.Size());
        assertEquals((byte) 0x3C, read.Data().get(1023));
        CopyBufferManager.Instance().Free(read);

        // Sectors 15 and 16 are requested, and 16 lies past the end, so the read fails with an
        // error rather than a timeout.
        CopyBuffer past = disk.ReadSectorsIgnoringDiskMode(15, 2, IOMode.DMA, 1000, 1);
        assertEquals(SCSIResult.scsiError, past.ScsiResult());
        assertEquals(SCSIResult.scsiError, disk.LastReadResult().SCSIResult());
        CopyBufferManager.Instance().Free(past);

        // With power off, reads time out and WaitRDY never sees the drive ready.
        disk.SetPower(false);
        CopyBuffer hung = disk.ReadSectorsIgnoringDiskMode(0, 1, IOMode.DMA, 1000, 1);
        assertEquals(SCSIResult.scsiTimeout, hung.ScsiResult());
        assertEquals(ATAResult.ataRDYTimeout, disk.WaitRDY(100));
        CopyBufferManager.Instance().Free(hung);
        disk.SetPower(true);
        assertEquals(ATAResult.ataOk, disk.WaitRDY(100));

        // Before SetByteBufferUsageMode is called, this read overload throws instead of returning
        // a buffer.
        assertThrows(ATADeviceException.class, () -> disk.ReadSectors(1, 0, 1, IOMode.DMA, 1000, false, false));
        disk.AbortCurrentOperation();
        disk.SetByteBufferUsageMode();
        // While the abort is pending, reads, writes and WaitRDY all report an abort.
        CopyBuffer aborted = disk.ReadSectors(1, 0, 1, IOMode.DMA, 1000, false, false);
        assertEquals(SCSIResult.scsiAborted, aborted.ScsiResult());
        assertEquals(SCSIResult.scsiAborted, disk.WriteSectors(data, 0, 1).SCSIResult());
        assertEquals(ATAResult.ataUserAborted, disk.WaitRDY(100));
        disk.CancelAbortCurrentOperation();
        assertEquals(SCSIResult.scsiOk, disk.ReadSectors(1, 0, 1, IOMode.DMA, 1000, false, false).ScsiResult());
        // The aborted read's buffer was never freed by the test, and this call returns it to the
        // pool.
        disk.FreeAllCopyBuffers();
        assertTrue(aborted.IsFree());
    }
}
