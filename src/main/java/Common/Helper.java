/*
 * Static utilities: finding the boot block device from /proc/mounts, sleeping without propagating
 * interruption, and filling a copy buffer with a hex byte pattern or with per-sector LBA numbers.
 * The boot device lookup is synchronized and cached once found; while it is still null, each call
 * retries.
 */
package Common;

import Common.Buffers.CopyBuffer;
import Common.Enums.FillType;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;

public final class Helper {
    /**
     * Cached result; guarded by the class lock of FindBootDevice.
     */
    private static String __BootDevice;

    private Helper() {
    }

    /**
     * Находит устройство, с которого запущена система (из /proc/mounts, без номера раздела)
     * @return путь к устройству или null, если оно не найдено
     */
    public static synchronized String FindBootDevice() {
        if (__BootDevice == null) {
            try {
                // Every line whose mount point is / is checked, and the last match wins.
                for (String line : Files.readAllLines(Paths.get("/proc/mounts"))) {
                    String[] fields = line.split(" ");
                    if (fields.length > 1 && fields[1].equals("/") && fields[0].startsWith("/dev/")) {
                        // Strips a partition suffix, for example /dev/nvme0n1p2 becomes
                        // /dev/nvme0n1 and /dev/sda1 becomes /dev/sda.
                        __BootDevice = fields[0].replaceAll("(?<=\\d)p\\d+$|(?<=/[a-z]{1,8})\\d+$", "");
                    }
                }
            } catch (IOException ex) {
                // Read failures are logged at INFO and leave the result null.
                AtolaLogger.Write(ex);
            }
        }
        return __BootDevice;
    }

    public static void ThreadSleep(int milliseconds) {
        ThreadSleep(milliseconds, 0);
    }

    public static void ThreadSleep(int milliseconds, int nanoseconds) {
        try {
            Thread.sleep(milliseconds, nanoseconds);
        } catch (InterruptedException ex) {
            // Restores the interrupt flag and returns early instead of throwing.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Заполняет block.LBCount() секторов буфера с его начала: Pattern повторяет байты
     * шестнадцатеричной строки, LBANumber пишет в каждый сектор его LBA (block.LBA() + номер)
     */
    public static void FillCopyBufferWithPattern(CopyBuffer buffer, Block block, int sectorSize,
                                                 FillType type, String pattern) {
        ByteBuffer data = buffer.Data();
        int length = block.LBCountAsInt() * sectorSize;
        if (type == FillType.LBANumber) {
            // Little-endian, so each 8-byte slot holds the LBA low byte first. sectorSize must be
            // a multiple of 8 for the putLong calls.
            ByteBuffer sector = ByteBuffer.allocate(sectorSize).order(ByteOrder.LITTLE_ENDIAN);
            for (int i = 0; i < length; i++) {
                if (i % sectorSize == 0) {
                    // Rebuilt at each sector start. For example, with LBA 100, size 512 and i =
                    // 1024, every slot holds 102.
                    for (int j = 0; j < sectorSize; j += 8) sector.putLong(j, block.LBA() + i / sectorSize);
                }
                data.put(i, sector.get(i % sectorSize));
            }
        } else {
            // Parsed as pairs of hex digits, so "A5FF" gives two bytes and an odd trailing digit
            // is dropped.
            byte[] bytes = new byte[pattern.length() / 2];
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = (byte) Integer.parseInt(pattern.substring(2 * i, 2 * i + 2), 16);
            }
            for (int i = 0; i < length; i++) {
                data.put(i, bytes[i % bytes.length]);
            }
        }
        // Size only grows, so valid bytes beyond the filled length stay counted.
        buffer.SetSize(Math.max(buffer.Size(), length));
    }
}
