// Stand-in for the management center's HTTP API server: serves tenants and accounts from mc.tenant.* keys.
package kd.bos.mc.stub;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Scanner;
import java.util.UUID;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Usage: MCServerStub [port [properties-file]] (port 8090 by default). The data are the keys of
 * the config-center form: mc.tenant.ids (JSON list of {"tenantid","tenantnumber"}) and
 * mc.tenant.&lt;tenantnumber&gt;.data (JSON list of accounts), read from the file when given, else
 * from system properties, on every request. POST /api/tenants.do answers the tenant list, POST
 * /api/accounts.do with {"tenantid": n} the accounts of tenant number n, both as
 * {"errorcode":100,"data":[...]}. A body is read as JSON or, form-posted, as form fields. Token
 * login: when mc_auth_login_appId and mc_auth_login_appVal are given (file or system properties),
 * POST /api/login.do with that {"appId", "appSecuret"} answers {"data":{"access_token":t}}, t
 * derived from the app id; the other calls then need header accessToken t, else they and a wrong
 * login answer HTTP 401 {"errorCode":"401"}.
 */
public final class MCServerStub {

    private static final ObjectMapper JSON = new ObjectMapper();

    private static final String APP_ID = "mc_auth_login_appId";

    private static final String APP_VAL = "mc_auth_login_appVal";

    private MCServerStub() {
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        String file = args.length > 1 ? args[1] : null;
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/api/login.do", ex -> {
            Map<?, ?> body = body(ex);
            String appId = value(file, APP_ID);
            if (appId != null && appId.equals(body.get("appId"))
                    && Objects.equals(value(file, APP_VAL), body.get("appSecuret"))) {
                reply(ex, 200, Collections.singletonMap("data", Collections.singletonMap("access_token", token(appId))));
            } else {
                reply(ex, 401, Collections.singletonMap("errorCode", "401"));
            }
        });
        server.createContext("/api/tenants.do", ex -> {
            if (signedIn(ex, file)) {
                reply(ex, read(file, "mc.tenant.ids"));
            }
        });
        server.createContext("/api/accounts.do", ex -> {
            if (signedIn(ex, file)) {
                reply(ex, read(file, "mc.tenant." + body(ex).get("tenantid") + ".data"));
            }
        });
        server.start();
        System.out.println("MC stub listening on port " + port);
    }

    private static String value(String file, String key) throws IOException {
        if (file == null) {
            return System.getProperty(key);
        }
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            props.load(in);
        }
        return props.getProperty(key);
    }

    private static List<?> read(String file, String key) throws IOException {
        String value = value(file, key);
        return value == null || value.trim().isEmpty() ? new ArrayList<>() : JSON.readValue(value, List.class);
    }

    private static String token(String appId) {
        return UUID.nameUUIDFromBytes(("mc-stub:" + appId).getBytes(StandardCharsets.UTF_8)).toString();
    }

    /** True without token login or with the right token; else answers 401. */
    private static boolean signedIn(HttpExchange ex, String file) throws IOException {
        String appId = value(file, APP_ID);
        if (appId == null || appId.isEmpty() || token(appId).equals(ex.getRequestHeaders().getFirst("accessToken"))) {
            return true;
        }
        reply(ex, 401, Collections.singletonMap("errorCode", "401"));
        return false;
    }

    private static Map<?, ?> body(HttpExchange ex) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type == null || !type.startsWith("application/x-www-form-urlencoded")) {
            return JSON.readValue(ex.getRequestBody(), Map.class);
        }
        Map<String, String> form = new HashMap<>();
        Scanner sc = new Scanner(ex.getRequestBody(), "UTF-8").useDelimiter("&");
        while (sc.hasNext()) {
            String[] pair = sc.next().split("=", 2);
            form.put(URLDecoder.decode(pair[0], "UTF-8"), pair.length > 1 ? URLDecoder.decode(pair[1], "UTF-8") : "");
        }
        return form;
    }

    private static void reply(HttpExchange ex, List<?> data) throws IOException {
        Map<String, Object> result = new HashMap<>();
        result.put("errorcode", 100);
        result.put("data", data);
        reply(ex, 200, result);
    }

    private static void reply(HttpExchange ex, int status, Map<String, ?> result) throws IOException {
        byte[] bytes = JSON.writeValueAsBytes(result);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
