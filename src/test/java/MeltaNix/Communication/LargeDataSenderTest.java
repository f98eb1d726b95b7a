/*
 * Checks how a large range is streamed to the client as unasked packets, with and without
 * compression. It also checks that a new client stops the stream, that Stop ends an idle sender,
 * and that the compressor keeps only useful compression.
 */
package MeltaNix.Communication;

import static org.junit.jupiter.api.Assertions.*;

import Client.UnitClient;
import Common.Block;
import Common.Buffers.CopyBuffer;
import Common.CopyBufferCompressor;
import Communication.CommandPacket;
import MeltaNix.UnitFixture;
import java.io.ByteArrayOutputStream;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.Inflater;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LargeDataSenderTest {
    /**
     * Returns the buffer's bytes and inflates them when the packet says they are compressed.
     */
    static byte[] Data(CopyBuffer buffer, boolean compressed) throws Exception {
        byte[] data = new byte[buffer.Size()];
        buffer.Data().get(0, data);
        if (!compressed) return data;
        Inflater inflater = new Inflater();
        inflater.setInput(data);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[65536];
        while (!inflater.finished()) out.write(chunk, 0, inflater.inflate(chunk));
        return out.toByteArray();
    }

    @Test
    void StreamsRangeAndStopsOnNewClient(@TempDir Path dir) throws Exception {
        UnitClient client = UnitFixture.Start(dir, 1L << 28);
        byte[] image = new byte[50000 * 512];
        new Random(1).nextBytes(image);
        // Masking to values 0 to 3 makes the image compressible while keeping it non-trivial.
        for (int i = 0; i < image.length; i++) image[i] &= 3;
        UnitFixture.Write(dir, 0, 0, image);
        for (boolean compress : new boolean[]{true, false}) {
            client.Call("SwitchCompression", compress);
            client.Call("StartDiskToDiskCopyMode", 100L, 45000L);
            long lba = 100;
            // Polls up to 400 times at 25 ms and checks each packet in order.
            for (int i = 0; i < 400 && lba <= 45000; i++) {
                Thread.sleep(25);
                for (CommandPacket packet : client.TakeUnasked("SLD")) {
                    Object[] a = packet.Arguments();
                    // The range 100..45000 holds 44901 sectors, which is ten blocks of 4096 and
                    // then 3941 sectors from LBA 41060.
                    int count = (int) Math.min(4096, 45001 - lba);
                    // Arguments 0, 1, 2 and 6 hold a zero byte, the block's LBA, its sector count
                    // and the compression flag.
                    assertEquals(List.of((byte) 0, lba, count, compress),
                            List.of(a[0], a[1], a[2], a[6]));
                    assertArrayEquals(Arrays.copyOfRange(image, (int) lba * 512, (int) (lba + count) * 512),
                            Data((CopyBuffer) a[7], compress));
                    lba += count;
                }
            }
            // The next expected LBA is one past the end, so every sector arrived exactly once and
            // in order.
            assertEquals(45001, lba);
        }
        // The range is large enough that streaming is still running when the next client connects.
        client.Call("StartDiskToDiskCopyMode", 0L, (1L << 28) - 1);
        for (int i = 0; i < 400 && client.TakeUnasked("SLD").isEmpty(); i++) Thread.sleep(5);
        UnitClient next = new UnitClient("localhost", Integer.getInteger("MeltaNix.Port"));
        next.Call("ControllerCount");
        Thread.sleep(300);
        // Drops packets that were already on their way before the stop.
        next.TakeUnasked("SLD"); // sent before the stop
        Thread.sleep(300);
        assertTrue(next.TakeUnasked("SLD").isEmpty());
    }

    @Test
    void StopEndsTheWaitingSender() throws Exception {
        LargeDataSender sender = new LargeDataSender(new CommandPacketRouter());
        sender.start();
        Thread.sleep(100);
        sender.Stop();
        sender.join(2000);
        assertFalse(sender.isAlive());
    }

    @Test
    void CompressorRoundTrip() throws Exception {
        LinkedBlockingQueue<CopyBuffer> sent = new LinkedBlockingQueue<>();
        // The callback puts each finished buffer on a queue, so the test can wait for it.
        CopyBufferCompressor compressor = new CopyBufferCompressor((buffer, block) -> sent.add(buffer));
        compressor.start();
        byte[] text = "sector data ".repeat(400).getBytes(), noise = new byte[4096];
        new Random(2).nextBytes(noise);
        for (byte[] data : List.of(text, noise)) {
            CopyBuffer buffer = new CopyBuffer(data.length);
            buffer.Data().put(0, data);
            buffer.SetSize(data.length);
            compressor.Update(buffer, new Block(0L, 8));
            assertSame(buffer, sent.poll(5, TimeUnit.SECONDS));
            // The repetitive text comes back compressed, while the random noise is passed on
            // uncompressed.
            assertEquals(data == text, buffer.IsByteBufferCompressed());
            assertArrayEquals(data, Data(buffer, buffer.IsByteBufferCompressed()));
        }
        compressor.Stop();
    }
}
