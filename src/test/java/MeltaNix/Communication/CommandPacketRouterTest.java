/*
 * Drives the unit over TCP through a client. It checks plain command answers, the error for a bad
 * drive or command, and that queued writes reach the image file. It then checks that a second
 * client's connection ends the first client's write worker.
 */
package MeltaNix.Communication;

import static org.junit.jupiter.api.Assertions.*;

import Client.UnitClient;

import Communication.Tcp.TcpPacketManager;

import MeltaNix.UnitFixture;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CommandPacketRouterTest {
    @Test
    void AnswersCommandsAndCleansUpOnANewClient(@TempDir Path dir) throws Exception {
        UnitClient client = UnitFixture.Start(dir, 8, 8);
        assertEquals(1, client.Call("ControllerCount"));
        assertNotNull(client.Call("GetLocalIP"));
        assertNull(client.Call("SelectDisk", 1));
        // An unknown drive number fails the call, and the unit's message reaches the client.
        assertEquals("No drive 5", assertThrows(Exception.class, () -> client.Call("SelectDisk", 5)).getMessage());
        assertThrows(Exception.class, () -> client.Call("NoSuchCommand"));

        client.Call("StartWriteWorker");
        client.Call("PutBlockInWritingQueue", 0L, 1L, new byte[512]);
        byte[] ones = new byte[512];
        java.util.Arrays.fill(ones, (byte) 1);
        client.Call("PutBlockInWritingQueue", 2L, 1L, ones);
        // Polls up to 100 × 20 ms for the write, because writes go through a queue. Byte 1024 is
        // the start of sector 2.
        for (int i = 0; i < 100 && Files.readAllBytes(dir.resolve("drive1.img"))[1024] != 1; i++) Thread.sleep(20);
        assertEquals(1, Files.readAllBytes(dir.resolve("drive1.img"))[1024]);

        // Connecting a second client makes the unit clean up the first client's work, including
        // its write worker.
        UnitClient second = new UnitClient("localhost", TcpPacketManager.Port());
        assertEquals(1, second.Call("ControllerCount"));
        second.Call("PutBlockInWritingQueue", 3L, 1L, ones);
        Thread.sleep(200);
        // Sector 3 stays zero because no write worker is running for the new client.
        assertEquals(0, Files.readAllBytes(dir.resolve("drive1.img"))[3 * 512]);
        second.close();
    }
}
