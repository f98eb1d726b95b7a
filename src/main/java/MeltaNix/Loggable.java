package MeltaNix;

import ATADevices.IntermediateResult;

/**
 * Интерфейс перекладывания логов.
 */
public interface Loggable {
    /**
     * Функция добавления в лог строки из нативного результата
     * @param res нативный результат работы канала/ошибки/таймауты/...
     */
    void AddLogLine(IntermediateResult res);

    /**
     * Функция добавления в лог строки с таймаутами
     * @param logType тип записи
     * @param blocksCountWhenFailure количество непрочитаных
     *                               локально блоков при таймаутах
     */
    void AddLogLine(byte logType, int blocksCountWhenFailure);

}
