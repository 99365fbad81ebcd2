package com.nhncorp.nelo2.android;

import android.util.Log;

import com.nhncorp.nelo2.android.exception.Nelo2Exception;
import com.nhncorp.nelo2.thrift.EventStatus;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.Map;

/**
 * Sends events to the collector over a socket, one framed message each (as Thrift's framed
 * transport does): a 4-byte length, then the event in Thrift binary string encoding
 * (host, projectName, projectVersion, logType, logSource, body as 4-byte length plus bytes,
 * sendTime as 8 bytes, the field count as 4 bytes, then each key and value). The collector
 * answers with the 4-byte value of an EventStatus.
 */
public class ThriftConnector implements Nelo2Connector {
    private final String host;
    private final int port;
    private final Charset charset;
    private final int timeout;
    private final String protocol;
    private final boolean debug;
    private Socket socket;

    public ThriftConnector(String host, int port, Charset charset, int timeout, String protocol, boolean debug) {
        this.host = host;
        this.port = port;
        this.charset = charset == null ? Charset.forName("UTF-8") : charset;
        this.timeout = timeout;
        this.protocol = protocol;
        this.debug = debug;
    }

    @Override
    public boolean isValid() {
        return host != null && host.length() > 0 && port > 0;
    }

    @Override
    public synchronized boolean isOpen() {
        return socket != null && socket.isConnected() && !socket.isClosed();
    }

    private void open() throws IOException {
        socket = new Socket();
        socket.connect(new InetSocketAddress(host, port), timeout);
        socket.setSoTimeout(timeout);
    }

    /**
     * Sends the event and waits for the collector's status. A failed connection, write or
     * status other than OK throws Nelo2Exception, which Transport retries once.
     */
    @Override
    public synchronized void sendMessage(NeloEvent event, boolean async) throws Exception {
        if (!isValid()) {
            throw new Nelo2Exception("Invalid collector address : " + host + ":" + port);
        }
        try {
            if (!isOpen()) {
                open();
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(body);
            writeString(out, event.getHost());
            writeString(out, event.getProjectName());
            writeString(out, event.getProjectVersion());
            writeString(out, event.getLogType());
            writeString(out, event.getLogSource());
            writeString(out, event.getBody());
            out.writeLong(event.getSendTime());
            Map<String, String> fields = event.getFields();
            out.writeInt(fields.size());
            for (Map.Entry<String, String> e : fields.entrySet()) {
                writeString(out, e.getKey());
                writeString(out, e.getValue());
            }
            out.flush();

            DataOutputStream socketOut = new DataOutputStream(socket.getOutputStream());
            socketOut.writeInt(body.size());
            body.writeTo(socketOut);
            socketOut.flush();

            EventStatus status = EventStatus.findByValue(new DataInputStream(socket.getInputStream()).readInt());
            if (debug) {
                Log.d("[NELO2-LOGCAT] ThriftConnector", "[ThriftConnector] " + protocol + " sent, status : " + status);
            }
            if (status != EventStatus.OK) {
                throw new Nelo2Exception("Collector refused the event : " + status);
            }
        } catch (IOException e) {
            close();
            throw new Nelo2Exception(e);
        }
    }

    private void writeString(DataOutputStream out, String value) throws IOException {
        byte[] bytes = (value == null ? "" : value).getBytes(charset);
        out.writeInt(bytes.length);
        out.write(bytes);
    }

    @Override
    public synchronized void close() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignore) {
            }
        }
    }

    @Override
    public void dispose() {
        close();
        socket = null;
    }
}
