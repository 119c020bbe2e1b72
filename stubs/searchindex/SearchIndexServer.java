/*
 * A stand-in for the search-index service, which can't be had here: a small HTTP server on
 * loopback that keeps real state, so that the shell's index commands can run on this machine.
 * Its REST interface is the one that SearchIndexCommands uses (../shared/SERVER.md).
 *
 * Arguments: port, data file of indexes, user, password, allowed snapshot root, pause between
 * exported records in milliseconds.
 */
package searchindex;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchIndexServer {

    private static final String BASE = "/managers/CDQConfiguration/searchindex";

    private final Logger logger = Logger.getLogger(this.getClass().getName());
    private final Map<String, JSONObject> indexes = new LinkedHashMap<>();
    private final JSONObject restores = new JSONObject();
    /** The running exports by id: each its progress entry. */
    private final Map<String, JSONObject> exports = new LinkedHashMap<>();
    private final String authorization;
    private final Path snapshotRoot;
    private final long pause;
    private final HttpServer server;
    private Path repository;
    private int lastExportId;

    public SearchIndexServer(int port, Path dataFile, String user, String password, Path snapshotRoot, long pause)
            throws IOException {
        JSONArray data = new JSONArray(Files.readString(dataFile));
        for (int i = 0; i < data.length(); i++) {
            indexes.put(data.getJSONObject(i).getString("indexName"), data.getJSONObject(i));
        }
        this.authorization = "Basic " + Base64.getEncoder()
                .encodeToString(String.format("%s:%s", user, password).getBytes(StandardCharsets.UTF_8));
        this.snapshotRoot = snapshotRoot.toAbsolutePath().normalize();
        this.pause = pause;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(BASE, this::handle);
    }

    public static void main(String[] args) throws IOException {
        SearchIndexServer server = new SearchIndexServer(Integer.parseInt(args[0]), Paths.get(args[1]), args[2],
                args[3], Paths.get(args[4]), Long.parseLong(args[5]));
        server.start();
        System.out.println(String.format("Search-index stand-in listening on http://127.0.0.1:%d", server.getPort()));
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** An error answer: its status and the server's message. */
    private static class Failure extends Exception {
        private final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String body;
        try {
            if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                throw new Failure(401, "Unauthorized");
            }
            String path = exchange.getRequestURI().getPath().substring(BASE.length()).replaceAll("^/+|/+$", "");
            String input = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            body = answer(exchange.getRequestMethod(), path, input).toString();
        } catch (Failure e) {
            status = e.status;
            body = e.getMessage();
        } catch (IOException | RuntimeException e) {
            status = 500;
            body = String.valueOf(e);
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", status == 200 ? "application/json" : "text/plain");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private synchronized Object answer(String method, String path, String input) throws Failure, IOException {
        String[] parts = path.split("/");
        String request = method + " " + path;
        if (request.equals("GET ")) {
            return listIndexes();
        } else if (request.equals("GET snapshot")) {
            return listSnapshots();
        } else if (request.equals("GET snapshot/restore")) {
            return restores;
        } else if (request.equals("POST snapshot/repository")) {
            return setRepository(new JSONObject(input));
        } else if (request.equals("POST export")) {
            return new JSONObject().put("exportCode", startExport(new JSONObject(input)));
        } else if (request.equals("GET export/progress")) {
            return new JSONArray(exports.values());
        } else if (parts.length == 3 && request.startsWith("GET export/cancel/")) {
            return new JSONObject().put("cancelCode", exports.remove(parts[2]) == null ? 0 : 1);
        } else if (parts.length == 1 && method.equals("DELETE")) {
            return new JSONObject().put("responseCode", indexes.remove(parts[0]) == null ? 2 : 1);
        } else if (parts.length == 2 && request.startsWith("GET ") && parts[1].equals("fields")) {
            JSONObject index = index(parts[0]);
            return new JSONObject().put("repositoryFields", index.get("repositoryFields"))
                    .put("elasticFields", index.get("elasticFields"));
        } else if (parts.length >= 3 && parts[1].equals("snapshot")) {
            String snapshot = parts[2].toLowerCase();
            if (parts.length == 3 && method.equals("POST")) {
                return createSnapshot(parts[0], snapshot);
            } else if (parts.length == 3 && method.equals("DELETE")) {
                Files.delete(existingSnapshotFile(snapshot));
                return new JSONObject();
            } else if (parts.length == 4 && method.equals("POST") && parts[3].equals("restore")) {
                return restoreSnapshot(parts[0], snapshot);
            }
        }
        throw new Failure(404, String.format("No such request: %s", request));
    }

    private JSONObject index(String indexName) throws Failure {
        JSONObject index = indexes.get(indexName);
        if (index == null) {
            throw new Failure(404, String.format("Index %s doesn't exist", indexName));
        }
        return index;
    }

    private JSONArray listIndexes() {
        JSONArray list = new JSONArray();
        for (JSONObject index : indexes.values()) {
            JSONArray records = index.optJSONArray("records");
            list.put(new JSONObject().put("indexName", index.get("indexName")).put("indexType", index.get("indexType"))
                    .put("recordCount", records == null ? 0 : records.length()).put("isValid", records != null)
                    .put("schemaValidated", index.getJSONArray("repositoryFields").similar(index.get("elasticFields"))));
        }
        return list;
    }

    private JSONObject setRepository(JSONObject request) throws Failure {
        Path path = Paths.get(request.getString("repositoryPath")).toAbsolutePath().normalize();
        if (!path.startsWith(snapshotRoot)) {
            throw new Failure(501, String.format("Repository path %s is not under %s", path, snapshotRoot));
        } else if (!Files.isDirectory(path)) {
            throw new Failure(404, String.format("Repository path %s doesn't exist", path));
        } else if (repository != null && !request.optBoolean("overwrite")) {
            throw new Failure(409, String.format("The snapshot repository is already set at %s", repository));
        }
        repository = path;
        return new JSONObject();
    }

    /** The file of a snapshot; 400 with no repository. */
    private Path snapshotFile(String snapshot) throws Failure {
        if (repository == null) {
            throw new Failure(400, "No index snapshot repository is set");
        }
        return repository.resolve(snapshot + ".json");
    }

    /** The file of a snapshot that exists; 404 when it is missing. */
    private Path existingSnapshotFile(String snapshot) throws Failure {
        Path file = snapshotFile(snapshot);
        if (!Files.isRegularFile(file)) {
            throw new Failure(404, String.format("Snapshot %s doesn't exist", snapshot));
        }
        return file;
    }

    private JSONObject createSnapshot(String indexName, String snapshot) throws Failure, IOException {
        Path file = snapshotFile(snapshot);
        JSONObject index = index(indexName);
        if (Files.exists(file)) {
            throw new Failure(409, String.format("Snapshot %s already exists", snapshot));
        }
        String startTime = Instant.now().toString();
        Files.writeString(file, new JSONObject().put("snapshotName", snapshot).put("indices", indexName)
                .put("startTime", startTime).put("endTime", Instant.now().toString()).put("index", index).toString());
        return new JSONObject();
    }

    private JSONArray listSnapshots() throws IOException {
        JSONArray list = new JSONArray();
        if (repository == null) {
            return list;
        }
        try (Stream<Path> files = Files.list(repository)) {
            for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".json")).sorted()::iterator) {
                JSONObject snapshot = new JSONObject(Files.readString(file));
                snapshot.remove("index");
                Duration duration = Duration.between(Instant.parse(snapshot.getString("startTime")),
                        Instant.parse(snapshot.getString("endTime")));
                list.put(snapshot.put("state", "SUCCESS").put("reason", "").put("duration", duration.toMillis() + "ms")
                        .put("totalShards", 1).put("successfulShards", 1).put("failedShards", 0));
            }
        }
        return list;
    }

    private JSONObject restoreSnapshot(String indexName, String snapshotName) throws Failure, IOException {
        JSONObject snapshot = new JSONObject(Files.readString(existingSnapshotFile(snapshotName)));
        if (!snapshot.getString("indices").equals(indexName)) {
            throw new Failure(404, String.format("Snapshot %s doesn't hold index %s", snapshotName, indexName));
        }
        Instant start = Instant.now();
        JSONObject index = snapshot.getJSONObject("index");
        indexes.put(indexName, index);
        Instant end = Instant.now();
        JSONObject shard = new JSONObject().put("shardId", 0).put("startTime", start.toString())
                .put("endTime", end.toString()).put("totalTime", Duration.between(start, end).toMillis() + "ms")
                .put("state", "DONE").put("details", String.format("%d records from snapshot %s",
                        index.has("records") ? index.getJSONArray("records").length() : 0, snapshotName));
        restores.put(indexName, new JSONObject().put("indexName", indexName).put("restoreStatus", "DONE")
                .put("shardsStatus", new JSONArray().put(shard)));
        return new JSONObject();
    }

    private int startExport(JSONObject request) {
        String indexName = request.getString("indexName");
        JSONObject index = indexes.get(indexName);
        Path location = Paths.get(request.getString("exportLocation"));
        if (index == null || !index.has("records")) {
            return 2;
        } else if (!Files.isDirectory(location)) {
            return 3;
        }
        for (JSONObject running : exports.values()) {
            if (running.getString("indexName").equals(indexName)) {
                return 0;
            }
        }
        String id = String.valueOf(++lastExportId);
        JSONArray records = index.getJSONArray("records");
        JSONObject progress = new JSONObject().put("id", lastExportId).put("indexName", indexName)
                .put("totalRecords", records.length()).put("recordsExported", 0)
                .put("exportLocation", request.getString("exportLocation"));
        exports.put(id, progress);
        Thread thread = new Thread(() -> export(id, index, location.resolve(indexName + ".txt"),
                request.getString("delimiter"), request.getString("qualifier")));
        thread.setDaemon(true);
        thread.start();
        return 1;
    }

    /** Writes an index's records to its export file, one a line, until done or cancelled. */
    private void export(String id, JSONObject index, Path file, String delimiter, String qualifier) {
        JSONArray fields = index.getJSONArray("elasticFields");
        JSONArray records = index.getJSONArray("records");
        try (Writer writer = Files.newBufferedWriter(file)) {
            for (int row = -1; row < records.length(); row++) {
                List<String> values = new ArrayList<>();
                for (int field = 0; field < fields.length(); field++) {
                    String name = fields.getJSONObject(field).getString("indexFieldName");
                    values.add(qualifier + (row < 0 ? name : records.getJSONObject(row).optString(name)) + qualifier);
                }
                if (row >= 0) {
                    Thread.sleep(pause);
                }
                synchronized (this) {
                    if (!exports.containsKey(id)) {
                        return;
                    }
                    writer.write(String.join(delimiter, values) + "\n");
                    writer.flush();
                    exports.get(id).put("recordsExported", row + 1);
                }
            }
        } catch (IOException | InterruptedException e) {
            logger.severe(String.format("Export %s failed: %s", id, e));
        } finally {
            synchronized (this) {
                exports.remove(id);
            }
        }
    }
}
