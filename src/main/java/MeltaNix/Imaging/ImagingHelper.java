package MeltaNix.Imaging;

import ATADevices.ATAController;
import ATADevices.ATADisk;
import ATADevices.ReadWriteable;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the imaging's drives by their numbers
 */
final class ImagingHelper
{
    /**
     * Drives of all controllers in the order of their numbers
     */
    private static List<ATADisk> Disks(ATAController[] controllers)
    {
        List<ATADisk> disks = new ArrayList<>();
        for (ATAController controller : controllers)
            disks.addAll(controller.Disks());
        return disks;
    }

    static ReadWriteable GetSource(ATAController[] controllers, Settings settings)
    {
        return Disks(controllers).get(settings.Source());
    }

    /**
     * Target drives, then the client-side target file if any
     */
    static ReadWriteable[] GetTargets(ATAController[] controllers, Settings settings)
    {
        List<ATADisk> disks = Disks(controllers);
        List<ReadWriteable> targets = new ArrayList<>();
        for (int number : settings.Targets())
            targets.add(disks.get(number));
        if (settings.TargetFile() != null)
            targets.add(new RemoteTarget(settings.TargetFile(), settings.IsTargetFileE01()));
        return targets.toArray(new ReadWriteable[0]);
    }
}
