package ATADevices;

import java.util.List;

public class AHCIController extends ATAController {
    public AHCIController(List<ATADisk> disks) {
        super(disks);
    }

    /**
     * AHCI передает данные по DMA, поэтому буферы копирования должны быть в нативной памяти
     */
    public boolean NativeBuffers() {
        return true;
    }
}
