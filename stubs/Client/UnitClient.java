/*
 * Stand-in for the client application (a desktop program that is not in this repository). It
 * connects to the unit, Call(command, args...) returns the unit's answer or throws with the unit's
 * Error text, and it keeps the packets that the unit sends unasked. It answers the imager's requests
 * from an imaging map of its own (made on StartImaging) and writes remote-target blocks into the
 * file they name.
 */
package Client;

import Common.Buffers.CopyBuffer;
import Common.Enums.SCSIResult;

import Communication.CommandPacket;
import Communication.Tcp.TcpPacketManager;

import MeltaNix.Imaging.RemoteImagerMock;
import MeltaNix.Imaging.Settings;
import MeltaNix.UnitCore;

import java.io.Closeable;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class UnitClient implements Closeable {
    private static final int ANSWER_TIMEOUT = 60;
    private final Socket __Socket;
    private final ObjectOutputStream __Output;
    private final LinkedBlockingQueue<CommandPacket> __Answers = new LinkedBlockingQueue<>();
    private final List<CommandPacket> __Unasked = new ArrayList<>();
    private volatile String __PendingCommand;
    private volatile RemoteImagerMock __ImagingMap;

    public UnitClient(String host, int port) throws Exception {
        // the class names on the wire are the client's: map them as the unit does
        Method mapping = UnitCore.class.getDeclaredMethod("MapCommunicationClasses");
        mapping.setAccessible(true);
        mapping.invoke(UnitCore.Instance());
        __Socket = new Socket(host, port);
        __Output = TcpPacketManager.NewOutput(__Socket.getOutputStream());
        ObjectInputStream input = TcpPacketManager.NewInput(__Socket.getInputStream());
        Thread reader = new Thread(() -> Read(input), "UnitClient");
        reader.setDaemon(true);
        reader.start();
    }

    private void Read(ObjectInputStream input) {
        try {
            while (true) {
                CommandPacket packet = (CommandPacket) input.readObject();
                if (AnswerImager(packet)) continue;
                String pending = __PendingCommand;
                if (packet.Name().equals(pending) || (pending != null && packet.Name().equals("Error"))) {
                    __Answers.add(packet);
                } else {
                    synchronized (__Unasked) {
                        __Unasked.add(packet);
                    }
                }
            }
        } catch (IOException | ClassNotFoundException ex) {
            __Answers.add(new CommandPacket("Error", new Object[]{"Connection closed"}));
        }
    }

    /**
     * Answers an imager's request or takes its report; a pass end (FindNextBlock answered with null)
     * and the reports are kept as unasked packets
     * @return true if the packet is not to be kept
     */
    private boolean AnswerImager(CommandPacket packet) throws IOException {
        Object[] arguments = packet.Arguments();
        switch (packet.Name()) {
            case "FindNextBlock":
                Object block = __ImagingMap.FindNextBlock((Boolean) arguments[0]);
                Send(new CommandPacket(packet.Name(), new Object[]{block}));
                return block != null;
            case "FacedErrors":
                Send(new CommandPacket(packet.Name(), new Object[]{__ImagingMap.FacedErrors()}));
                return true;
            case "BlockProcessed":
                __ImagingMap.BlockProcessed((SCSIResult) arguments[0], (Long) arguments[1], (Long) arguments[2]);
                return false;
            case "OnProceedToNextPass":
                __ImagingMap.OnProceedToNextPass();
                return false;
            case "RemoteTargetBlock":
                try (RandomAccessFile file = new RandomAccessFile((String) arguments[0], "rw")) {
                    file.getChannel().write(((CopyBuffer) arguments[3]).Data(), (Long) arguments[1] * 512);
                }
                return true;
            default:
                return false;
        }
    }

    /**
     * Sends a command and waits for its answer
     * @return the answer's value, or null for a void command
     */
    public synchronized Object Call(String command, Object... arguments) throws Exception {
        __Answers.clear();
        __PendingCommand = command;
        if (command.equals("StartImaging")) __ImagingMap = new RemoteImagerMock(null, (Settings) arguments[0]);
        try {
            Send(new CommandPacket(command, arguments));
            CommandPacket answer = __Answers.poll(ANSWER_TIMEOUT, TimeUnit.SECONDS);
            if (answer == null) throw new IOException("No answer to " + command);
            if (answer.Name().equals("Error")) throw new Exception((String) answer.Arguments()[0]);
            return answer.Arguments().length == 0 ? null : answer.Arguments()[0];
        } finally {
            __PendingCommand = null;
        }
    }

    public void Send(CommandPacket packet) throws IOException {
        synchronized (__Output) {
            __Output.writeObject(packet);
            __Output.reset();
            __Output.flush();
        }
    }

    /**
     * Takes out the unasked packets of that name received so far
     */
    public List<CommandPacket> TakeUnasked(String name) {
        List<CommandPacket> result = new ArrayList<>();
        synchronized (__Unasked) {
            __Unasked.removeIf(packet -> packet.Name().equals(name) && result.add(packet));
        }
        return result;
    }

    @Override
    public void close() throws IOException {
        __Socket.close();
    }
}
