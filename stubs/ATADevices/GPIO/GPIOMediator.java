/*
 * Stand-in for the unit's GPIO lines (not rebuilt here): keeps the handler that is attached.
 */
package ATADevices.GPIO;

import MeltaNix.DrivesMediator;

public final class GPIOMediator {
    private static final GPIOMediator __Instance = new GPIOMediator();
    private DrivesMediator __EventHandler;

    public static GPIOMediator Instance() {
        return __Instance;
    }

    public void AttachEventHander(DrivesMediator handler) {
        __EventHandler = handler;
    }

    public DrivesMediator EventHandler() {
        return __EventHandler;
    }
}
