/*
 * Routes each packet from the TCP client and writes the reply back over the same connection. Route
 * first hands a packet to a pending Ask waiting under its name. Otherwise it reflectively calls
 * the same-named UnitCore method with a matching argument count, then falls back to the other
 * router. Any failure is turned into an Error packet. The full constructor starts the large data
 * sender and then the TCP listener, with Route as the packet consumer and the cleaner as the
 * connection callback.
 */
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
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Передает команды клиента ядру (UnitCore) и отправляет ответы
 */
public class CommandPacketRouter
{
    protected DrivesMediator __DrivesMediator;
    private IOtherCommandPacketRouter __OtherRouter;
    private LargeDataSender __LargeDataSender;
    /**
     * Ответы клиента на запросы юнита, по имени запроса
     */
    private final Map<String, BlockingQueue<CommandPacket>> __Answers = new ConcurrentHashMap<>();

    /**
     * Маршрутизатор без соединения
     */
    public CommandPacketRouter()
    {
    }

    public CommandPacketRouter(DrivesMediator mediator, IConnectionCleaner cleaner,
                               IOtherCommandPacketRouter otherRouter) throws TcpCommunicationException
    {
        __DrivesMediator = mediator;
        __OtherRouter = otherRouter;
        __LargeDataSender = new LargeDataSender(this);
        __LargeDataSender.start();
        // Listening starts last because Route can run as soon as a client connects, so every field
        // it reads must be set first.
        TcpPacketManager.Instance().Start(cleaner::CleanUpOnConnection, this::Route);
    }

    private Method FindCommand(CommandPacket packet)
    {
        for (Method method : UnitCore.class.getDeclaredMethods())
        {
            // Matches by name and argument count only; among overloads with the same count, the
            // first one getDeclaredMethods returns is used, and that order is unspecified.
            if (method.getName().equals(packet.Name()) && !Modifier.isPrivate(method.getModifiers())
                    && !Modifier.isStatic(method.getModifiers())
                    && method.getParameterCount() == packet.Arguments().length)
            {
                // Needed for package-private and protected methods, which pass the modifier checks
                // but are not public.
                method.setAccessible(true);
                return method;
            }
        }
        return null;
    }

    /**
     * Вызывает одноименный метод UnitCore и отвечает пакетом с тем же именем (или Error)
     */
    private void Route(CommandPacket packet)
    {
        BlockingQueue<CommandPacket> answers = __Answers.get(packet.Name());
        // Packets named like a pending Ask are answers to it and never run as commands.
        if (answers != null)
        {
            answers.add(packet);
            return;
        }
        CommandPacket answer;
        try
        {
            Method method = FindCommand(packet);
            if (method != null)
            {
                Object result = method.invoke(UnitCore.Instance(), packet.Arguments());
                answer = new CommandPacket(packet.Name(),
                        method.getReturnType() == void.class ? new Object[0] : new Object[]{result});
            }
            else if (__OtherRouter != null)
            {
                answer = __OtherRouter.Route(packet);
            }
            else
            {
                throw new IllegalArgumentException("Unknown command: " + packet.Name());
            }
        }
        catch (Exception ex)
        {
            // Unwraps InvocationTargetException so the client sees the command's own exception,
            // not the reflection wrapper.
            Throwable error = ex instanceof InvocationTargetException ? ex.getCause() : ex;
            AtolaLogger.Write(error);
            // Falls back to toString when there is no message, so the Error packet always carries
            // a string.
            answer = new CommandPacket("Error", new Object[]{error.getMessage() != null ? error.getMessage() : error.toString()});
        }
        // A null answer from the other router means no reply is sent.
        if (answer != null) SendToLargeChannel(answer);
    }

    public LargeDataSender LargeDataSender()
    {
        return __LargeDataSender;
    }

    /**
     * Пишет пакет клиенту
     */
    public void SendToLargeChannel(CommandPacket packet)
    {
        try
        {
            TcpPacketManager.Instance().Send(packet);
        }
        catch (IOException ex)
        {
            AtolaLogger.WriteError(ex);
        }
    }

    /**
     * Пишет запрос клиенту и ждет его ответ - пакет с тем же именем
     * @return ответ или null, если его нет за timeout мс
     */
    public CommandPacket Ask(CommandPacket request, int timeout)
    {
        BlockingQueue<CommandPacket> answers = __Answers.computeIfAbsent(request.Name(), name -> new LinkedBlockingQueue<>());
        // Drops stale packets, such as a late answer to an earlier timed-out request, before
        // sending.
        answers.clear();
        SendToLargeChannel(request);
        try
        {
            // Null on timeout; the queue stays registered, so later packets with this name keep
            // going to it instead of to commands.
            return answers.poll(timeout, TimeUnit.MILLISECONDS);
        }
        catch (InterruptedException ex)
        {
            Thread.currentThread().interrupt();
            return null;
        }
    }

    public void Stop()
    {
        if (__LargeDataSender != null) __LargeDataSender.Stop();
        TcpPacketManager.Instance().Stop();
    }
}
