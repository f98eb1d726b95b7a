/*
 * Builds the drive list once at construction and tracks which drive client commands currently use.
 * In stub mode the given paths are replaced by two temporary 16 MiB image files that are deleted
 * at JVM exit. Paths whose canonical form starts with the boot device path are skipped. The rest
 * are numbered in order under a single AHCIController. The first drive kept becomes current; if
 * none are kept, CurrentDisk returns null until SelectDisk succeeds.
 */
package MeltaNix;

import ATADevices.AHCIController;
import ATADevices.ATAController;
import ATADevices.ATADisk;
import ATADevices.HDDChannel;

import Common.AtolaLogger;
import Common.Helper;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Открывает диски и хранит текущий диск, с которым работают команды клиента
 */
public class DrivesMediator {
    private static final int STUB_DRIVE_COUNT = 2;
    /**
     * 16L << 20 is 16,777,216 bytes, 16 MiB per image.
     */
    private static final long STUB_DRIVE_SIZE = 16L << 20;
    private final AHCIController __Controller;
    private volatile ATADisk __CurrentDisk;

    /**
     * @param isStub     true - диски на временных файлах образов
     * @param drivePaths пути к дискам (кроме загрузочного устройства)
     */
    public DrivesMediator(boolean isStub, String... drivePaths) {
        List<ATADisk> disks = new ArrayList<>();
        try {
            if (isStub) {
                drivePaths = new String[STUB_DRIVE_COUNT];
                for (int i = 0; i < STUB_DRIVE_COUNT; i++) {
                    File image = File.createTempFile("drive" + i + "-", ".img");
                    image.deleteOnExit();
                    try (RandomAccessFile file = new RandomAccessFile(image, "rw")) {
                        file.setLength(STUB_DRIVE_SIZE);
                    }
                    drivePaths[i] = image.getPath();
                }
            }
            String bootDevice = Helper.FindBootDevice();
            for (String path : drivePaths) {
                // The canonical path resolves symlinks and relative parts before the boot-device
                // prefix check.
                String device = new File(path).getCanonicalPath();
                if (bootDevice != null && device.startsWith(bootDevice)) {
                    AtolaLogger.WriteWarning("Boot device is skipped: " + path);
                    continue;
                }
                // Numbers come from disks.size(), so skipped paths leave no gaps: for paths a,
                // boot, b the drives are numbered 0 and 1.
                disks.add(new ATADisk(new HDDChannel(path), disks.size()));
            }
        } catch (IOException ex) {
            // Any I/O failure, including creating a stub image, aborts construction with an
            // unchecked exception.
            throw new UncheckedIOException(ex);
        }
        __Controller = new AHCIController(disks);
        __CurrentDisk = disks.isEmpty() ? null : disks.get(0);
    }

    public ATADisk CurrentDisk() {
        return __CurrentDisk;
    }

    public ATADisk Disk(int number) {
        if (number < 0 || number >= __Controller.Disks().size())
            throw new IllegalArgumentException("No drive " + number);
        return __Controller.Disks().get(number);
    }

    public void SelectDisk(int number) {
        __CurrentDisk = Disk(number);
    }

    public AHCIController AHCIController() {
        return __Controller;
    }

    public ATAController[] GetControllers() {
        return new ATAController[]{__Controller};
    }

    public void StopDiskToDiskCopyModeForAllDrives() {
        for (ATADisk disk : __Controller.Disks()) {
            disk.StopDiskToDiskCopyMode();
        }
    }

    public void Stop() {
        // Copy mode is stopped on every drive before any channel is closed; a failed close is
        // logged and the remaining channels still close.
        StopDiskToDiskCopyModeForAllDrives();
        for (ATADisk disk : __Controller.Disks()) {
            try {
                disk.Channel().Close();
            } catch (IOException ex) {
                AtolaLogger.Write(ex);
            }
        }
    }
}
