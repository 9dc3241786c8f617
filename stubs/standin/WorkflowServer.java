/*
 * Plain stand-in for the workflow server that the plugin reads; the real one runs and commands
 * workflows on other machines and is not rebuilt. It serves, from a JSON data file, the five
 * endpoints that the settings name, behind Basic auth with the data file's user and password.
 * Usage: WorkflowServer <data file> [port, default 18080]
 */
package standin;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WorkflowServer {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Paths.get(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 18080);
        System.out.println("Serving " + args[0] + " on http://localhost:" + server.getAddress().getPort());
    }

    /**
     * Starts the server on the loopback address; port 0 takes a free one.
     */
    public static HttpServer start(Path dataFile, int port) throws IOException {
        JsonNode data = MAPPER.readTree(dataFile.toFile());
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/v1/dags/", exchange -> answer(exchange, data));
        server.start();
        return server;
    }

    /**
     * Paths are /api/v1/dags/{dag}[/dagRuns[/{run}/taskInstances[/{task}/(xcomEntries|logs)/{key or try}]]]
     * or /api/v1/dags/{dag}/tasks; the dag "~" stands for all dags.
     */
    private static void answer(HttpExchange exchange, JsonNode data) throws IOException {
        String credentials = data.get("userName").asText() + ":" + data.get("password").asText();

        if (!("Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(UTF_8))).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            send(exchange, 401, "{\"title\": \"Unauthorized\"}");
            return;
        }

        String[] path = exchange.getRequestURI().getPath().split("/");
        String dag = path[4];
        JsonNode body = null;

        if (path.length == 6 && "dagRuns".equals(path[5])) {
            body = dagRuns(dag, query(exchange.getRequestURI().getRawQuery()), data.get("dag_runs"));
        } else if (path.length == 6 && "tasks".equals(path[5]) && data.path("tasks").has(dag)) {
            ObjectNode tasks = MAPPER.createObjectNode();
            // Each task here carries only its task_id, and the body has no total_entries, while
            // the real server lists every task's full fields with a total count.
            data.path("tasks").get(dag).forEach(task -> tasks.withArrayProperty("tasks").addObject().set("task_id", task));
            body = tasks;
        } else if (path.length == 8 && data.path("task_instances").has(dag + "/" + path[6])) {
            // The real server also sends total_entries beside task_instances; this stub sends only
            // the stored list.
            body = MAPPER.createObjectNode().set("task_instances", data.path("task_instances").get(dag + "/" + path[6]));
        } else if (path.length == 11 && "xcomEntries".equals(path[9])) {
            body = data.path("xcom").get(dag + "/" + path[6] + "/" + path[8]);
        } else if (path.length == 11 && "logs".equals(path[9])) {
            JsonNode lines = data.path("logs").path(dag + "/" + path[6] + "/" + path[8]).get(Integer.parseInt(path[10]) - 1);

            if (lines != null) {
                List<String> text = new ArrayList<>();
                lines.forEach(line -> text.add(line.asText()));
                // The log always goes back as plain text lines joined by "\n", whatever the Accept
                // header, while the real server answers with JSON holding the content and a
                // continuation token unless plain text is asked for.
                send(exchange, 200, String.join("\n", text));
                return;
            }
        }

        if (body == null) {
            // Error bodies in this stub hold only a title, while the real server's error bodies
            // also give status, detail and type.
            send(exchange, 404, "{\"title\": \"Not found\"}");
        } else {
            send(exchange, 200, MAPPER.writeValueAsString(body));
        }
    }

    /**
     * The runs whose end_date lies between end_date_gte and end_date_lte, ordered by end date, the
     * page given by offset and limit, with total_entries the count of all of them.
     */
    private static JsonNode dagRuns(String dag, Map<String, String> query, JsonNode allRuns) {
        Instant from = instant(query.get("end_date_gte"));
        Instant to = instant(query.get("end_date_lte"));
        List<JsonNode> runs = new ArrayList<>();

        for (JsonNode run : allRuns) {
            Instant end = instant(run.get("end_date").asText());

            if (("~".equals(dag) || dag.equals(run.get("dag_id").asText())) && !end.isBefore(from) && !end.isAfter(to)) {
                runs.add(run);
            }
        }

        runs.sort(Comparator.comparing(run -> instant(run.get("end_date").asText())));

        int offset = Math.min(Integer.parseInt(query.getOrDefault("offset", "0")), runs.size());
        int limit = Integer.parseInt(query.getOrDefault("limit", "100"));

        ObjectNode page = MAPPER.createObjectNode();
        page.putArray("dag_runs").addAll(runs.subList(offset, Math.min(offset + limit, runs.size())));
        page.put("total_entries", runs.size());
        return page;
    }

    private static Instant instant(String date) {
        return OffsetDateTime.parse(date).toInstant();
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();

        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] keyAndValue = pair.split("=", 2);
                query.put(URLDecoder.decode(keyAndValue[0], UTF_8), keyAndValue.length > 1 ? URLDecoder.decode(keyAndValue[1], UTF_8) : "");
            }
        }

        return query;
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);

        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
