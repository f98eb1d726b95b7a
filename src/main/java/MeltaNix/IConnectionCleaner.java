package MeltaNix;

/**
 * Очистка состояния юнита при подключении нового клиента
 */
public interface IConnectionCleaner {
    void CleanUpOnConnection();
}
