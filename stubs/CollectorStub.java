// Stands in for the test-observability collector, which can't be had here: it keeps builds and
// events in memory and prints each event it receives. Run: java -cp <json-simple> CollectorStub.java PORT
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class CollectorStub {
    static class Build {
        final String id = UUID.randomUUID().toString();
        final String token = UUID.randomUUID().toString();
        final List<Object> events = new ArrayList<>();
        final List<Object> logs = new ArrayList<>();
        boolean stopped;
    }

    static final Map<String, Build> builds = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/", CollectorStub::handle);
        server.start();
        System.out.println("collector stand-in listening on port " + args[0]);
    }

    static synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String route = exchange.getRequestMethod() + " " + path.replaceFirst("^/api/v1/builds/[^/]+/stop$", "stop");
        String auth = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        Object body = JSONValue.parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        JSONObject answer = new JSONObject();
        int status = 200;
        if (route.equals("POST /api/v1/builds")) {
            String[] user = auth.startsWith("Basic ") ? new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8).split(":", 2) : new String[0];
            // Any non-empty user name and access key pair is accepted in this stub, unlike the
            // real service, which rejects a key that does not belong to the account.
            if (user.length < 2 || user[0].isEmpty() || user[1].isEmpty()) {
                status = 401;
            } else {
                Build build = new Build();
                builds.put(build.id, build);
                answer.put("build_hashed_id", build.id);
                answer.put("jwt", build.token);
            }
        } else if (route.equals("PUT stop")) {
            Build build = builds.get(path.split("/")[4]);
            if (build == null) {
                status = 404;
            } else if (!auth.equals("Bearer " + build.token)) {
                status = 401;
            } else {
                build.stopped = true;
                answer.put("build_hashed_id", build.id);
                answer.put("events", build.events.size());
                answer.put("screenshot_logs", build.logs.size());
            }
        } else if (route.equals("POST /api/v1/batch") || route.equals("POST /api/v1/screenshots")) {
            Build build = builds.values().stream().filter(b -> !b.stopped && auth.equals("Bearer " + b.token)).findFirst().orElse(null);
            if (build == null) {
                status = 401;
            } else if (!(body instanceof JSONArray)) {
                status = 400;
            } else try {
                for (Object item : (JSONArray) body) {
                    JSONObject event = (JSONObject) item;
                    if (route.endsWith("batch")) {
                        build.events.add(event);
                        System.out.println(event.get("event_type") + " " + ((JSONObject) event.get("test_run")).get("uuid"));
                        continue;
                    }
                    for (Object log : (JSONArray) event.get("logs")) {
                        build.logs.add(log);
                        System.out.println(event.get("event_type") + " " + ((JSONObject) log).get("test_run_uuid") + " " + ((JSONObject) log).get("message"));
                    }
                }
                answer.put("received", ((JSONArray) body).size());
            } catch (RuntimeException e) {
                status = 400;
            }
        } else {
            status = 404;
        }
        if (status != 200) {
            answer.put("error", status);
        }
        byte[] bytes = answer.toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
