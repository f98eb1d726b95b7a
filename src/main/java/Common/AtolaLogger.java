/*
 * Static facade over the java.util.logging logger named MeltaNix. Write uses INFO, WriteWarning
 * and WriteError use WARNING, and WriteCritical uses SEVERE. Exceptions are logged with their
 * toString as the message plus the stack trace.
 */
package Common;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Журнал сервиса
 */
public final class AtolaLogger {
    private static final Logger __Logger = Logger.getLogger("MeltaNix");

    private AtolaLogger() {
    }

    public static void Write(String message) {
        __Logger.info(message);
    }

    public static void Write(Throwable ex) {
        __Logger.log(Level.INFO, ex.toString(), ex);
    }

    public static void WriteWarning(String message) {
        __Logger.warning(message);
    }

    public static void WriteError(Throwable ex) {
        __Logger.log(Level.WARNING, ex.toString(), ex);
    }

    public static void WriteCritical(Throwable ex) {
        __Logger.log(Level.SEVERE, ex.toString(), ex);
    }
}
