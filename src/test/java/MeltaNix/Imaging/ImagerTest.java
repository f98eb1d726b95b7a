/*
 * Drives the Imager end to end in two ways. Over the socket, a UnitClient runs against image files
 * set up by UnitFixture. Directly, run() is called on the calling thread with the stub drives
 * mediator and stub packet router. Remote runs start a job with StartImaging and wait for the
 * unasked FindNextBlock packets that close each pass. They then check the copied drives, the image
 * file, the checksums and the unasked SignatureFound and BlockProcessed packets. Direct runs read
 * the Imager's own state and log once run returns.
 */
package MeltaNix.Imaging;

import static org.junit.jupiter.api.Assertions.*;

import ATADevices.ATAController;
import ATADevices.ATADisk;
import ATADevices.Enums.IOMode;
import ATADevices.IntermediateResult;

import Client.UnitClient;

import Common.Block;
import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Common.Enums.SCSIResult;

import Communication.CommandPacket;

import Hashing.HashType;

import MeltaNix.Communication.CommandPacketRouterStub;
import MeltaNix.DrivesMediatorStub;
import MeltaNix.UnitFixture;

import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ImagerTest {
    /**
     * Every pass here fixes the last three Pass arguments at 1000, IOMode.DMA and false, so only
     * block size, jump and direction vary.
     */
    private static Pass Pass(int blockSize, int jumpSectors, boolean reverse) {
        return new Pass(blockSize, jumpSectors, reverse, 1000, IOMode.DMA, false);
    }

    private static byte[] Random(int sectors) {
        byte[] data = new byte[sectors * 512];
        // Seeding with the sector count makes the same size give the same bytes on every run, so a
        // failure reproduces.
        new Random(sectors).nextBytes(data);
        return data;
    }

    private static byte[] Read(ATADisk disk, int sectors) {
        CopyBuffer buffer = disk.ReadSectorsIgnoringDiskMode(0, sectors, IOMode.DMA, 0, 1);
        byte[] data = new byte[sectors * 512];
        buffer.Data().get(0, data);
        // The buffer comes from the shared pool and goes back once its bytes are copied out, so
        // repeated reads don't drain the pool.
        CopyBufferManager.Instance().Free(buffer);
        return data;
    }

    private static void WaitPassEnds(UnitClient client, int passes) throws Exception {
        int ends = 0;
        // Polls every 20 ms for up to 500 rounds, about ten seconds, and stops as soon as enough
        // pass ends are seen. The count is asserted exactly, so extra pass ends arriving in the
        // last poll also fail.
        for (int i = 0; i < 500 && ends < passes; i++, Thread.sleep(20))
            ends += client.TakeUnasked("FindNextBlock").size();
        assertEquals(passes, ends);
    }

    @Test
    void ImagesOverTheWireWithTheClient(@TempDir Path dir) throws Exception {
        byte[] source = Random(2048);
        byte[] signature = {'M', 'Z', 0x15};
        // The signature goes at the start of sectors 100 and 2000, and SignatureFound is expected
        // to report exactly those LBAs.
        System.arraycopy(signature, 0, source, 100 * 512, 3);
        System.arraycopy(signature, 0, source, 2000 * 512, 3);
        Files.write(dir.resolve("drive0.img"), source);
        // Start only sets each image's length, here 2048 sectors for drive 0, so the source
        // written just before stays in place.
        UnitClient client = UnitFixture.Start(dir, 2048, 4096, 1024);
        Path file = dir.resolve("image.bin");
        // Source drive 0, target drive 1 and image.bin, over sectors 0 to 2047, in one forward
        // pass of 256-sector blocks.
        Settings settings = new Settings(0, new int[]{1}, file.toString(), false, 0, 2047, Pass(256, 256, false));
        settings.SetHashTypes(EnumSet.of(HashType.MD5, HashType.SHA1));
        settings.SetSignatureTree(Map.of("MZ", signature));
        client.Call("StartImaging", settings);
        WaitPassEnds(client, 1);
        assertArrayEquals(source, Arrays.copyOf(Files.readAllBytes(dir.resolve("drive1.img")), source.length));
        assertArrayEquals(source, Files.readAllBytes(file));
        for (HashType type : new HashType[]{HashType.MD5, HashType.SHA1})
            assertEquals(HexFormat.of().formatHex(MessageDigest.getInstance(type.Algorithm()).digest(source)),
                    client.Call("GetImagingChecksum", type));
        List<List<Object>> found = new ArrayList<>();
        for (CommandPacket packet : client.TakeUnasked("SignatureFound"))
            found.add(Arrays.asList(packet.Arguments()));
        // The forward pass meets sector 100 before sector 2000, and each packet carries the
        // signature's name and its LBA as a long.
        assertEquals(List.of(List.of("MZ", 100L), List.of("MZ", 2000L)), found);

        // past the source's end: the failed blocks again in reverse on the next pass
        Path past = dir.resolve("past.bin");
        // The range now ends at 2303, which is 256 sectors past drive 0's 2048. Those sectors
        // can't be read, and there is no target drive, only past.bin.
        settings = new Settings(0, new int[0], past.toString(), false, 0, 2303, Pass(256, 64, false), Pass(16, 16, true));
        settings.SetUnreadablePattern("DEADBEEF");
        client.Call("StartImaging", settings);
        WaitPassEnds(client, 2);
        byte[] image = Files.readAllBytes(past);
        assertArrayEquals(source, Arrays.copyOf(image, source.length));
        assertEquals(2304 * 512, image.length);
        // The pattern repeats every four bytes through all 256 unread sectors, read in
        // ByteBuffer's default big-endian order.
        for (int i = source.length; i < image.length; i += 4)
            assertEquals(0xDEADBEEF, ByteBuffer.wrap(image, i, 4).getInt());
        List<Block> errors = new ArrayList<>();
        // The first pass logs the 256 unread sectors as four 64-sector failures, at 2048, 2112,
        // 2176 and 2240.
        for (long lba = 2048; lba < 2304; lba += 64)
            errors.add(new Block(lba, 64));
        // The second pass goes backwards in 16-sector blocks from 2288 down to 2048. Each block is
        // logged sector by sector in rising order, giving 256 single-sector lines.
        for (long block = 2288; block >= 2048; block -= 16)
            for (long lba = block; lba < block + 16; lba++)
                errors.add(new Block(lba, 1));
        List<Block> logged = new ArrayList<>();
        for (CommandPacket packet : client.TakeUnasked("BlockProcessed"))
            for (IntermediateResult line : (IntermediateResult[]) packet.Arguments()[3])
                if (line.Result() == SCSIResult.scsiError) logged.add(new Block(line.LBA(), line.SectorCount()));
        assertEquals(errors, logged);

        // a target shorter than the range: the blocks it fails to write stay out of the hash
        settings = new Settings(0, new int[]{2}, null, false, 0, 2047, Pass(256, 256, false));
        settings.SetHashTypes(EnumSet.of(HashType.MD5));
        client.Call("StartImaging", settings);
        WaitPassEnds(client, 1);
        // The expected MD5 covers only the first 1024 sectors, the most that drive 2 can hold.
        assertEquals(HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(Arrays.copyOf(source, 1024 * 512))),
                client.Call("GetImagingChecksum", HashType.MD5));
        client.close();
    }

    @Test
    void ImagesThroughTheStubRouterAndTerminatesOnErrors() throws Exception {
        // Configures the shared pool singleton directly, since this test never starts the unit.
        CopyBufferManager.Instance().Configure(10, 2 << 20, false);
        DrivesMediatorStub mediator = new DrivesMediatorStub();
        byte[] source = Random(4096);
        mediator.Disk(0).WriteSectors(source, 0, 4096);
        // run() works on the calling thread, so the copy is complete when it returns, even though
        // the pass runs in reverse.
        new Imager(new CommandPacketRouterStub(), new Settings(0, new int[]{1}, null, false, 0, 4095, Pass(512, 512, true)),
                mediator.GetControllers()).run();
        assertArrayEquals(source, Read(mediator.Disk(1), 4096));

        // Sectors 32768 to 32867 are 100 sectors, which makes seven 16-sector blocks. The test
        // expects every read there to fail, so the fifth consecutive error ends imaging with two
        // blocks never tried.
        Settings settings = new Settings(0, new int[]{1}, null, false, 32768, 32867, Pass(16, 16, false));
        settings.SetErrorActions(new ConsecutiveErrorAction(Action.TerminateImaging, 5));
        Imager imager = new Imager(new CommandPacketRouterStub(), settings, mediator.GetControllers());
        imager.run();
        assertTrue(imager.IsStopped());
        assertEquals(5, Arrays.stream(imager.State().FlushLog()).filter(line -> line.Result() == SCSIResult.scsiError).count());
    }

    @Test
    void RecoversWhenTheSourcePowersOff() throws Exception {
        CopyBufferManager.Instance().Configure(10, 2 << 20, false);
        DrivesMediatorStub mediator = new DrivesMediatorStub();
        byte[] source = Random(4096);
        mediator.Disk(0).WriteSectors(source, 0, 4096);
        // Wraps drive 0's channel so that the first read at LBA 1024 cuts the power before
        // reading, which the stub channel answers with a timeout. The flag limits this to one
        // time, so later reads proceed normally.
        ATADisk disk = new ATADisk(mediator.Disk(0).Channel(), 0) {
            private boolean __IsPoweredOff;

            @Override
            public CopyBuffer ReadSectors(Block block, IOMode mode, int timeout, boolean useReadLong) {
                if (block.LBA() == 1024 && !__IsPoweredOff) {
                    __IsPoweredOff = true;
                    SetPower(false);
                }
                return super.ReadSectors(block, mode, timeout, useReadLong);
            }
        };
        Imager imager = new Imager(new CommandPacketRouterStub(), new Settings(0, new int[]{1}, null, false, 0, 4095,
                Pass(512, 512, false), Pass(512, 512, false)), new ATAController[]{new ATAController(List.of(disk, mediator.Disk(1)))});
        imager.run();
        // Drive 1 still ends up holding the whole source, so the timed-out block was read again
        // after power came back.
        assertArrayEquals(source, Read(mediator.Disk(1), 4096));
        IntermediateResult[] log = imager.State().FlushLog();
        byte[] codes = new byte[log.length];
        for (int i = 0; i < log.length; i++)
            codes[i] = log[i].InfoCode();
        // timeout, power cycle, power on; the block's timeout; pass ends
        assertArrayEquals(new byte[]{1, 2, 5, 0, 10, 10}, codes);
        // Log entry 3 is the block's timeout, at the LBA where the power was cut.
        assertEquals(1024, log[3].LBA());
        assertEquals(SCSIResult.scsiTimeout, log[3].Result());
    }
}
