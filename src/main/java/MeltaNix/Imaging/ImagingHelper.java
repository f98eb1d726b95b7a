package MeltaNix.Imaging;

import ATADevices.ATAController;
import ATADevices.ReadWriteable;

final class ImagingHelper {
    static ReadWriteable GetSource(ATAController[] controllers, Settings settings) {
        return null;
    }

    static ReadWriteable[] GetTargets(ATAController[] controllers, Settings settings) {
        return new ReadWriteable[0];
    }
}
