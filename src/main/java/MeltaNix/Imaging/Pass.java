package MeltaNix.Imaging;

import ATADevices.Enums.IOMode;

import java.io.Serializable;

public class Pass implements Serializable {
    public int MaxBlockSize() {
        return 0;
    }

    public boolean DisableReadLookAhead() {
        return false;
    }

    public int Timeout() {
        return 0;
    }

    public IOMode IOMode() {
        return IOMode.DMA;
    }

    public boolean IsReverseDirection() {
        return false;
    }

    public int JumpSectors() {
        return 0;
    }
}
