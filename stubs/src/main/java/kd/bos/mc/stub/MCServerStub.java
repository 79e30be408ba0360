// Stand-in for the management center's HTTP API server: serves tenants and accounts from mc.tenant.* keys.
package kd.bos.mc.stub;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Usage: MCServerStub [port [properties-file]] (port 8090 by default). The data are the keys of
 * the config-center form: mc.tenant.ids (JSON list of {"tenantid","tenantnumber"}) and
 * mc.tenant.&lt;tenantnumber&gt;.data (JSON list of accounts), read from the file when given, else
 * from system properties, on every request. POST /api/tenants.do answers the tenant list, POST
 * /api/accounts.do with {"tenantid": n} the accounts of tenant number n, both as
 * {"errorcode":100,"data":[...]}. Token login (/api/login.do) is not offered.
 */
public final class MCServerStub {

    private static final ObjectMapper JSON = new ObjectMapper();

    private MCServerStub() {
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        String file = args.length > 1 ? args[1] : null;
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/api/tenants.do", ex -> reply(ex, read(file, "mc.tenant.ids")));
        server.createContext("/api/accounts.do", ex -> {
            Map<?, ?> body = JSON.readValue(ex.getRequestBody(), Map.class);
            reply(ex, read(file, "mc.tenant." + body.get("tenantid") + ".data"));
        });
        server.start();
        System.out.println("MC stub listening on port " + port);
    }

    private static List<?> read(String file, String key) throws IOException {
        String value;
        if (file == null) {
            value = System.getProperty(key);
        } else {
            Properties props = new Properties();
            try (InputStream in = new FileInputStream(file)) {
                props.load(in);
            }
            value = props.getProperty(key);
        }
        return value == null || value.trim().isEmpty() ? new ArrayList<>() : JSON.readValue(value, List.class);
    }

    private static void reply(HttpExchange ex, List<?> data) throws IOException {
        Map<String, Object> result = new HashMap<>();
        result.put("errorcode", 100);
        result.put("data", data);
        byte[] bytes = JSON.writeValueAsBytes(result);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
