/*
 * Stand-in for the unit's GPIO lines (not rebuilt here): it has no lines, so it raises no events.
 */
package ATADevices.GPIO;

import MeltaNix.DrivesMediator;

public final class GPIOMediator {
    private static final GPIOMediator __Instance = new GPIOMediator();

    public static GPIOMediator Instance() {
        return __Instance;
    }

    public void AttachEventHander(DrivesMediator handler) {
        // no GPIO lines here, so no event ever reaches the handler
    }
}
