package MeltaNix;

import Client.UnitClient;

import java.io.RandomAccessFile;
import java.net.ServerSocket;
import java.nio.file.Path;

/**
 * Starts the unit as Main does, on new image files, and connects the client stand-in to it
 */
public final class UnitFixture {
    /**
     * @param sectors the size of each drive's image in sectors; drive i is dir/drive{i}.img
     */
    public static UnitClient Start(Path dir, long... sectors) throws Exception {
        String[] paths = new String[sectors.length];
        for (int i = 0; i < sectors.length; i++) {
            paths[i] = dir.resolve("drive" + i + ".img").toString();
            try (RandomAccessFile file = new RandomAccessFile(paths[i], "rw")) {
                file.setLength(sectors[i] * 512);
            }
        }
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        System.setProperty("MeltaNix.Port", Integer.toString(port));
        UnitCore.Instance().Initialize(new DrivesMediator(false, paths), null);
        return new UnitClient("localhost", port);
    }

    /**
     * Writes data into drive's image from sector lba on
     */
    public static void Write(Path dir, int drive, long lba, byte[] data) throws Exception {
        try (RandomAccessFile file = new RandomAccessFile(dir.resolve("drive" + drive + ".img").toFile(), "rw")) {
            file.seek(lba * 512);
            file.write(data);
        }
    }
}
