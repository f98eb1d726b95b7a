package ATADevices;

import java.util.List;

/**
 * Контроллер с дисками на его портах
 */
public class ATAController {
    private final List<ATADisk> __Disks;

    public ATAController(List<ATADisk> disks) {
        __Disks = disks;
    }

    public List<ATADisk> Disks() {
        return __Disks;
    }
}
