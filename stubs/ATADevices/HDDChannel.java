/*
 * Stand-in for the unit's ATA port hardware (not rebuilt here). One port holds one drive backed by a
 * file: a block device on the unit, an image file here. 512-byte sectors; the drive's size is the
 * file's length / 512. While power is off the drive answers like a hung disk.
 */
package ATADevices;

import ATADevices.Enums.ATADeviceLocation;
import ATADevices.Enums.ATAIdentifyStatus;
import ATADevices.Enums.PortCommutation;

import Common.ATAStatus;
import Common.Enums.ATAResult;
import Common.Enums.SCSIResult;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

public class HDDChannel {
    private static final int SECTOR_SIZE = 512;
    private final FileChannel __File;
    private volatile boolean __IsPowered = true;
    private volatile byte __Status = 0x50;
    private volatile byte __Error = 0;

    public HDDChannel(String path) throws IOException {
        __File = FileChannel.open(Paths.get(path), StandardOpenOption.READ, StandardOpenOption.WRITE);
    }

    public PortCommutation Port() {
        return PortCommutation.SATA;
    }

    public long SectorCount() {
        try {
            return __File.size() / SECTOR_SIZE;
        } catch (IOException ex) {
            return 0;
        }
    }

    public ATAStatus ReadStatusImmediate(ATADeviceLocation location) {
        return __IsPowered ? ATAStatus.Create(__Status, __Error) : ATAStatus.Create((byte) 0x80, (byte) 0);
    }

    public ATAIdentifyStatusWithData IdentifyDevice(ATADeviceLocation location, int timeout) {
        return new ATAIdentifyStatusWithData(__IsPowered ? ATAIdentifyStatus.idsDiskDetected : ATAIdentifyStatus.idsDiskNotDetected);
    }

    public void SpinDown(ATADeviceLocation location, int timeout) {
        // a file has no spindle
    }

    public void SetPower(boolean on) {
        __IsPowered = on;
        Reset();
    }

    public void Reset() {
        __Status = 0x50;
        __Error = 0;
    }

    public ATAResult WaitRDY(int timeout) {
        return __IsPowered ? ATAResult.ataOk : ATAResult.ataRDYTimeout;
    }

    public SCSIResult ReadSectors(long lba, int count, ByteBuffer target) {
        return Transfer(lba, count, target, false);
    }

    public SCSIResult WriteSectors(long lba, int count, ByteBuffer source) {
        return Transfer(lba, count, source, true);
    }

    private SCSIResult Transfer(long lba, int count, ByteBuffer data, boolean write) {
        if (!__IsPowered) return SCSIResult.scsiTimeout;
        try {
            if (lba < 0 || count < 0 || lba + count > SectorCount()) throw new IOException("LBA out of range");
            ByteBuffer part = data.slice(data.position(), count * SECTOR_SIZE);
            long position = lba * SECTOR_SIZE;
            while (part.hasRemaining()) {
                int done = write ? __File.write(part, position + part.position()) : __File.read(part, position + part.position());
                if (done < 0) throw new IOException("End of file");
            }
            __Status = 0x50;
            __Error = 0;
            return SCSIResult.scsiOk;
        } catch (IOException | RuntimeException ex) {
            // DRDY | ERR, UNC
            __Status = 0x51;
            __Error = 0x40;
            return SCSIResult.scsiError;
        }
    }

    public void Close() throws IOException {
        __File.close();
    }
}
