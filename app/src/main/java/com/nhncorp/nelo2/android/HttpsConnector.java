/*
 * Builds one JSON object per event, with fixed keys first and then the event's extra fields. It
 * posts the object to the host's /_store path over HTTPS and turns a non-2xx answer or an I/O
 * failure into Nelo2Exception. The open flag is separate from any connection, because each send
 * opens and disconnects its own connection.
 */
package com.nhncorp.nelo2.android;

import com.nhncorp.nelo2.android.exception.Nelo2Exception;

import org.json.JSONObject;

import java.io.OutputStream;
import java.net.URL;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

/**
 * Sends each event to the collector on port 443 as a JSON object in an HTTPS POST.
 */
public class HttpsConnector implements Nelo2Connector {
    private final String host;
    private boolean open = true;

    public HttpsConnector(String host) {
        this.host = host;
    }

    @Override
    public boolean isValid() {
        // Only the host is checked, since the port is not part of this connector's URL.
        return host != null && host.length() > 0;
    }

    @Override
    public boolean isOpen() {
        return open;
    }

    @Override
    public void sendMessage(NeloEvent event, boolean async) throws Exception {
        JSONObject json = new JSONObject();
        json.put("host", event.getHost());
        json.put("projectName", event.getProjectName());
        json.put("projectVersion", event.getProjectVersion());
        json.put("logType", event.getLogType());
        json.put("logSource", event.getLogSource());
        json.put("body", event.getBody());
        json.put("sendTime", event.getSendTime());
        // JSONObject.put replaces an existing key, so a field named, for example, "body"
        // overwrites the event body written above.
        for (Map.Entry<String, String> e : event.getFields().entrySet()) {
            json.put(e.getKey(), e.getValue());
        }
        HttpsURLConnection connection = (HttpsURLConnection) new URL("https://" + host + "/_store").openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            OutputStream out = connection.getOutputStream();
            out.write(json.toString().getBytes("UTF-8"));
            out.close();
            int code = connection.getResponseCode();
            // Integer division keeps the hundreds digit: 204 gives 2 and passes, 301 gives 3 and
            // throws.
            if (code / 100 != 2) {
                throw new Nelo2Exception("Collector answered " + code);
            }
        } catch (java.io.IOException e) {
            // Only IOExceptions are wrapped here; the Nelo2Exception thrown for a bad code leaves
            // as it is.
            throw new Nelo2Exception(e);
        } finally {
            // Runs after success and after either failure, so each call releases its connection.
            connection.disconnect();
        }
    }

    @Override
    public void close() {
        // close and dispose only clear the flag that isOpen reports.
        open = false;
    }

    @Override
    public void dispose() {
        open = false;
    }
}
