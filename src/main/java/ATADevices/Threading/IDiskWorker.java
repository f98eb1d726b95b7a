/*
 * Runnable disk task that can be stopped and reports its device.
 */
package ATADevices.Threading;

import ATADevices.ReadWriteable;

/**
 * Воркер, работающий с диском
 */
public interface IDiskWorker extends Runnable {
    void Stop();

    boolean IsStopped();

    ReadWriteable Device();
}
