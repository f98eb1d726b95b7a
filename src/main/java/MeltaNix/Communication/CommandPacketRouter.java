package MeltaNix.Communication;

import Common.AtolaLogger;

import Communication.CommandPacket;
import Communication.IOtherCommandPacketRouter;
import Communication.Tcp.TcpCommunicationException;
import Communication.Tcp.TcpPacketManager;

import MeltaNix.DrivesMediator;
import MeltaNix.IConnectionCleaner;
import MeltaNix.UnitCore;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Передает команды клиента ядру (UnitCore) и отправляет ответы
 */
public class CommandPacketRouter {
    protected DrivesMediator __DrivesMediator;
    private IOtherCommandPacketRouter __OtherRouter;
    private LargeDataSender __LargeDataSender;

    /**
     * Маршрутизатор без соединения
     */
    public CommandPacketRouter() {
    }

    public CommandPacketRouter(DrivesMediator mediator, IConnectionCleaner cleaner,
                               IOtherCommandPacketRouter otherRouter) throws TcpCommunicationException {
        __DrivesMediator = mediator;
        __OtherRouter = otherRouter;
        __LargeDataSender = new LargeDataSender(this);
        __LargeDataSender.start();
        TcpPacketManager.Instance().Start(cleaner::CleanUpOnConnection, this::Route);
    }

    private Method FindCommand(CommandPacket packet) {
        for (Method method : UnitCore.class.getDeclaredMethods()) {
            if (method.getName().equals(packet.Name()) && !Modifier.isPrivate(method.getModifiers())
                    && !Modifier.isStatic(method.getModifiers())
                    && method.getParameterCount() == packet.Arguments().length) {
                method.setAccessible(true);
                return method;
            }
        }
        return null;
    }

    /**
     * Вызывает одноименный метод UnitCore и отвечает пакетом с тем же именем (или Error)
     */
    private void Route(CommandPacket packet) {
        CommandPacket answer;
        try {
            Method method = FindCommand(packet);
            if (method != null) {
                Object result = method.invoke(UnitCore.Instance(), packet.Arguments());
                answer = new CommandPacket(packet.Name(),
                        method.getReturnType() == void.class ? new Object[0] : new Object[]{result});
            } else if (__OtherRouter != null) {
                answer = __OtherRouter.Route(packet);
            } else {
                throw new IllegalArgumentException("Unknown command: " + packet.Name());
            }
        } catch (Exception ex) {
            Throwable error = ex instanceof InvocationTargetException ? ex.getCause() : ex;
            AtolaLogger.Write(error);
            answer = new CommandPacket("Error", new Object[]{error.getMessage() != null ? error.getMessage() : error.toString()});
        }
        if (answer != null) SendToLargeChannel(answer);
    }

    public LargeDataSender LargeDataSender() {
        return __LargeDataSender;
    }

    /**
     * Пишет пакет клиенту
     */
    public void SendToLargeChannel(CommandPacket packet) {
        try {
            TcpPacketManager.Instance().Send(packet);
        } catch (IOException ex) {
            AtolaLogger.WriteError(ex);
        }
    }

    public void Stop() {
        if (__LargeDataSender != null) __LargeDataSender.Stop();
        TcpPacketManager.Instance().Stop();
    }
}
