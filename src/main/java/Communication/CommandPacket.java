/*
 * Serializable command: a name plus an argument array held by reference, so later changes to the
 * array show through Arguments().
 */
package Communication;

import java.io.Serializable;

/**
 * Пакет протокола: имя команды и ее аргументы
 */
public class CommandPacket implements Serializable {
    private final String __Name;
    private final Object[] __Arguments;

    public CommandPacket(String name, Object[] arguments) {
        __Name = name;
        __Arguments = arguments;
    }

    public String Name() {
        return __Name;
    }

    public Object[] Arguments() {
        return __Arguments;
    }
}
