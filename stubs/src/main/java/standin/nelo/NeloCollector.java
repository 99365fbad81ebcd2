package standin.nelo;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the NELO2 log collector that the app's crash and log reporter
 * (com.nhncorp.nelo2.android.ThriftConnector) sends to; the real collector can't be had here.
 * It listens on a free loopback port and reads what ThriftConnector writes: per event one frame,
 * a 4-byte length then host, projectName, projectVersion, logType, logSource and body (each a
 * 4-byte length plus UTF-8 bytes), sendTime (8 bytes), the field count (4 bytes) and each field's
 * key and value. It keeps every event and answers each frame with the 4-byte EventStatus value:
 * 0 (OK) when kept, 1 (ERR) for a frame it can't read, 2 (DENY) for an event without project
 * name or version.
 * <p>
 * Start: {@code java -cp stubs/target/classes standin.nelo.NeloCollector [port]}; it prints the
 * system properties that point the app at it (nelo2.collector.host, nelo2.collector.port).
 */
public class NeloCollector {
    static final int OK = 0;
    static final int ERR = 1;
    static final int DENY = 2;
    static final int MAX_FRAME = 16 * 1024 * 1024;

    /** One event as received. */
    public static class Event {
        public final String host;
        public final String projectName;
        public final String projectVersion;
        public final String logType;
        public final String logSource;
        public final String body;
        public final long sendTime;
        /** The system and custom fields (logLevel, errorCode, Platform, DeviceModel, ...). */
        public final Map<String, String> fields;

        Event(String host, String projectName, String projectVersion, String logType, String logSource, String body,
              long sendTime, Map<String, String> fields) {
            this.host = host;
            this.projectName = projectName;
            this.projectVersion = projectVersion;
            this.logType = logType;
            this.logSource = logSource;
            this.body = body;
            this.sendTime = sendTime;
            this.fields = Collections.unmodifiableMap(fields);
        }

        @Override
        public String toString() {
            return "Event{" + projectName + " " + projectVersion + ", " + logType + "/" + logSource + ", body=" + body
                    + ", fields=" + fields.keySet() + "}";
        }
    }

    private final ServerSocket serverSocket;
    private final List<Event> events = new ArrayList<Event>();
    private volatile boolean running = true;

    private NeloCollector(int port) throws IOException {
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(new Runnable() {
            public void run() {
                acceptLoop();
            }
        }, "nelo-collector");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** Starts a collector on a free loopback port. */
    public static NeloCollector start() throws IOException {
        return new NeloCollector(0);
    }

    public static NeloCollector start(int port) throws IOException {
        return new NeloCollector(port);
    }

    public String getHost() {
        return serverSocket.getInetAddress().getHostAddress();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /** The events kept so far, oldest first. */
    public synchronized List<Event> getEvents() {
        return new ArrayList<Event>(events);
    }

    /** Waits until at least count events are kept or the time is up; returns the events then. */
    public synchronized List<Event> awaitEvents(int count, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (events.size() < count) {
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                break;
            }
            wait(left);
        }
        return new ArrayList<Event>(events);
    }

    public void stop() {
        running = false;
        try {
            serverSocket.close();
        } catch (IOException ignore) {
        }
    }

    private void acceptLoop() {
        while (running) {
            try {
                final Socket socket = serverSocket.accept();
                Thread reader = new Thread(new Runnable() {
                    public void run() {
                        serve(socket);
                    }
                }, "nelo-collector-connection");
                reader.setDaemon(true);
                reader.start();
            } catch (IOException e) {
                if (running) {
                    System.err.println("[NeloCollector] accept failed: " + e);
                }
            }
        }
    }

    private void serve(Socket socket) {
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            while (true) {
                int length;
                try {
                    length = in.readInt();
                } catch (EOFException end) {
                    break;
                }
                if (length < 0 || length > MAX_FRAME) {
                    out.writeInt(ERR);
                    out.flush();
                    break;
                }
                byte[] frame = new byte[length];
                in.readFully(frame);
                out.writeInt(keep(frame));
                out.flush();
            }
        } catch (IOException e) {
            // the connection ended
        } finally {
            try {
                socket.close();
            } catch (IOException ignore) {
            }
        }
    }

    int keep(byte[] frame) {
        Event event;
        try {
            DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(frame));
            String host = readString(in);
            String projectName = readString(in);
            String projectVersion = readString(in);
            String logType = readString(in);
            String logSource = readString(in);
            String body = readString(in);
            long sendTime = in.readLong();
            int count = in.readInt();
            if (count < 0) {
                return ERR;
            }
            Map<String, String> fields = new LinkedHashMap<String, String>();
            for (int i = 0; i < count; i++) {
                String key = readString(in);
                fields.put(key, readString(in));
            }
            if (in.available() != 0) {
                return ERR;
            }
            event = new Event(host, projectName, projectVersion, logType, logSource, body, sendTime, fields);
        } catch (IOException e) {
            return ERR;
        }
        if (event.projectName.isEmpty() || event.projectVersion.isEmpty()) {
            return DENY;
        }
        synchronized (this) {
            events.add(event);
            notifyAll();
        }
        return OK;
    }

    private static String readString(DataInputStream in) throws IOException {
        int length = in.readInt();
        if (length < 0 || length > in.available()) {
            throw new IOException("bad string length " + length);
        }
        byte[] bytes = new byte[length];
        in.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    public static void main(String[] args) throws Exception {
        NeloCollector collector = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("NeloCollector listening: -Dnelo2.collector.host=" + collector.getHost()
                + " -Dnelo2.collector.port=" + collector.getPort());
        int printed = 0;
        while (true) {
            List<Event> events = collector.awaitEvents(printed + 1, 60000);
            for (; printed < events.size(); printed++) {
                System.out.println(events.get(printed));
            }
        }
    }
}
