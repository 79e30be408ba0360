// Stand-in for the platform's HTTP client helpers: HTTP POST through the JDK's HttpURLConnection.
package kd.bos.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public final class HttpClientUtils {

    private HttpClientUtils() {
    }

    public static String postAppJson(String url, Map<String, String> headers, Map<String, Object> body,
            int connectTimeout, int readTimeout) throws IOException {
        return send(url, headers, "application/json;charset=UTF-8", JSONUtils.toString(body), connectTimeout,
                readTimeout);
    }

    public static String postjson(String url, Map<String, String> headers, String json, int connectTimeout,
            int readTimeout) throws IOException {
        return send(url, headers, "text/json;charset=UTF-8", json, connectTimeout, readTimeout);
    }

    /**
     * Sends the params form-urlencoded, with the JDK's default timeouts.
     */
    public static String post(String url, Map<String, String> headers, Map<String, Object> params)
            throws IOException {
        StringBuilder form = new StringBuilder();
        if (params != null) {
            for (Map.Entry<String, Object> e : params.entrySet()) {
                if (form.length() > 0) {
                    form.append('&');
                }
                form.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=');
                if (e.getValue() != null) {
                    form.append(URLEncoder.encode(String.valueOf(e.getValue()), "UTF-8"));
                }
            }
        }
        return send(url, headers, "application/x-www-form-urlencoded;charset=UTF-8", form.toString(), -1, -1);
    }

    /**
     * An error status returns the error body when there is one, so the caller can read its error code.
     */
    private static String send(String url, Map<String, String> headers, String contentType, String body,
            int connectTimeout, int readTimeout) throws IOException {
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        try {
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            if (connectTimeout >= 0) {
                con.setConnectTimeout(connectTimeout);
            }
            if (readTimeout >= 0) {
                con.setReadTimeout(readTimeout);
            }
            con.setRequestProperty("Content-Type", contentType);
            if (headers != null) {
                for (Map.Entry<String, String> h : headers.entrySet()) {
                    con.setRequestProperty(h.getKey(), h.getValue());
                }
            }
            try (OutputStream out = con.getOutputStream()) {
                out.write(body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8));
            }
            int status = con.getResponseCode();
            InputStream in = status < 400 ? con.getInputStream() : con.getErrorStream();
            String text = in == null ? "" : read(in);
            if (status >= 400 && text.isEmpty()) {
                throw new IOException("HTTP " + status + " from " + url);
            }
            return text;
        } finally {
            con.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream is = in) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] b = new byte[8192];
            int n;
            while ((n = is.read(b)) > 0) {
                buf.write(b, 0, n);
            }
            return new String(buf.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
