/*
 * Lazily creates a single core that, once Initialize has run, holds the drives mediator, the
 * command router and a map from each device to its current worker. Most Start methods first stop
 * the worker of the currently selected disk, then build a new worker for that disk, start it and
 * record it under the worker's device. Flush and Get methods look up the worker by its class and
 * drain its results; they return an empty or null value when no worker of that class is recorded.
 * Any method that uses the mediator or router needs Initialize to have run, because both fields
 * stay null until then.
 */
package MeltaNix;

import ATADevices.ATADisk;
import ATADevices.Enums.CompareMethod;
import ATADevices.Enums.MediaScanType;
import ATADevices.GPIO.GPIOMediator;
import ATADevices.ReadWriteable;
import ATADevices.Threading.IDiskWorker;

import Common.ATAResultWithData;
import Common.AtolaLogger;
import Common.BlockWithData;
import Common.Buffers.CopyBufferManager;
import Common.CopyBufferAllocationException;
import Common.Enums.FillType;
import Common.Enums.ProcessWithFilesType;
import Common.Helper;
import Common.Pair;
import Common.ProcessedFile;
import Common.SCSIResultWithData;

import Communication.CommunicationClassMapping;
import Communication.CommunicationException;
import Communication.IOtherCommandPacketRouter;
import Communication.Tcp.TcpCommunicationException;
import Communication.Tcp.TcpPacketManager;

import MeltaNix.Communication.CommandPacketRouter;
import MeltaNix.Imaging.Imager;
import MeltaNix.Imaging.Settings;
import MeltaNix.Workers.CalculateHashWorker;
import MeltaNix.Workers.CompareWorker;
import MeltaNix.Workers.FillEraser;
import MeltaNix.Workers.MediaScanner;
import MeltaNix.Workers.ProcessWithFilesWorker;
import MeltaNix.Workers.WriteWorker;

import Hashing.ChecksumCollection;
import Hashing.HashType;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.Future;

/**
 * Ядро: связывает маршрутизатор команд с ATADisk'ами и раздает
 * задания воркерам
 */
public final class UnitCore implements IConnectionCleaner {

    //region PRIVATE_CONSTANTS
    private final static int COPY_BUFFER_COUNT = 10;
    /**
     * Size of the fixed long-task pool; workers passed to execute beyond 16 running at once wait
     * in the pool's queue. Only MediaScanner and StartWorker use this pool, while the other
     * workers call start() on themselves.
     */
    private final static int MAX_WORKER_COUNT = 16;
    //endregion
    //region PRIVATE_FIELDS
    /**
     * Единственный экземпляр данного класса
     */
    private static UnitCore __Instance = null;
    /**
     * Guards instance creation in Instance, so two threads racing on the first call build only one
     * core.
     */
    private static final Object __InstanceLock = new Object();
    /**
     * Экземпляр класа для работы с коммандами с "общего" потока данных
     */
    private CommandPacketRouter __Router;
    /**
     * Класс обслуживающий работу с драйвами
     */
    private DrivesMediator __DrivesMediator;
    /**
     * Флаг инициализации
     */
    private boolean __IsInitialized = false;
    /**
     * Словарёчек для воркеров
     */
    private final HashMap<ReadWriteable, IDiskWorker> __DiskToWorkerMap = new HashMap<>();
    /**
     * Thread пул для тяжелых тасков, таких как воркеры
     */
    private final ExecutorService __LongTaskPool;
    /**
     * Thread пул для нагрузки попроще, для простых тасков
     */
    private final ExecutorService __ShortTaskPool = new ForkJoinPool(8);
    /**
     * Последний запущенный имиджер
     */
    private Imager __Imager;
    //endregion

    private UnitCore() {
         this.__LongTaskPool = Executors.newFixedThreadPool(MAX_WORKER_COUNT);
         Helper.FindBootDevice();
    }
    /**
     * Сопоставление имён классов для коммуникации
     */
    private void MapCommunicationClasses(){
        // Each call pairs a class name used here with the name used on the other end of the link.
        // The calls share one try, so a CommunicationException on one pair is logged and every
        // pair after it is left unmapped.
        try {
            CommunicationClassMapping.Map("Common.ATAStatus", "ATADevices.ATAStatus");
            CommunicationClassMapping.Map("ATADevices.ATARegisters", "ATADevices.ATARegisters");
            CommunicationClassMapping.Map("ATADevices.Enums.ATADeviceLocation",
                    "ATADevices.ATADeviceLocation");
            CommunicationClassMapping.Map("ATADevices.Enums.IDERegister", "ATADevices.IDERegister");
            CommunicationClassMapping.Map("ATADevices.Enums.DataDirection", "ATADevices.DataDirection");

            CommunicationClassMapping.Map("Common.Enums.ATAResult", "ATADevices.ATAResult");
            CommunicationClassMapping.Map("Common.Enums.FillType", "ATADevices.FillType");
            CommunicationClassMapping.Map("Hashing.HashType", "Common.Hashing.HashType");
            CommunicationClassMapping.Map("ATADevices.Enums.MediaScanType", "ATADevices.MediaScanType");
            CommunicationClassMapping.Map("ATADevices.Enums.IOMode", "ATADevices.IOMode");
            CommunicationClassMapping.Map("ATADevices.Enums.ATADiskMode", "ATADevices.ATADiskMode");
            CommunicationClassMapping.Map("ATADevices.Enums.CompareMethod", "MainApplication.GUI.Utils.Compare.CompareMethod");
            CommunicationClassMapping.Map("Common.Enums.ProcessWithFilesType", "MainApplication.GUI.Files_Recovery.ProcessWithFilesType");
            CommunicationClassMapping.Map("Common.Enums.ProcessedFileResultType", "MainApplication.GUI.Files_Recovery.FilesProcessResultType");
            CommunicationClassMapping.Map("ATADevices.Enums.ChannelMode", "ATADevices.ChannelMode");
        } catch (CommunicationException e) {
            AtolaLogger.Write(e);
        }
    }

    //region SERVICES
    private ATADisk Disk() {
        // Every method without a device argument acts on whichever disk the last SelectDisk chose.
        return this.__DrivesMediator.CurrentDisk();
    }

    private void RemoveWorker() {
        // Stores null instead of removing the key, so the key stays in the map and later lookups
        // for it return null.
        this.__DiskToWorkerMap.put(this.Disk(), null);
    }

    private void RemoveWorker(ReadWriteable device) {
        this.__DiskToWorkerMap.put(device, null);
    }

    private <T extends IDiskWorker> void AddWorker(T worker) {
        // Keyed by the worker's own device rather than Disk(), and replaces any earlier entry for
        // that device.
        this.__DiskToWorkerMap.put(worker.Device(), worker);
    }

    /**
     * A stored worker of another type than the one asked for gives null.
     */
    private <T extends IDiskWorker> T GetWorker(Class<T> type) {
        return this.GetWorker(this.Disk(), type);
    }

    private <T extends IDiskWorker> T GetWorker(ReadWriteable device, Class<T> type) {
        // A missing key also gives null, since get returns null and Class.cast(null) returns null;
        // this check only skips the lookup.
        if (this.__DiskToWorkerMap.isEmpty()) return null;
        T value = null;
        try {
            value = type.cast(this.__DiskToWorkerMap.get(device));
        } catch (ClassCastException ignored) {
        }
        return value;
    }

    void MediaScanStart(Long startLBA, Long endLBA, MediaScanType mediaScanType, int timeout) {
        // The previous worker is only asked to stop and is not waited for before the new scan
        // starts.
        this.StopWorker();
        MediaScanner mediaScanner = new MediaScanner(this.__DrivesMediator.CurrentDisk(), startLBA, endLBA, mediaScanType, timeout);
        // Runs on the long-task pool and is recorded only after being handed to it.
        this.__LongTaskPool.execute(mediaScanner);
        this.AddWorker(mediaScanner);
    }

    void MediaScanEnd() {
        MediaScanner scanner = this.GetWorker(MediaScanner.class);
        if (scanner != null) {
            // The scanner is asked to stop and then its entry is cleared, so later flushes return
            // an empty array.
            scanner.Stop();
            this.RemoveWorker();
        }
    }

    ATAResultWithData[] MediaScanFlushResults() {
        MediaScanner scanner = this.GetWorker(MediaScanner.class);
        if (scanner == null) {
            return new ATAResultWithData[]{};
        }
        return scanner.TakeOutAllResults();
    }

    void StartFillEraser(Long startLBA, Long endLBA, FillType type, String pattern) {
        this.StopWorker();
        FillEraser eraser;
        try {
            // If buffer allocation fails, the error is logged and no worker is recorded, while the
            // previous worker has already been stopped and cleared.
            eraser = new FillEraser(this.Disk(), startLBA, endLBA, type, pattern);
            eraser.start();
            this.AddWorker(eraser);
        } catch (CopyBufferAllocationException ex) {
            AtolaLogger.WriteError(ex);
        }
    }

    void StartDisksComparing(List<ATADisk> targets, long startSector, long endSector,
                             short maxPowerCycles)
    {
        this.StopWorker();
        // Checked after StopWorker, so a call with no targets still stops the running worker
        // before throwing.
        if (targets == null || targets.isEmpty()) {
            throw new IllegalArgumentException("targets");
        }

        // The current disk is compared with each target; the null pattern and false flag select
        // disk-to-disk comparison.
        CompareWorker worker = new CompareWorker(this.__DrivesMediator.CurrentDisk(),
                targets, startSector, endSector, null, false, maxPowerCycles);
        worker.start();
        this.AddWorker(worker);
    }

    void StartComparingWithPattern(long startSector, long endSector,
                                   CompareMethod compareMethod, String pattern,
                                   short maxPowerCycles) {
        this.StopWorker();
        // No targets are given; the boolean is true only for CompareMethod.LBANumber.
        CompareWorker worker = new CompareWorker(__DrivesMediator.CurrentDisk(), null,
                startSector, endSector, pattern, compareMethod == CompareMethod.LBANumber, maxPowerCycles);
        worker.start();
        this.AddWorker(worker);
    }

    Pair<Long[], Object[]> FlushComparingResults() {
        Pair<Long[], Object[]> result;
        CompareWorker worker = this.GetWorker(CompareWorker.class);
        if (worker != null) {
            result = worker.TakeOutAllResults();
        } else {
            // With no compare worker the result is an empty Long array paired with an Object array
            // holding an empty array and false.
            result = new Pair<>(new Long[]{}, new Object[]{new Object[]{}, false});
        }
        return result;
    }

    void StartCalculateHash(long startSector, long endSector, int[] hashCalculatorIndexes,
                            EnumSet<HashType> hashType, String pattern, short maxPowerCyclesIfTimeout,
                            long maxConsecutiveErrorsCount, int readyTimeoutAfterPowerCycle)
    {
        this.StopWorker();
        // All limits are passed through unchanged; the worker starts its own thread.
        CalculateHashWorker worker = new CalculateHashWorker(this.Disk(), startSector,
                endSector, hashType, hashCalculatorIndexes, pattern, maxPowerCyclesIfTimeout,
                maxConsecutiveErrorsCount, readyTimeoutAfterPowerCycle);
        worker.start();
        this.AddWorker(worker);
    }

    void StartProcessWithFiles(int index, ProcessWithFilesType processType, int[] settings){
        this.StopWorker();
        ProcessWithFilesWorker worker = new ProcessWithFilesWorker(this.Disk(), index, processType, settings);
        worker.start();
        this.AddWorker(worker);
    }

    void SuspendProcessWithFiles(){
        ProcessWithFilesWorker worker = this.GetWorker(ProcessWithFilesWorker.class);
        // Does nothing when the current disk's worker is missing or is not a
        // ProcessWithFilesWorker.
        if (worker != null) worker.Suspend();
    }

    void ResumeProcessWithFiles(){
        ProcessWithFilesWorker worker = this.GetWorker(ProcessWithFilesWorker.class);
        if (worker != null) worker.Resume();
    }

    void SendFileRangesToProcess(ArrayList<Long[]> fileRanges){
         ProcessWithFilesWorker worker = this.GetWorker(ProcessWithFilesWorker.class);
         // The ranges are dropped when no ProcessWithFilesWorker is recorded for the current disk.
         if (worker != null) worker.AddFilesToProcessList(fileRanges);
    }

    ArrayList<ProcessedFile> FlushFilesProcess(){
        ArrayList<ProcessedFile> result = new ArrayList<>();
        ProcessWithFilesWorker worker = this.GetWorker(ProcessWithFilesWorker.class);
        // The empty list is replaced only when a matching worker exists.
        if (worker != null) result = worker.TakeOutResults();
        return result;
    }

    void StopWorkerInternal(){
        // IDiskWorker.class matches any stored worker, so this stops whatever runs on the current
        // disk. Its map entry is left in place.
        IDiskWorker worker = this.GetWorker(IDiskWorker.class);
        if (worker != null) worker.Stop();
    }

    void StopWorkerInternal(ReadWriteable device){
        IDiskWorker worker = this.GetWorker(device, IDiskWorker.class);
        if (worker != null) worker.Stop();
    }

    ChecksumCollection GetCalculateHashChecksum() {
        // Unlike the Flush methods, this returns null rather than an empty value when no hash
        // worker is recorded.
        ChecksumCollection result = null;
        CalculateHashWorker worker = this.GetWorker(CalculateHashWorker.class);
        if (worker != null) result = worker.GetChecksum();
        return result;
    }

    Object[] FlushCalculateHashResults() {
        Object[] result = new Object[]{};
        CalculateHashWorker worker = this.GetWorker(CalculateHashWorker.class);
        if (worker != null) result = worker.TakeOutCalculatedSectorsNumber();
        return result;
    }

    void StartWriteWorker() {
        this.StopWorker();
        WriteWorker writer =new WriteWorker(this.Disk());
        writer.start();
        this.AddWorker(writer);
    }

    void PutBlockInWritingQueue(long LBA, long LBCount, byte[] data){
        WriteWorker writer =this.GetWorker(WriteWorker.class);
        // Blocks are silently dropped if the current disk has no WriteWorker, for example before
        // StartWriteWorker.
        if (writer != null) writer.PutBlockToWriteCache(new BlockWithData(LBA, LBCount, data));
    }

    SCSIResultWithData[] FlushWritingResults() {
        SCSIResultWithData[] result = new SCSIResultWithData[0];
        WriteWorker writer = this.GetWorker(WriteWorker.class);
        if (writer != null) result = writer.TakeOutAllResults();
        return result;
    }

    void SelectDisk(int number) {
        // Changes the disk that Disk() and the no-argument worker methods act on from here on.
        this.__DrivesMediator.SelectDisk(number);
    }

    void StartDiskToDiskCopyMode(long startLBA, long endLBA) {
        // Copied data is sent through the router's large-data sender.
        this.Disk().StartDiskToDiskCopyMode(this.__Router.LargeDataSender(), startLBA, endLBA);
    }

    void SwitchCompression(boolean turnOnCompression) {
        this.__Router.LargeDataSender().SwitchCompression(turnOnCompression);
    }

    void StartImaging(Settings settings) {
        // Unlike the other Start methods, this does not stop the current worker first. The imager
        // gets every controller and runs on the long-task pool. The field keeps the latest imager
        // so its checksum can still be read after it finishes.
        this.__Imager = new Imager(this.__Router, settings, this.__DrivesMediator.GetControllers());
        this.StartWorker(this.__Imager);
    }

    String GetImagingChecksum(HashType hashType) {
        // Needs an earlier StartImaging; until then __Imager is null and this call throws
        // NullPointerException.
        return this.__Imager.GetChecksum(hashType);
    }

    SCSIResultWithData[] FlushFillEraserResults(){
        SCSIResultWithData[] result = new SCSIResultWithData[0];
        FillEraser eraser = this.GetWorker(FillEraser.class);
        if(eraser != null) {
            result = eraser.TakeOutAllResults();
        }
        return result;
    }
    //endregion

    //region PUBLIC_PROPERTIES

    public static UnitCore Instance() {
        // The unlocked check skips the lock once the core exists; the second check inside the lock
        // stops a thread that waited from creating another instance.
        if (UnitCore.__Instance == null) {
            synchronized (UnitCore.__InstanceLock) {
                if (UnitCore.__Instance == null) {
                    UnitCore.__Instance = new UnitCore();
                }
            }
        }
        return UnitCore.__Instance;
    }

    public DrivesMediator Mediator() {
        return this.__DrivesMediator;
    }

    public void Initialize(DrivesMediator mediator, IOtherCommandPacketRouter dseRouter)
            throws TcpCommunicationException {
        // Rejected before any field is set, so a failed call leaves the core unchanged.
        if (mediator == null) throw new IllegalArgumentException("mediator");
        this.__DrivesMediator = mediator;

        GPIOMediator.Instance().AttachEventHander(__DrivesMediator);

        // The router gets this core so incoming commands can reach the package-level worker
        // methods.
        this.__Router = new CommandPacketRouter(this.__DrivesMediator, this, dseRouter);
        this.MapCommunicationClasses();
        // буферы по 2 МБ
        CopyBufferManager.Instance().Configure(COPY_BUFFER_COUNT, 2097152,
                mediator.AHCIController().NativeBuffers());
        // Set only after the router is built and the ten 2097152-byte buffers (20 MiB in all) are
        // configured. If any earlier step throws, IsInitialized stays false.
        this.__IsInitialized = true;
    }

    public boolean IsInitialized() {
        return this.__IsInitialized;
    }

    public int ControllerCount(){
        // Counts the controllers the mediator reports.
        return this.__DrivesMediator.GetControllers().length;
    }
    //endregion

    public void Stop(){
        // The router is stopped before the mediator. Any Throwable is logged and not rethrown, so
        // if the router's Stop throws, the mediator's Stop is skipped.
        try{
            this.__Router.Stop();
            this.__DrivesMediator.Stop();
        }catch(Throwable e){
            AtolaLogger.WriteError(e);
        }
    }

    public void StopWorker(){
        // Asks the current disk's worker to stop, then clears its map entry so lookups for that
        // disk return null.
        this.StopWorkerInternal();
        this.RemoveWorker();
    }

    public void StopWorker(ReadWriteable device){
        // Same as the no-argument form, but for the given device instead of the selected disk.
        this.StopWorkerInternal(device);
        this.RemoveWorker(device);
    }

    @Override
    public void CleanUpOnConnection() {
        // Copy mode is ended and the workers are asked to stop before buffers are freed
        // regardless of owner. Map entries stay in place.
        this.__DrivesMediator.StopDiskToDiskCopyModeForAllDrives();

        // Values include the null entries left by RemoveWorker, which are skipped here.
        for (IDiskWorker worker : this.__DiskToWorkerMap.values()) {
            if (worker != null)
                worker.Stop();
        }

        CopyBufferManager.Instance().FreeAllIgnoringOwners();
    }

    public void StartWorker(IDiskWorker worker) {
        // A null worker is rejected before it can reach the pool or the map.
        Preconditions.checkNotNull(worker);
        this.__LongTaskPool.execute(worker);
        this.AddWorker(worker);
    }

    public <T> Future<T> RunAsync(Callable<T> callable) {
        // Runs on the ForkJoinPool with parallelism 8, kept apart from the long-task pool so short
        // jobs do not queue behind workers.
        return this.__ShortTaskPool.submit(callable);
    }

    public void WaitWorker(IDiskWorker worker) {
        // Polls every 100 ms with no time limit, so the caller blocks until the worker reports
        // that it has stopped.
        while (!worker.IsStopped()) {
            Helper.ThreadSleep(100);
        }
    }

    public String GetLocalIP() {
        // Taken from the shared TCP packet manager instance.
        return TcpPacketManager.Instance().GetLocalIP();
    }
}
