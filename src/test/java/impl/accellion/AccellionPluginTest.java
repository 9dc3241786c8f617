/*
 * Drives AccellionPlugin end to end over HTTP. Each test fills the shared data node with runs,
 * task lists, xcom entries and task logs. read then writes that node to a file, starts
 * WorkflowServer on a free port, and builds the plugin from the bundled settings merged with the
 * test's overrides. It returns the records as JSON. Tests compare file paths through filePaths,
 * which sorts them so that the order of arrival does not matter, and then check fields, times and
 * ids of single events.
 */
package impl.accellion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpServer;

import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.WorkflowServer;

/**
 * Reads the window 2026-12-01 through AccellionPlugin as the host does, from the stand-in
 * workflow server serving data that each test writes.
 */
class AccellionPluginTest {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * A fresh directory for each test, holding the data.json that the server reads.
     */
    @TempDir
    Path dir;

    /**
     * The server accepts only this user and password. Every test except
     * wrongPasswordGivesNoRecords expects records, so the bundled settings must carry the same
     * pair; that test overrides the password to get a 401.
     */
    private final ObjectNode data = MAPPER.createObjectNode().put("userName", "admin").put("password", "admin-password");
    /**
     * Stays null until the first read of a test and is then reused by later reads in the same
     * test.
     */
    private HttpServer server;
    private AccellionPlugin plugin;

    @BeforeEach
    void clearTaskIdCache() {
        // The cache is static and outlives each plugin instance, so without this a task list
        // fetched in one test would be served to the next.
        AccellionPlugin.dagIdToTaskIds.invalidateAll();
    }

    @AfterEach
    void stopServer() {
        // Delay 0 closes the server at once rather than waiting for exchanges still in progress.
        server.stop(0);
    }

    private void run(String dag, String runId, String endDate, String task) {
        data.withArrayProperty("dag_runs").addObject().put("dag_id", dag).put("dag_run_id", runId).put("end_date", endDate);
        // putArray replaces any earlier task list of the dag, so every run of one dag must name
        // the same task. The parallel test appends with withArrayProperty instead.
        data.withObjectProperty("tasks").putArray(dag).add(task);
    }

    /** A run whose one task returns, as a Python-style dict, the files named. */
    private void xcomRun(String dag, String runId, String endDate, String... files) {
        run(dag, runId, endDate, "collect");
        // For the files /in/a.csv and /in/b.csv this gives {'files': [{'file_path': '/in/a.csv',
        // 'checksum': None, 'ok': True}, {'file_path': '/in/b.csv', 'checksum': None, 'ok':
        // True}]}, with Python None and True rather than JSON literals.
        String value = List.of(files).stream().map(file -> "{'file_path': '" + file + "', 'checksum': None, 'ok': True}")
                .collect(Collectors.joining(", ", "{'files': [", "]}"));
        // The key dag/run/task is what the server joins from the request path. The microsecond
        // timestamp lets the first test check truncation to milliseconds.
        data.withObjectProperty("xcom").putObject(dag + "/" + runId + "/collect").put("dag_id", dag).put("task_id", "collect")
                .put("timestamp", "2026-12-01T10:00:04.567891+00:00").put("execution_date", "2026-12-01T09:00:00+00:00").put("value", value);
    }

    /** A run of the log task whose tries hold the lines given, one array a try. */
    private void logRun(String runId, List<List<String>> tries) {
        run("transfer", runId, "2026-12-01T11:00:00.500+00:00", "transfer_files");
        // try_number is the count of tries, so the last try is the highest number the plugin is
        // told about.
        data.withObjectProperty("task_instances").putArray("transfer/" + runId).addObject().put("task_id", "transfer_files").put("try_number", tries.size());
        // The server serves try n from index n - 1 of this array, sending its lines joined by
        // newlines.
        data.withObjectProperty("logs").set("transfer/" + runId + "/transfer_files", MAPPER.valueToTree(tries));
    }

    private static List<String> results(String header, String... rows) {
        // Log text of one try: two bracket-timed lines, a RESULTS block of key: value lines, then
        // a table framed by +----+ with a +====+ rule under the header. Tests expect the RESULTS
        // line's time to become the record timestamp and its keys, such as Operation, to become
        // fields.
        List<String> lines = new ArrayList<>(List.of("[2026-12-01T10:59:58.000+0000] {task.py:10} INFO - Starting",
                "[2026-12-01T10:59:59.250+0000] {transfer.py:88} INFO - === RESULTS ===", "Operation: upload", "Files: 2",
                "The operation took: 1.2 seconds", "Result relative to root path: /data", "+----+", header, "+====+"));
        lines.addAll(List.of(rows));
        lines.add("+----+");
        return lines;
    }

    /**
     * The server starts only on the first call. Tests that read more than once therefore add all
     * their data before the first read, since later changes to data are never written to the file.
     */
    private List<JsonNode> read(String settings, boolean initMode) throws Exception {
        if (server == null) {
            Path file = dir.resolve("data.json");
            MAPPER.writeValue(file.toFile(), data);
            server = WorkflowServer.start(file, 0);
        }

        ObjectNode config = (ObjectNode) MAPPER.readTree(getClass().getResource("/accellion-plugin-settings.json"));
        // setAll lets the test's keys override those of the bundled file. baseUrl is set
        // afterwards, so no test setting can replace the server address.
        config.setAll((ObjectNode) MAPPER.readTree(settings));
        config.put("baseUrl", "http://localhost:" + server.getAddress().getPort());

        // A new plugin for each read, called in the order init, connect, setInitMode, before
        // getRecords.
        plugin = new AccellionPlugin();
        plugin.init(config);
        plugin.connect();
        plugin.setInitMode(initMode);

        List<JsonNode> events = new ArrayList<>();

        // The window is the whole UTC day of 2026-12-01 and holds every end_date used below.
        for (String record : plugin.getRecords(Instant.parse("2026-12-01T00:00:00Z"), Instant.parse("2026-12-02T00:00:00Z"))) {
            events.add(MAPPER.readTree(record));
        }

        return events;
    }

    private static List<String> filePaths(List<JsonNode> events) {
        // Each record carries one file as an object under value.files, which is why one record per
        // file is expected.
        return events.stream().map(event -> event.at("/value/files/file_path").asText()).sorted().collect(Collectors.toList());
    }

    /**
     * Two files in one entry give two records. Python None and True become null and true, and xcom
     * dates are cut to milliseconds with a UTC suffix: 10:00:04.567891+00:00 becomes 10:00:04.567
     * UTC. Event time comes from the run's end_date, 10:00:05.123456 cut to .123. The id joins dag
     * id, task id and that formatted end date.
     */
    @Test
    void singleXcomEntryGivesOneRecordPerFileWithPythonLiteralsAndDatesFixed() throws Exception {
        xcomRun("reports", "run_1", "2026-12-01T10:00:05.123456+00:00", "/in/a.csv", "/in/b.csv");

        List<JsonNode> events = read("{}", false);

        assertEquals(List.of("/in/a.csv", "/in/b.csv"), filePaths(events));
        JsonNode event = events.get(0);
        assertTrue(event.at("/value/files/checksum").isNull());
        assertTrue(event.at("/value/files/ok").booleanValue());
        assertEquals("2026-12-01T10:00:04.567 UTC", event.get("timestamp").asText());
        assertEquals("2026-12-01T09:00:00.000 UTC", event.get("execution_date").asText());
        assertEquals("run_1", event.get("dag_run_id").asText());
        assertEquals(Instant.parse("2026-12-01T10:00:05.123Z"), plugin.getTimeFromEvent(event));
        assertEquals("reportscollect2026-12-01T10:00:05.123 UTC", plugin.getIdFromEvent(event));
    }

    /**
     * Here the xcom answer is a page with total_entries and an xcom_entries array, and the value
     * is JSON. The entry's timestamp is expected back unchanged, unlike the rewritten one in the
     * dict form above.
     */
    @Test
    void listFormXcomGivesOneRecordPerFileOfEachEntry() throws Exception {
        run("archive", "run_1", "2026-12-01T10:15:00+00:00", "list");
        ObjectNode entry = MAPPER.createObjectNode().put("dag_id", "archive").put("task_id", "list")
                .put("timestamp", "2026-12-01T10:14:59.000001+00:00").put("value", "{\"files\": [{\"file_path\": \"/x\"}, {\"file_path\": \"/y\"}]}");
        data.withObjectProperty("xcom").putObject("archive/run_1/list").put("total_entries", 1).putArray("xcom_entries").add(entry);

        List<JsonNode> events = read("{}", false);

        assertEquals(List.of("/x", "/y"), filePaths(events));
        assertEquals("2026-12-01T10:14:59.000001+00:00", events.get(0).get("timestamp").asText());
        assertEquals(Instant.parse("2026-12-01T10:15:00Z"), plugin.getTimeFromEvent(events.get(0)));
    }

    /**
     * Try 1 fails /remote/a and try 2 succeeds with /remote/a and /remote/b. Each path is expected
     * once, with a's status from try 2. Header cells map to snake-case keys (File Path to
     * file_path, Local Path to local_path), and the RESULTS line's time 10:59:59.250 becomes
     * 2026-12-01T10:59:59.250000Z.
     */
    @Test
    void logResultsTablesGiveOneRecordPerFileAcrossTries() throws Exception {
        String header = "| ID | File Path | Local Path | Status | Files Size (Bytes) |";
        logRun("run_1", List.of(
                results(header, "| 1 | /remote/a | /data/a | FAILED | 10 |"),
                results(header, "| 1 | /remote/a | /data/a | OK | 10 |", "| 2 | /remote/b | /data/b | OK | 20 |")));

        List<JsonNode> events = read("{}", false);

        assertEquals(List.of("/remote/a", "/remote/b"), filePaths(events));
        JsonNode first = events.stream().filter(event -> event.at("/value/files/id").asText().equals("1")).findFirst().get();
        assertEquals("OK", first.at("/value/files/status").asText());
        assertEquals("/data/a", first.at("/value/files/local_path").asText());
        assertEquals("upload", first.get("Operation").asText());
        assertEquals("run_1", first.get("dag_run_id").asText());
        assertEquals("2026-12-01T10:59:59.250000Z", first.get("timestamp").asText());
        assertEquals(Instant.parse("2026-12-01T11:00:00.500Z"), plugin.getTimeFromEvent(first));
    }

    /**
     * The server answers 401, and the read is expected to give an empty list rather than throw.
     */
    @Test
    void wrongPasswordGivesNoRecords() throws Exception {
        xcomRun("reports", "run_1", "2026-12-01T10:00:05+00:00", "/in/a.csv");

        assertEquals(List.of(), read("{\"password\": \"wrong\"}", false));
    }

    /**
     * With limitPerRequest 3 the three runs fill exactly one page. With 2 they take a full page
     * and then a page of one run. Both must yield all three files.
     */
    @Test
    void everyPageOfRunsGivesItsRecordsWhenTheCountIsAWholeNumberOfPages() throws Exception {
        xcomRun("reports", "run_1", "2026-12-01T10:00:01+00:00", "/in/1");
        xcomRun("reports", "run_2", "2026-12-01T10:00:02+00:00", "/in/2");
        xcomRun("reports", "run_3", "2026-12-01T10:00:03+00:00", "/in/3");

        List<String> all = List.of("/in/1", "/in/2", "/in/3");
        assertEquals(all, filePaths(read("{\"limitPerRequest\": 3}", false)));
        assertEquals(all, filePaths(read("{\"limitPerRequest\": 2}", false)));
    }

    /**
     * The second run has no dag_run_id; the server sorts by end_date, so limit 1 puts it alone on
     * page two. The preemptive 10-second timeout fails the test if paging never ends. Only run_1's
     * file is expected.
     */
    @Test
    void aMalformedPageOfRunsEndsPagingWithTheRunsReadSoFarWhenNotRethrown() throws Exception {
        xcomRun("reports", "run_1", "2026-12-01T10:00:01+00:00", "/in/1");
        data.withArrayProperty("dag_runs").addObject().put("dag_id", "reports").put("end_date", "2026-12-01T10:00:02+00:00");

        String settings = "{\"limitPerRequest\": 1, \"rethrowException\": false}";
        assertEquals(List.of("/in/1"), filePaths(assertTimeoutPreemptively(Duration.ofSeconds(10), () -> read(settings, false))));
    }

    /**
     * The xcom key includes the dag, so the two runs sharing a run id stay distinct. The dag
     * retired has no task list, so the server answers 404 for its tasks and its run gives nothing.
     */
    @Test
    void runsOfTwoDagsSharingARunIdAreEachReadAndARunOfADagWithoutTasksIsSkipped() throws Exception {
        xcomRun("reports", "scheduled__2026-12-01T00:00:00+00:00", "2026-12-01T10:00:01+00:00", "/in/reports");
        xcomRun("exports", "scheduled__2026-12-01T00:00:00+00:00", "2026-12-01T10:00:02+00:00", "/in/exports");
        data.withArrayProperty("dag_runs").addObject().put("dag_id", "retired").put("dag_run_id", "run_1").put("end_date", "2026-12-01T10:00:03+00:00");

        assertEquals(List.of("/in/exports", "/in/reports"), filePaths(read("{}", false)));
    }

    /**
     * sales_.* keeps sales_daily and sales_test, and .*_test then drops sales_test; hr_daily never
     * matches. In init mode with minimum 1, run_1's two records reach it, and both are expected,
     * not just one. The last read, without filters, gets all five files.
     */
    @Test
    void runsAreFilteredByDagNameAndTheInitReadStopsAfterTheRunThatReachesTheMinimum() throws Exception {
        xcomRun("sales_daily", "run_1", "2026-12-01T10:00:01+00:00", "/sales/1a", "/sales/1b");
        xcomRun("sales_test", "run_2", "2026-12-01T10:00:02+00:00", "/test/1");
        xcomRun("hr_daily", "run_3", "2026-12-01T10:00:03+00:00", "/hr/1");
        xcomRun("sales_daily", "run_4", "2026-12-01T10:00:04+00:00", "/sales/2");

        String filter = "{\"dagNameFilterRegexToInclude\": \"sales_.*\", \"dagNameFilterRegexToExclude\": \".*_test\", \"minNumberOfLines\": 1}";
        assertEquals(List.of("/sales/1a", "/sales/1b", "/sales/2"), filePaths(read(filter, false)));
        assertEquals(List.of("/sales/1a", "/sales/1b"), filePaths(read(filter, true)));
        assertEquals(List.of("/hr/1", "/sales/1a", "/sales/1b", "/sales/2", "/test/1"),
                filePaths(read("{}", false)));
    }

    /**
     * Row 3 has three cells against a five-cell header and is dropped. N/A size becomes "0".
     * Destination(type='s3', bucket=None) becomes an object whose bucket is the text "null", and
     * an N/A destination becomes JSON null.
     */
    @Test
    void tableCellsMapNotAvailableSizeAndDestinationAndRowsOfAnotherWidthAreDropped() throws Exception {
        logRun("run_1", List.of(results("| ID | File Path | Local Path | Files Size (Bytes) | Destination |",
                "| 1 | /remote/a | /data/a | N/A | Destination(type='s3', bucket=None) |",
                "| 2 | /remote/b | /data/b | 7 | N/A |",
                "| 3 | /remote/c | /data/c |")));

        List<JsonNode> events = read("{}", false);

        assertEquals(List.of("/remote/a", "/remote/b"), filePaths(events));
        JsonNode a = events.stream().filter(event -> event.at("/value/files/id").asText().equals("1")).findFirst().get();
        JsonNode b = events.stream().filter(event -> event.at("/value/files/id").asText().equals("2")).findFirst().get();
        assertEquals("0", a.at("/value/files/size").asText());
        assertEquals("{\"type\":\"s3\",\"bucket\":\"null\"}", a.at("/value/files/destination").toString());
        assertEquals("7", b.at("/value/files/size").asText());
        assertTrue(b.at("/value/files/destination").isNull());
    }

    /**
     * Four log tasks of 500 rows each are parsed in parallel. Every record's timestamp must equal
     * the Time cell of its own row.
     */
    @Test
    void timeCellsOfLogTasksReadInParallelEachGiveTheirOwnRowsTimestamp() throws Exception {
        data.withArrayProperty("dag_runs").addObject().put("dag_id", "transfer").put("dag_run_id", "run_1").put("end_date", "2026-12-01T11:00:00+00:00");

        for (int task = 0; task < 4; task++) {
            // Appends to the dag's task list rather than replacing it as run does.
            data.withObjectProperty("tasks").withArrayProperty("transfer").add("copy_" + task);
            List<String> rows = new ArrayList<>();

            for (int row = 0; row < 500; row++) {
                // Times are written with the plugin's own formatter so that it can parse them
                // back. For task 1, row 2 the offset is 1000003 + 2 × 7777 = 1015557 ms, which
                // gives 10:16:55.557.
                String time = AccellionPlugin.TIME_FORMAT_FOR_XPOLOG.format(Instant.parse("2026-12-01T10:00:00Z").plusMillis(task * 1000003L + row * 7777L));
                rows.add("| " + row + " | /remote/" + row + " | /data/" + task + "/" + row + " | " + time + " |");
            }

            // Each task has one try, kept at index 0 and served as try 1. No task_instances entry
            // is written here, unlike logRun.
            data.withObjectProperty("logs").putArray("transfer/run_1/copy_" + task).add(MAPPER.valueToTree(results("| ID | File Path | Local Path | Time |", rows.toArray(new String[0]))));
        }

        List<JsonNode> events = read("{\"isMultiThreaded\": true, \"tasksToReadLogsFrom\": \"copy_0,copy_1,copy_2,copy_3\"}", false);

        // 4 tasks × 500 rows.
        assertEquals(2000, events.size());
        for (JsonNode event : events) {
            // Both sides become Instants, so only the moment is compared, not the text form.
            assertEquals(Instant.from(AccellionPlugin.TIME_FORMAT_FOR_XPOLOG.parse(event.at("/value/files/Time").asText())), Instant.parse(event.get("timestamp").asText()));
        }
    }
}
