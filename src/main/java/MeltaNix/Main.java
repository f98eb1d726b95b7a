/*
 * Starts the unit with the command-line arguments as drive paths and logs the listening port. It
 * then polls every 500 ms until the TCP manager stops listening, and exits the process.
 */
package MeltaNix;

import Common.AtolaLogger;
import Common.Helper;

import Communication.Tcp.TcpPacketManager;

/**
 * Запуск юнита: аргументы - пути к дискам; порт - свойство MeltaNix.Port
 */
public final class Main {
    public static void main(String[] args) throws Exception {
        UnitCore.Instance().Initialize(new DrivesMediator(false, args), null);
        AtolaLogger.Write("Listening on port " + TcpPacketManager.Port());
        while (TcpPacketManager.Instance().IsListening()) {
            Helper.ThreadSleep(500);
        }
        System.exit(0);
    }
}
