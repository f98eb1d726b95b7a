/*
 * Runs one TCP server socket that serves a single client at a time and exchanges CommandPacket
 * objects with it by Java serialization. Start spawns an accept thread. Each accepted connection
 * replaces the previous client under the write lock and runs the connection callback. It then gets
 * a daemon reader thread that passes every packet to the consumer. Send writes to whichever client
 * is current, under the same lock. Both streams write and read a class descriptor as one UTF name
 * translated by CommunicationClassMapping.
 */
package Communication.Tcp;

import Common.AtolaLogger;

import Communication.CommandPacket;
import Communication.CommunicationClassMapping;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.function.Consumer;

/**
 * Соединение с клиентом по TCP: один клиент за раз, пакеты в Java сериализации, имена классов
 * проходят через CommunicationClassMapping
 */
public final class TcpPacketManager {
    /**
     * Порт по умолчанию; настройка - системное свойство MeltaNix.Port
     */
    public static final int DEFAULT_PORT = 7070;
    private static final TcpPacketManager __Instance = new TcpPacketManager();
    /**
     * Guards __Client and __Output as a pair, so a send never writes to a client that is being
     * replaced or closed.
     */
    private final Object __WriteLock = new Object();
    private ServerSocket __Server;
    private Socket __Client;
    private ObjectOutputStream __Output;

    private TcpPacketManager() {
    }

    public static TcpPacketManager Instance() {
        return __Instance;
    }

    public static int Port() {
        return Integer.getInteger("MeltaNix.Port", DEFAULT_PORT);
    }

    public static ObjectOutputStream NewOutput(OutputStream stream) throws IOException {
        ObjectOutputStream output = new ObjectOutputStream(new BufferedOutputStream(stream)) {
            @Override
            protected void writeClassDescriptor(ObjectStreamClass desc) throws IOException {
                // Writes only the mapped class name instead of the standard descriptor; NewInput
                // reads it back with readUTF, so the two overrides must change together.
                writeUTF(CommunicationClassMapping.ToRemote(desc.getName()));
            }
        };
        // Sends the stream header at once, because the peer's ObjectInputStream constructor blocks
        // until it reads that header.
        output.flush();
        return output;
    }

    public static ObjectInputStream NewInput(InputStream stream) throws IOException {
        return new ObjectInputStream(new BufferedInputStream(stream)) {
            @Override
            protected ObjectStreamClass readClassDescriptor() throws IOException, ClassNotFoundException {
                return ObjectStreamClass.lookupAny(Class.forName(CommunicationClassMapping.ToLocal(readUTF()),
                        false, TcpPacketManager.class.getClassLoader()));
            }
        };
    }

    /**
     * Начинает слушать порт; новый клиент заменяет прежнего
     * @param onConnection вызывается при подключении клиента, до чтения его пакетов
     * @param onPacket     получает каждый пакет клиента
     */
    public synchronized void Start(Runnable onConnection, Consumer<CommandPacket> onPacket)
            throws TcpCommunicationException {
        // Stop closes any earlier server and client first, so Start also works as a restart.
        Stop();
        try {
            __Server = new ServerSocket(Port());
        } catch (IOException ex) {
            throw new TcpCommunicationException("Cannot listen on port " + Port(), ex);
        }
        // Held in a local so this accept thread keeps using its own socket if a later Start
        // replaces __Server.
        ServerSocket server = __Server;
        new Thread(() -> Accept(server, onConnection, onPacket), "TcpPacketManager").start();
    }

    private void Accept(ServerSocket server, Runnable onConnection, Consumer<CommandPacket> onPacket) {
        // Stop closes the server, which makes accept throw; the isClosed checks then end the loop
        // without logging.
        while (!server.isClosed()) {
            try {
                Socket client = server.accept();
                ObjectOutputStream output = NewOutput(client.getOutputStream());
                synchronized (__WriteLock) {
                    // Closing the old socket makes its reader's readObject fail; that reader then
                    // exits without logging because its socket is closed.
                    CloseClient();
                    __Client = client;
                    __Output = output;
                }
                // Runs before the reader starts, so no packet from the new client is routed until
                // the callback returns.
                onConnection.run();
                Thread reader = new Thread(() -> Read(client, onPacket), "TcpPacketReader");
                reader.setDaemon(true);
                reader.start();
            } catch (IOException ex) {
                if (!server.isClosed()) AtolaLogger.Write(ex);
            }
        }
    }

    private void Read(Socket client, Consumer<CommandPacket> onPacket) {
        try (ObjectInputStream input = NewInput(client.getInputStream())) {
            while (true) {
                onPacket.accept((CommandPacket) input.readObject());
            }
        } catch (IOException | ClassNotFoundException | ClassCastException ex) {
            if (!client.isClosed()) AtolaLogger.Write(ex);
        }
    }

    /**
     * Пишет пакет текущему клиенту; пишет один поток за раз
     */
    public void Send(CommandPacket packet) throws IOException {
        synchronized (__WriteLock) {
            if (__Output == null) throw new IOException("No client is connected");
            __Output.writeObject(packet);
            // reset clears the back-reference table, so every packet is written in full and an
            // object resent after changes is not sent as a reference to the stale copy.
            __Output.reset();
            __Output.flush();
        }
    }

    public boolean IsListening() {
        return __Server != null && !__Server.isClosed();
    }

    private void CloseClient() throws IOException {
        if (__Client != null) __Client.close();
        __Client = null;
        __Output = null;
    }

    public synchronized void Stop() {
        try {
            if (__Server != null) __Server.close();
            synchronized (__WriteLock) {
                CloseClient();
            }
        } catch (IOException ex) {
            AtolaLogger.Write(ex);
        }
    }

    public String GetLocalIP() {
        try {
            return InetAddress.getLocalHost().getHostAddress();
        } catch (IOException ex) {
            return InetAddress.getLoopbackAddress().getHostAddress();
        }
    }
}
