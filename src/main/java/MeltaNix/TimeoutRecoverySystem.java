package MeltaNix;

import ATADevices.ATAIdentifyStatusWithData;
import ATADevices.Enums.ATAIdentifyStatus;
import ATADevices.Enums.PortCommutation;
import ATADevices.HDDChannel;
import ATADevices.ReadWriteable;

import Common.ATAStatus;
import Common.Enums.ATAResult;
import Common.Helper;

import com.google.common.base.Preconditions;

/**
 * Класс системы восстановления от таймаутов
 */
public class TimeoutRecoverySystem {
    /**
     * Таймаут идентификации диска после power cycle'а, мс
     */
    private static final int IDENTIFY_TIMEOUT = 40000;
    private final ReadWriteable __Disk;
    /**
     * Mutable counter that starts from the constructor value. Only failed power cycles raise it,
     * and nothing here resets it, so the cap applies across all CheckTimeout calls.
     */
    private int __ConsecutivePowerCycles;
    private final short __MaxPowerCycles;
    private final int __ReadyTimeoutAfterReset;
    private final int __ReadyTimeoutAfterPowerCycle;
    private final Loggable __ClientLogger;
    private final boolean __HasPowerManagement;

    /**
     * Класс для работы с таймаутами
     *
     * @param disk                      диск
     * @param consecutivePowerCycles    количество последовательных сбросов
     * @param maxPowerCycles            максимум сбросов питания
     * @param readyTimeoutAfterReset    таймаут на готовность после ресета
     * @param readyTimeoutAfterPowerCycle таймаут готовности после power cycle'a
     * @param clientLogger объект под логи
     */
    public TimeoutRecoverySystem(ReadWriteable disk, int consecutivePowerCycles,
                                 short maxPowerCycles, int readyTimeoutAfterReset,
                                 int readyTimeoutAfterPowerCycle, Loggable clientLogger)
    {
        Preconditions.checkNotNull(disk);
        Preconditions.checkNotNull(clientLogger);
        Preconditions.checkArgument(consecutivePowerCycles >= 0);
        Preconditions.checkArgument(maxPowerCycles > 0);
        Preconditions.checkArgument(readyTimeoutAfterReset >= 0);
        Preconditions.checkArgument(readyTimeoutAfterPowerCycle >= 0);
        __Disk = disk;
        __ConsecutivePowerCycles = consecutivePowerCycles;
        __MaxPowerCycles = maxPowerCycles;
        __ReadyTimeoutAfterReset = readyTimeoutAfterReset;
        __ReadyTimeoutAfterPowerCycle = readyTimeoutAfterPowerCycle;
        __ClientLogger = clientLogger;
        PortCommutation port = __Disk.Channel().Port();
        // USB and PCI ports have no power control. On them CheckTimeout returns false where it
        // would otherwise cycle power.
        __HasPowerManagement = port != PortCommutation.USB && port != PortCommutation.PCI;
    }

    /**
     * Функция переподключения питания диска после ресета
     * @return true - если диск после ресета отдает готовность
     */
    private boolean RunPowerCycleWhenDiskHungUp() {
        boolean result = false;
        // The loop stops at the first successful cycle or at the cap. A success does not raise the
        // counter. Example: counter 0, max 3, three failures give counter 3 and power is left off.
        while ((!result) && (this.__ConsecutivePowerCycles < this.__MaxPowerCycles)) {
            result = this.MakePowerCycle(0);
            if (!result) {
                ++this.__ConsecutivePowerCycles;
            }
        }
        // If the counter is already at the cap on entry, no cycle is tried and the disk is powered
        // off at once.
        if (this.__ConsecutivePowerCycles >= this.__MaxPowerCycles)
        {
            this.__Disk.SetPower(false);
            // запись о выключении питания
            this.__ClientLogger.AddLogLine((byte) 4, 0);
            return false;
        }
        return result;
    }

    /**
     * errorCount 0 selects log type 2 and anything else selects 3; errorCount is also logged.
     * Returns true only if the disk answers RDY and identify then detects it.
     */
    public boolean MakePowerCycle(int errorCount) {
        ATAStatus status;
        status = this.__Disk.Channel().ReadStatusImmediate(this.__Disk.Location());
        this.__ClientLogger.AddLogLine(errorCount == 0 ? (byte) 2 : (byte) 3,
                errorCount);
        // The disk is spun down before power is cut only when it reports ready.
        if (status.IsReady()){
            HDDChannel channel = this.__Disk.Channel();
            if (channel != null){
                channel.SpinDown(__Disk.Location(), 3000);
            }
        }
        this.__Disk.SetPower(false);
        // Fixed pauses: 3 s with power off and 1 s after power on, so one cycle takes at least 4 s
        // plus the RDY and identify waits.
        Helper.ThreadSleep(3000);
        this.__Disk.SetPower(true);
        Helper.ThreadSleep(1000);
        // запись о включении питания и ресете
        this.__ClientLogger.AddLogLine((byte) 5, 0);
        this.__Disk.Reset();
        if (this.__Disk.WaitRDY(__ReadyTimeoutAfterPowerCycle) == ATAResult.ataOk) {
            // Identify gets the fixed 40 s limit, not the configurable timeouts.
            return (this.__Disk.Channel().IdentifyDevice(__Disk.Location(), IDENTIFY_TIMEOUT)).Status() == ATAIdentifyStatus.idsDiskDetected;
        }
        return false;
    }

    /**
     * Функция возврата текущего значения поледовательных сбросов
     * @return значение последовательных сбросов
     */
    public int ConsecutivePowerCycles() {
        return this.__ConsecutivePowerCycles;
    }

    /**
     * Функция осуществления ресетов диска.
     *
     * @param blockCount количество blockов в пакете
     * @return true если диск после ресетов (и, при необходимости,
     * power cycle'ов) готов и определяется
     */
    public boolean CheckTimeout(int blockCount) {
        boolean result = true;
        boolean powerCycleWasMade = false;
        __Disk.Reset();
        // The first wait is a fixed 3000 ms. __ReadyTimeoutAfterReset is used only after a second
        // reset.
        ATAResult waitReadyRes = this.__Disk.WaitRDY(3000);
        if (waitReadyRes == ATAResult.ataUserAborted) {
            result = false;
        } else if (waitReadyRes == ATAResult.ataRDYTimeout) {  // диск повесился?
            //Реагирование на таймаут в общем логе
            this.__ClientLogger.AddLogLine((byte) 1, blockCount);
            //выполнение ресета и ожидание готовности
            this.__Disk.Reset();
            // A 500 ms pause follows the second reset before waiting for RDY.
            Helper.ThreadSleep(500);
            waitReadyRes = this.__Disk.WaitRDY(__ReadyTimeoutAfterReset);
            if (waitReadyRes == ATAResult.ataUserAborted) result = false;
            else if (waitReadyRes == ATAResult.ataRDYTimeout) {
                // Without power control this returns at once and the identify check below is
                // skipped.
                if (!__HasPowerManagement) return false;
                result = RunPowerCycleWhenDiskHungUp();
                powerCycleWasMade = true;
            }
        }

        // Identify runs on every path that made no power cycle, even after a user abort. A failed
        // identify leads to power cycling only when the user did not abort. Its timeout reuses
        // __ReadyTimeoutAfterReset.
        if (!powerCycleWasMade) {
            ATAIdentifyStatusWithData idStatus = this.__Disk.Channel().IdentifyDevice(__Disk.Location(), this.__ReadyTimeoutAfterReset);
            if ((idStatus.Status() != ATAIdentifyStatus.idsDiskDetected)
                    && (waitReadyRes != ATAResult.ataUserAborted)) {
                if (!__HasPowerManagement) return false;
                result = RunPowerCycleWhenDiskHungUp();
            }
        }

        return result;
    }
}
