/*
 * Stand-in for the push server: a TCP server on this machine (a free port) that speaks the push
 * frame format (version 5, opCode, "key:value" properties, attachments). It keeps the frames a
 * client sends, answers heartbeats (1) and alias requests (6, with 7 "result:ok") unless a test
 * has it silent, and sends the messages (3) it is given to the connected client.
 */
package standin;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class PushServer {

    /** A frame from a client: its opCode and properties. */
    public static final class Frame {
        public final int opCode;
        public final Map<String, String> properties;

        Frame(int opCode, Map<String, String> properties) {
            this.opCode = opCode;
            this.properties = properties;
        }
    }

    public final List<Frame> received = new CopyOnWriteArrayList<>();
    public volatile boolean silent;
    public final int port;
    private final ServerSocket server;
    private volatile Socket client;
    private volatile DataOutputStream out;

    private PushServer() throws IOException {
        server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        port = server.getLocalPort();
        Thread accept = new Thread(this::accept, "push-server");
        accept.setDaemon(true);
        accept.start();
    }

    public static PushServer start() throws IOException {
        return new PushServer();
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                client = socket;
                out = new DataOutputStream(socket.getOutputStream());
                Thread read = new Thread(() -> read(socket), "push-server-client");
                read.setDaemon(true);
                read.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private static boolean hasAttachments(int op) {
        return op != 4 && op != 6 && op != 7 && op != 9 && op != 16 && op != 17;
    }

    private void read(Socket socket) {
        try (DataInputStream in = new DataInputStream(socket.getInputStream())) {
            while (true) {
                short version = in.readShort();
                short op = in.readShort();
                Map<String, String> properties = new LinkedHashMap<>();
                if (version != 5) {
                    throw new IOException("bad version " + version);
                }
                if (op != 1) {
                    byte[] props = new byte[in.readShort()];
                    in.readFully(props);
                    for (String line : new String(props, StandardCharsets.UTF_8).split("\n")) {
                        int colon = line.indexOf(':');
                        if (colon > 0) {
                            properties.put(line.substring(0, colon), line.substring(colon + 1));
                        }
                    }
                    if (hasAttachments(op)) {
                        in.skipBytes(in.readInt());
                    }
                }
                received.add(new Frame(op, properties));
                if (!silent && op == 1) {
                    send(1, new LinkedHashMap<>(), null);
                } else if (!silent && op == 6) {
                    Map<String, String> reply = new LinkedHashMap<>();
                    reply.put("id", properties.get("id"));
                    reply.put("alias", properties.get("alias"));
                    reply.put("result", "ok");
                    send(7, reply, null);
                }
            }
        } catch (IOException e) {
            // the client went away
        }
    }

    /** Sends a message to the connected client: opCode 3 with its properties and content. */
    public void push(Map<String, String> properties, String content) throws IOException {
        send(3, properties, content.getBytes(StandardCharsets.UTF_8));
    }

    private synchronized void send(int op, Map<String, String> properties, byte[] content) throws IOException {
        StringBuilder lines = new StringBuilder();
        for (Map.Entry<String, String> p : properties.entrySet()) {
            lines.append(lines.length() > 0 ? "\n" : "").append(p.getKey()).append(':').append(p.getValue());
        }
        byte[] props = lines.toString().getBytes(StandardCharsets.UTF_8);
        out.writeShort(5);
        out.writeShort(op);
        if (op != 1) {
            out.writeShort(props.length);
            out.write(props);
            if (hasAttachments(op)) {
                out.writeInt(content == null ? 0 : 16 + content.length);
                if (content != null) {
                    out.writeLong(1);
                    out.writeInt(1);
                    out.writeInt(content.length);
                    out.write(content);
                }
            }
        }
        out.flush();
    }

    /** Closes the connection from the server's side. */
    public void closeClient() throws IOException {
        if (client != null) {
            client.close();
        }
    }

    public void stop() throws IOException {
        closeClient();
        server.close();
    }
}
