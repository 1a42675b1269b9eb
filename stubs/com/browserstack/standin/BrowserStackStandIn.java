/*
 * Stand-in for BrowserStack's cloud, on one local port: the Automate hub (W3C WebDriver under /wd/hub; it records each
 * script per session, each browserstack_executor command as "action {arguments}", and "deleted"), the accessibility
 * scanner in its browser (answers the results and summary scripts from a scan file, else a JavaScript error) and the
 * Test Observability collector (records each POST under /api/ with a Bearer token, else 401).
 */
package com.browserstack.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class BrowserStackStandIn {
    public final Map<String, List<String>> sessions = Collections.synchronizedMap(new LinkedHashMap<>());
    public final List<String> events = new CopyOnWriteArrayList<>();

    private final Map<String, String> urls = Collections.synchronizedMap(new LinkedHashMap<>());
    private final JSONObject scan;
    private final HttpServer server;

    public BrowserStackStandIn(int port, String scanFile) throws IOException, ParseException {
        scan = scanFile == null ? null : (JSONObject) new JSONParser().parse(new FileReader(scanFile, StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        // Session creation here needs no credentials, unlike BrowserStack Automate, which rejects
        // requests without a valid username and access key.
        server.createContext("/wd/hub/session", this::hub);
        server.createContext("/api/", this::collector);
        server.start();
    }

    public static void main(String[] args) throws Exception {
        BrowserStackStandIn standIn = new BrowserStackStandIn(Integer.parseInt(args[0]), args.length > 1 ? args[1] : null);
        System.out.println("Hub at " + standIn.url() + "/wd/hub, collector at " + standIn.url());
    }

    public String url() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void hub(HttpExchange exchange) throws IOException {
        try {
            String[] path = exchange.getRequestURI().getPath().split("/");
            JSONObject body = "POST".equals(exchange.getRequestMethod())
                    ? (JSONObject) new JSONParser().parse(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) : null;
            if (path.length == 4) {
                JSONObject capabilities = (JSONObject) body.get("capabilities");
                JSONObject asked = new JSONObject();
                JSONArray firstMatch = (JSONArray) capabilities.get("firstMatch");
                if (capabilities.get("alwaysMatch") != null) asked.putAll((Map) capabilities.get("alwaysMatch"));
                if (firstMatch != null && !firstMatch.isEmpty()) asked.putAll((Map) firstMatch.get(0));
                String id = UUID.randomUUID().toString();
                sessions.put(id, new CopyOnWriteArrayList<>());
                urls.put(id, "about:blank");
                JSONObject session = new JSONObject();
                session.put("sessionId", id);
                session.put("capabilities", asked);
                answer(exchange, 200, session);
                return;
            }
            String id = path[4];
            List<String> log = sessions.get(id);
            String command = path.length == 5 ? "" : path[5] + (path.length > 6 ? "/" + path[6] : "");
            if (command.isEmpty() && "DELETE".equals(exchange.getRequestMethod())) {
                log.add("deleted");
                answer(exchange, 200, null);
            } else if (command.equals("url")) {
                // Setting the URL only records it and loads no page, unlike a real browser, which
                // navigates there.
                if (body != null) urls.put(id, (String) body.get("url"));
                answer(exchange, 200, body == null ? urls.get(id) : null);
            } else if (command.startsWith("execute/")) {
                execute(exchange, id, log, (String) body.get("script"));
            } else {
                answer(exchange, 404, error("unknown command", command));
            }
        } catch (ParseException | RuntimeException e) {
            answer(exchange, 500, error("unknown error", e.toString()));
        }
    }

    private void execute(HttpExchange exchange, String id, List<String> log, String script) throws IOException, ParseException {
        String executor = "browserstack_executor: ";
        if (script.startsWith(executor)) {
            JSONObject command = (JSONObject) new JSONParser().parse(script.substring(executor.length()));
            String entry = command.get("action") + " " + new TreeMap<>((Map) command.get("arguments"));
            log.add(entry);
            System.out.println("[hub] " + id + " " + entry);
            answer(exchange, 200, null);
            return;
        }
        // Scripts other than executor commands and the results scripts are only logged and
        // answered with null, unlike a real browser, which runs them and returns their value.
        log.add(script);
        if (!script.contains("A11Y_TAP_GET_RESULTS")) {
            answer(exchange, 200, null);
        } else if (scan == null) {
            answer(exchange, 500, error("javascript error", "A11Y_TAP_GET_RESULTS: no accessibility scanner on this page"));
        } else {
            answer(exchange, 200, scan.get(script.contains("A11Y_TAP_GET_RESULTS_SUMMARY") ? "summary" : "data"));
        }
    }

    private void collector(HttpExchange exchange) throws IOException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        // Any token after "Bearer " is accepted here; BrowserStack's collector validates the
        // token.
        if (!"POST".equals(exchange.getRequestMethod()) || authorization == null || !authorization.startsWith("Bearer ")) {
            respond(exchange, 401, "{\"success\": false}");
            return;
        }
        String event = exchange.getRequestURI().getPath() + " " + authorization + " "
                + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        events.add(event);
        System.out.println("[collector] " + event);
        respond(exchange, 200, "{\"success\": true}");
    }

    private static JSONObject error(String error, String message) {
        JSONObject value = new JSONObject();
        value.put("error", error);
        value.put("message", message);
        return value;
    }

    private static void answer(HttpExchange exchange, int status, Object value) throws IOException {
        respond(exchange, status, JSONValue.toJSONString(Collections.singletonMap("value", value)));
    }

    private static void respond(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
