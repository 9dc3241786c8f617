/*
 * Pulls finished workflow runs from a REST service for one time window and turns them into JSON
 * records, one per file entry. sendRequest pages through the run list, filters runs by dag id, and
 * looks up each dag's task ids in a static one-hour cache. For each run and task it then does one
 * of two things: it reads the task's logs for every try and parses the results tables into file
 * records, or it fetches the task's xcom value and splits its file array into separate records.
 * All records go back as a JSON array inside a synthetic 200 response, which
 * extractRecordsFromEvent splits into record strings and getTimeFromEvent dates by end_date. init
 * must run before any request, because every step reads the wrapped plugin config.
 */
package impl.accellion;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.xpolog.plugins.common.interfaces.services.http.CallType;
import com.xpolog.plugins.common.interfaces.services.http.XpoLogHttpMessageProperties;
import com.xpolog.plugins.common.interfaces.services.http.XpoLogHttpResponse;
import com.xpolog.plugins.common.interfaces.services.http.XpoLogHttpSecureConnectionParams;

import impl.timebased.TimeBasedPlugin;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAccessor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.apache.commons.lang3.StringUtils;

/**
 * Relies on state inherited from the time-based base class (mapper, httpService, logger,
 * pluginConfig, initMode and the flush limits), and implements its request and record-extraction
 * hooks.
 */
public class AccellionPlugin extends TimeBasedPlugin {

    /**
     * Standalone entry point that only prints the current instant in ISO-8601 form.
     */
    public static void main(String[] args) {
        System.out.println(Instant.now());
    }

    /**
     * Used only for the end_date_gte and end_date_lte query parameters. An Instant carries no
     * offset, so withZone is needed before ISO_OFFSET_DATE_TIME can format it, and the offset
     * written is the JVM default zone's.
     */
    public static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormatter.ISO_OFFSET_DATE_TIME.withZone(ZoneId.systemDefault());

    public static final String END_DATE_JSON_KEY = "end_date";

    /**
     * Used by flatten when the pathSeparator config is null. The default path "files" has no
     * separator, so it splits into the single key "files", which names a top-level array.
     */
    public static final String DEFAULT_JSON_PATH_SEPARATOR = "->";

    public static final String DEFAULT_JSON_PATH = "files";

    /**
     * extractTaskLocalData cuts this many characters off the first line after a results marker to
     * get the operation name.
     */
    public static final String OPERATION_PREFIX = "Operation:";
    public static final String THE_OPERATION_TOOK_PREFIX = "The operation took:";
    public static final String RELATIVE_PATH_TO_ROOT = "Result relative to root path:";

    /**
     * Splits a table row on pipes and the whitespace around them. With limit 0, trailing empty
     * parts are dropped but a leading one is kept, so "| ID | Status |" gives ["", "ID",
     * "Status"]. That leading empty part is why the header check needs at least 3 parts and why
     * the column loop starts at index 1.
     */
    public static final Pattern STRIP_TABLE_REGEX = Pattern.compile("\\s*\\|\\s*");

    /**
     * Maps table header text to record keys; headers not listed are kept verbatim. Two of the
     * mapped names have uses beyond the output: "size" gets the not-available substitution, and
     * "local_path" forms the dedupe key in readTableInplace.
     */
    public static final Map<String, String> columnNamesToReplace = new HashMap<>();

    static {
        columnNamesToReplace.put("ID", "id");
        columnNamesToReplace.put("File Path", "file_path");
        columnNamesToReplace.put("Local Path", "local_path");
        columnNamesToReplace.put("Parent Folder", "parent");
        columnNamesToReplace.put("Status", "status");
        columnNamesToReplace.put("Error", "error");
        columnNamesToReplace.put("Checksum", "checksum");
        columnNamesToReplace.put("Files Size (Bytes)", "size");
        columnNamesToReplace.put("Context ID", "context_id");
    }

    /**
     * Config key whose value marks an empty cell. A matching size cell becomes "0", and a matching
     * Destination cell becomes JSON null.
     */
    public static final String N_A_VALUE_PROP = "naValue";

    /**
     * Millisecond pattern with a zone name, fixed to UTC. It formats every end_date, and
     * getTimeFromEvent parses end_date back with it, so the two must stay the same format.
     */
    public static DateTimeFormatter TIME_FORMAT_FOR_XPOLOG = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS z")
            .withZone(ZoneId.of("UTC"));

    /**
     * Microsecond pattern with an XXX offset in UTC, so the offset prints as "Z". It is used for
     * the "timestamp" field written by log parsing.
     */
    public static DateTimeFormatter TIME_FORMAT_FOR_XPOLOG_TIMESTAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSSXXX")
            .withZone(ZoneId.of("UTC"));

    /**
     * lazy loading list of task ids per dag
     */
    public static Cache<String, List<String>> dagIdToTaskIds = CacheBuilder.newBuilder()
            .expireAfterWrite(1, TimeUnit.HOURS)
            .build();

    /**
     * Static, yet init overwrites it from config, so every instance shares the value set by the
     * last init call.
     */
    public static String TIMESTAMP_COLUMN_NAME = "Time";
    public static String TIMESTAMP_COLUMN_PATTERN_STR = "yyyy-MM-dd'T'HH:mm:ss.SSS z";

    /**
     * Replaced in init from formatForTimeColumn. SimpleDateFormat keeps mutable parse state, so
     * compileEventFromHeadersAndValues clones it before each parse; tasks may run on parallel
     * threads.
     */
    public SimpleDateFormat TIMESTAMP_COLUMN_PATTERN = new SimpleDateFormat(TIMESTAMP_COLUMN_PATTERN_STR);

    /**
     * Both patterns are compiled once by initializePatterns on the first isDagIdRelevant call.
     * Null means no filter of that kind.
     */
    protected Pattern includePattern;
    protected Pattern excludePattern;

    /**
     * Cleared after the first compile, so changes to the filter config after that point are not
     * picked up.
     */
    protected boolean patternNeedToBeInitialized = true;

    /**
     * Nothing to open up front; each request builds its own message properties and goes through
     * httpService.
     */
    @Override
    public void connect() {
    }

    /**
     * Wraps the raw config before any other method reads it. Enabling single quotes lets the
     * shared mapper read Python-style values such as {'a': 1} from xcom payloads.
     */
    @Override
    public void init(ObjectNode pluginConfig) throws Exception {
        this.pluginConfig = new AccellionPluginConfig(pluginConfig);
        mapper.enable(JsonParser.Feature.ALLOW_SINGLE_QUOTES);

        // The pattern and the column name both come from config. A null pattern makes the
        // SimpleDateFormat constructor throw, and init then fails.
        TIMESTAMP_COLUMN_PATTERN = new SimpleDateFormat(getPluginConfig().getConfigAsString("formatForTimeColumn"));
        TIMESTAMP_COLUMN_NAME = getPluginConfig().getConfigAsString("timeColumnName");
    }

    /**
     * Works in two phases. First it pages through runs whose end date lies in the window and keys
     * them by end instant. Then it visits the runs in end-time order, reads every task of each
     * run, and stops early on init or flush limits. A failed page either returns the raw response
     * or throws; otherwise the result is always a 200 response whose body is a JSON array.
     */
    @Override
    protected XpoLogHttpResponse sendRequest(Instant startTime, Instant endTime) throws Exception {
        XpoLogHttpResponse response = null;

        String url = getPluginConfig().baseUrl();

        Map<String, String> headers = new HashMap<>();

        headers.put("accept", "*/*");
        // Basic auth is computed again on each call, so credential changes in config take effect
        // on the next request.
        headers.put("Authorization", "Basic " + calculateAuthHeader());

        // Page size. The same number sets the limit parameter, steps the offset and drives the
        // stop test below.
        long eventsPerPage = getPluginConfig().getLimitPerRequest();

        Map<String, String> requestParams = new HashMap<>();

        requestParams.put("limit", String.valueOf(eventsPerPage));

        // Shift the start so the lower bound is exclusive
        startTime = startTime.plusMillis(1);

        // Both bounds are inclusive on the server side. The one-millisecond shift above keeps a
        // run that ended exactly at startTime from being read twice when consecutive windows share
        // that instant.
        requestParams.put("end_date_gte", DATE_TIME_FORMATTER.format(startTime));
        requestParams.put("end_date_lte", DATE_TIME_FORMATTER.format(endTime));
        // Runs come back in ascending end date. The end times are sorted again below anyway, since
        // the maps are keyed by instant.
        requestParams.put("order_by", "end_date");

        XpoLogHttpMessageProperties request = new XpoLogHttpMessageProperties();

        // Applies the SSL and preferred-service settings; each new message object needs this call
        // before it is sent.
        updateHttpProperties(request);

        request.setBaseUrl(url + getPluginConfig().getConfigAsString("getDagRunsEndPoint"));
        request.setHeaderProperties(headers);
        request.setCallType(CallType.GET);
        request.setParams(requestParams);

        // Parallel maps from a run's end instant, truncated to milliseconds, to its run id and dag
        // id. Two runs ending in the same millisecond share a key, so the one read later replaces
        // the earlier.
        Map<Instant, String> endTimeToDagId = new LinkedHashMap<>();
        Map<Instant, String> endTimeToDagRunId = new LinkedHashMap<>();

        int pageIndex = 0;

        String contentStr = "";

        while (true) {
            // The offset grows by one page per loop; with limit 100, page 2 asks for offset 200.
            requestParams.put("offset", String.valueOf(eventsPerPage * pageIndex));
            response = httpService.sendMessage(request);

            // A non-200 page returns the raw response at once, and runs collected from earlier
            // pages are not processed.
            if (response.getStatusCode() != 200) {
                logger.error("Could not send message, url = " + request.getBaseUrl() + ". Status code = " + response.getStatusCode() + ", pageIndex = " + pageIndex);
                return response;
            }
            contentStr = response.getContent();

            // Null content also returns the raw response unprocessed.
            if (contentStr == null) {
                debug("No content for url = " + request.getBaseUrl() + ", statusCode = " + response.getStatusCode());
                return response;
            }

            try {
                // A body that is not a JSON object throws ClassCastException, and a missing
                // dag_runs or total_entries key throws NullPointerException. Both land in the
                // catch below.
                ObjectNode dagRunsResponse = (ObjectNode)mapper.readTree(contentStr);

                JsonNode dagRuns = dagRunsResponse.get("dag_runs");

                // A non-array dag_runs contributes no runs, but the total and size checks below
                // still run.
                if (dagRuns.isArray()) {
                    for(JsonNode dagRun : dagRuns) {
                        String dagId = dagRun.get("dag_id").asText();

                        // Filtered-out runs are still counted in total_entries, so paging is
                        // unaffected.
                        if(!isDagIdRelevant(dagId)) {
                            continue;
                        }

                        String dagRunId = dagRun.get("dag_run_id").asText();

                        String timestamp = dagRun.get("end_date").asText();

                        // end_date must carry an offset; a value without one throws and ends the
                        // page through the catch.
                        TemporalAccessor parse = DateTimeFormatter.ISO_OFFSET_DATE_TIME.parse(timestamp);

                        // Truncating to milliseconds matches the precision of
                        // TIME_FORMAT_FOR_XPOLOG, which later writes end_date for every record.
                        Instant ended_time = Instant.from(parse).truncatedTo(ChronoUnit.MILLIS);

                        endTimeToDagRunId.put(ended_time, dagRunId);
                        endTimeToDagId.put(ended_time, dagId);
                    }
                }

                int totalEntries = dagRunsResponse.get("total_entries").intValue();

                // An empty page returns a 200 response with null content, which
                // extractRecordsFromEvent turns into no records. On a later page this also drops
                // the runs already collected.
                if (totalEntries == 0 || dagRuns.size() == 0) {
                    response = new XpoLogHttpResponse();
                    response.setStatusCode(200);
                    response.setContent(null);
                    debug("No events. totalEntries = " + totalEntries + ", dagRuns.size() = " + dagRuns.size() + ", url = " + request.getBaseUrl() + ", startTime = " + startTime + ", endTime = " + endTime);
                    return response;
                }

                // Stop once the pages read so far cover totalEntries. With limit 100 and 250
                // entries, pages 0 and 1 continue and page 2 (250 <= 300) stops, so offsets 0, 100
                // and 200 are fetched; with 200 entries page 1 (200 <= 200) stops.
                boolean stopCondition = totalEntries <= (pageIndex + 1) * eventsPerPage;

                // Incremented before the stop test is acted on, so the value after a break equals
                // the number of pages read.
                pageIndex++;

                if (stopCondition) {
                    break;
                }
            } catch (Exception e) {
                // An error occurred
                logger.error("Could not get dag runs. startTime = " + startTime + ", endTime = " + endTime , e);
                // Defaults to true, so a malformed page aborts the whole fetch. Otherwise paging
                // stops here and the runs read so far are kept.
                if (getPluginConfig().getConfigAsBoolean("rethrowException", true)) {
                    // The caught exception propagates out of sendRequest, so nothing collected so
                    // far is returned.
                    throw e;
                }
                break;
            }
        }

        // All events are here
        List<ObjectNode> output = new ArrayList<>();
        // Literal tokens in the configured endpoint templates; String.replace swaps every
        // occurrence of each token for the actual id.
        String dagIdPlaceHolder = getPluginConfig().getConfigAsString("dagIdPlaceholder");
        String taskIdPlaceholder = getPluginConfig().getConfigAsString("taskIdPlaceholder");
        String runIdPlaceholder = getPluginConfig().getConfigAsString("runIdPlaceholder");

        // Sort end times
        List<Instant> sortedListOfEndTimes =
                endTimeToDagRunId.keySet().stream().sorted().collect(Collectors.toList());

        // An empty list still produces a 200 response, with an empty JSON array as its body.
        if (sortedListOfEndTimes.isEmpty()) {
            debug("No sortedListOfEndTimes for url = " + request.getBaseUrl() + ", startTime = " + startTime + ", endTime = " + endTime);
        }

        // A task named here is read from its logs; any other task is read through its xcom
        // endpoint. Entries are not trimmed, so "a, b" yields " b", which matches no task id. A
        // null config value throws here.
        String tasksToReadLogsStr = getPluginConfig().getConfigAsString("tasksToReadLogsFrom");

        Set<String> tasksToReadLogs = new HashSet<>(Arrays.asList(tasksToReadLogsStr.split(",")));

        // The label lets the init and flush limits at the end of each run stop the whole run loop.
        outerFor:
        for (Instant endTimeSpecific : sortedListOfEndTimes) {

                String runId = endTimeToDagRunId.get(endTimeSpecific);
                String dagId = endTimeToDagId.get(endTimeSpecific);

                // Task ids are cached per dag for one hour after loading and shared by all
                // instances because the cache is static. An exception from getTaskIds surfaces
                // from Cache.get as an ExecutionException and ends this call. A null is not cached
                // and Cache.get rejects it, so it is caught and the run is skipped.
                List<String> taskIds = null;
                try {
                    // On a cache miss, getTaskIds reuses the dag-runs request object and
                    // overwrites its base URL and params; paging is already over by then. An
                    // exception from the loader surfaces as an ExecutionException and ends
                    // sendRequest.
                    taskIds = dagIdToTaskIds.get(dagId, () -> getTaskIds(url, request, dagId));
                } catch (CacheLoader.InvalidCacheLoadException e) {
                }

                // This happens when the cache load returned null: the run is skipped and nothing
                // is cached, so the next call asks again.
                if(taskIds == null) {
                    debug("No taskIds for dagId = " + dagId + ", url = " + url);
                    continue;
                }

                int numberOfRetries;

                // The try count is fetched only when the dag has exactly one task and that task is
                // a log task. Otherwise it is 1, so only try 1 of each log task is read.
                if(taskIds.size() == 1 && tasksToReadLogs.contains(taskIds.get(0))) {
                    numberOfRetries = getNumberOfRetries(headers, dagId, runId, url);
                } else {
                    numberOfRetries = 1;
                }

                // Caps the try count, 20 by default: a try_number of 35 reads tries 1 to 20 only.
                final int finalNumberOfRetries = Math.min(numberOfRetries, getPluginConfig().getConfigAsInt("maxNumberOfRetries", 20));

                try {
                    // Writing the log entry is wrapped so that a config or logger failure never
                    // stops the run; the catch falls back to console output.
                    if(finalNumberOfRetries != numberOfRetries) {
                        String msg = "Large number of retries: dagId = " + dagId + ", runId = " + runId +
                                ", original numberOfRetries = " + numberOfRetries + ", actual numberOfRetries = " + finalNumberOfRetries;

                        if (getPluginConfig().getConfigAsBoolean("printToConsole")) {
                            System.out.println(msg);
                        }

                        logger.error(msg);
                    }
                } catch (Throwable t) {
                    if (getPluginConfig().getConfigAsBoolean("printToConsole")) {
                        System.out.println("Large number of retries: dagId = " + dagId + ", runId = " + runId +
                                ", original numberOfRetries = " + numberOfRetries + ", actual numberOfRetries = " + finalNumberOfRetries);
                    }
                }

                Stream<String> tasksStream = null;

                // With the flag set, tasks run on the common fork-join pool. The shared headers
                // map and the placeholder strings are only read there, and each task builds its
                // own request.
                if(getPluginConfig().getConfigAsBoolean("isMultiThreaded")) {
                    tasksStream = taskIds.parallelStream();
                } else {
                    tasksStream = taskIds.stream();
                }

                String charset = getPluginConfig().getConfigAsString("charset");
                String lineSeparator = getPluginConfig().getConfigAsString("lineSeparator");

                // Each task maps to a collection of records, or to null on failure or when nothing
                // is found. Nulls are dropped, and the remaining collections are merged into one
                // ArrayList through addAll.
                ArrayList<ObjectNode> taskRecords =
                        tasksStream
                        .map(taskId -> {
                            try {
                                List<ObjectNode> files = new ArrayList<>();
                                // Created per task so that parallel tasks never share a mutable
                                // request.
                                XpoLogHttpMessageProperties req = new XpoLogHttpMessageProperties();
                                updateHttpProperties(req);

                                req.setHeaderProperties(headers);
                                req.setCallType(CallType.GET);

                                String getEventForTaskForDagRunUrl = "";

                                boolean isReadLogsFlow = tasksToReadLogs.contains(taskId);

                                if(isReadLogsFlow) {
                                    // The log template also carries the retry-number placeholder,
                                    // which readAllRetries fills in for each try.
                                    getEventForTaskForDagRunUrl = getPluginConfig().getConfigAsString("getLogsForDagRunIdByTryNumber");
                                } else {
                                    getEventForTaskForDagRunUrl = getPluginConfig().getConfigAsString("getXComForDagEndpoint");
                                }

                                // The dag id is replaced first. If the dag id itself contained one
                                // of the later tokens, that token would be replaced too.
                                getEventForTaskForDagRunUrl = getEventForTaskForDagRunUrl.replace(dagIdPlaceHolder, dagId);
                                getEventForTaskForDagRunUrl = getEventForTaskForDagRunUrl.replace(taskIdPlaceholder, taskId);
                                getEventForTaskForDagRunUrl = getEventForTaskForDagRunUrl.replace(runIdPlaceholder, runId);

                                String fullUrl = url + getEventForTaskForDagRunUrl;

                                req.setBaseUrl(fullUrl);

                                debug("isReadLogsFlow = " + isReadLogsFlow + ", actual num of retries = " + finalNumberOfRetries + ", url = " +
                                        fullUrl);

                                req.setCharset(charset);
                                req.setResponseLineSeparator(lineSeparator);

                                // These four fields are copied into every record parsed from this
                                // task's logs. end_date is what getTimeFromEvent later reads.
                                if(isReadLogsFlow) {
                                    Map<String, String> baseData = new HashMap<>();
                                    baseData.put("dag_id", dagId);
                                    baseData.put("dag_run_id", runId);
                                    baseData.put("task_id", taskId);
                                    baseData.put("end_date", TIME_FORMAT_FOR_XPOLOG.format(endTimeSpecific));

                                    // Throws from readAllRetries are caught below, so the task
                                    // then yields no records at all.
                                    return readAllRetries(req, fullUrl, baseData, finalNumberOfRetries);
                                } else {
                                    XpoLogHttpResponse resp = httpService.sendMessage(req);

                                    // Only 404 counts as "no xcom". Other error statuses go on to
                                    // parsing, and null or non-JSON content throws into the catch.
                                    if (resp.getStatusCode() == 404) {
                                        logger.error("Count not send message. Status code = " + resp.getStatusCode() + ", url = " + req.getBaseUrl());
                                        return null;
                                    }

                                    String content = resp.getContent();

                                    ObjectNode obj = mapper.readValue(content, ObjectNode.class);
                                    // The multi-entry branch below replaces obj with each entry,
                                    // so only the single-object path keeps this field.
                                    obj.put("dag_run_id", runId);

                                    // If xcom has multiple entries, each will be parsed as a new event.
                                    JsonNode total_entries = obj.get("total_entries");

                                    // A total_entries field marks a list response with entries
                                    // under xcom_entries. Without it the body is a single xcom
                                    // object.
                                    if (total_entries != null) {
                                        // Zero or non-numeric totals yield no records for this
                                        // task.
                                        if (total_entries.asInt() <= 0) {
                                            debug("No totalEntries for url = " + req.getBaseUrl());
                                            return null;
                                        }

                                        JsonNode xcom_entries = obj.get("xcom_entries");

                                        // Each entry gets the run's end_date, has its value string
                                        // parsed without the Python-literal or date rewrites, and
                                        // is split into one record per file.
                                        if (xcom_entries.isArray()) {
                                            for (JsonNode xcom_entry : xcom_entries) {
                                                ((ObjectNode) xcom_entry).set("end_date", new TextNode(TIME_FORMAT_FOR_XPOLOG.format(endTimeSpecific)));
                                                obj = (ObjectNode) xcom_entry;
                                                handle78flow(obj);
                                                files.addAll(flatten(obj));
                                            }
                                        }
                                    } else {
                                        // The single-object form gets Python literals rewritten in
                                        // its value, and its timestamp and execution_date
                                        // reformatted, before being split.
                                        obj.set("end_date", new TextNode(TIME_FORMAT_FOR_XPOLOG.format(endTimeSpecific)));

                                        handle75flow(obj);

                                        files = flatten(obj);
                                    }

                                    if (files == null) {
                                        return null;
                                    }

                                    return files;
                                }
                            } catch (Exception e) {
                                // The error covers any exception in this task's fetch or parse;
                                // the null it returns is filtered out, so other tasks are
                                // unaffected.
                                logger.error("failed to get xcom for dag id " + dagId +  ", task id" + taskId + ", dag run id : " + runId, e);
                                return null;
                            }
                        }).filter(Objects::nonNull).collect(ArrayList::new, List::addAll, List::addAll);

                output.addAll(taskRecords);

                // In init mode the loop stops once enough lines exist for the base class.
                // Otherwise it stops once the flush threshold is exceeded. Runs not yet visited
                // are not read in this call.
                if (initMode && output.size() >= getMinNumberOfLines()) {
                    break outerFor;
                } else if (output.size() > maxAllowedEventsBeforeFlush()) {
                    break outerFor;
                }
        }

        // Wraps every collected record as one JSON array string; extractRecordsFromEvent later
        // reverses this.
        response = new XpoLogHttpResponse();
        response.setStatusCode(200);
        response.setContent(mapper.writeValueAsString(output));

        return response;
    }

    /**
     * Console and debug-log output are gated separately. Any Throwable, including config lookup
     * failures, is swallowed so that logging never breaks a fetch.
     */
    private void debug(String msg, Throwable t) {
        try {
            if (getPluginConfig().getConfigAsBoolean("printToConsole")) {
                System.out.println(msg);
            }

            if(getPluginConfig().getConfigAsBoolean("printDebugToLog")) {
                logger.debug(msg, t);
            }

        } catch (Throwable e) {

        }
    }

    /**
     * Same gating and swallowing as the overload above, without an exception to log.
     */
    private void debug(String msg) {
        try {
            if (getPluginConfig().getConfigAsBoolean("printToConsole")) {
                System.out.println(msg);
            }

            if(getPluginConfig().getConfigAsBoolean("printDebugToLog")) {
                logger.debug(msg);
            }

        } catch (Throwable e) {

        }
    }

    // Reads the log of every try and collects the file records found in them
    private Collection<ObjectNode> readAllRetries(XpoLogHttpMessageProperties req,
                                                  String url,
                                                  Map<String, String> baseData,
                                                  int numberOfRetries) throws Exception {
        // Each try replaces this placeholder in the URL template with the try number, starting
        // from 1.
        String retryNumberPlaceholder = getPluginConfig().getConfigAsString("retryNumberPlaceholder");

        // Budget for 404 replies: every 404 costs one unit, and none is restored by a success.
        int maxNumOfRetriesOn404 = getPluginConfig().getConfigAsInt("maxNumberOfRetriesOn404", 20);

        // Keyed by operation and local path. A file that appears in several tries keeps the record
        // from the last try that lists it, and the values come back in no fixed order.
        Map<TaskAndPathTuple, ObjectNode> objectsFromLogs = new HashMap<>();

        // Ends when the tries run out or the 404 budget reaches 0. With 5 tries and a budget of 2,
        // 404s on tries 1 and 2 end the loop after try 2.
        for(int currentTryIndex = 1; currentTryIndex <= numberOfRetries && maxNumOfRetriesOn404 > 0; ++currentTryIndex) {
            try {
                // url still holds the placeholder, so each try substitutes into the same template
                // and not into the previous try's URL.
                String urlTemp = url.replace(retryNumberPlaceholder, String.valueOf(currentTryIndex));
                req.setBaseUrl(urlTemp);
                XpoLogHttpResponse xpoLogHttpResponse = httpService.sendMessage(req);

                int statusCode = xpoLogHttpResponse.getStatusCode();

                if(statusCode == 404) {
                    debug("readAllRetries, got a 404 response code. currentTryIndex = " + currentTryIndex +
                            ", maxNumOfRetriesOn404 = " + maxNumOfRetriesOn404 + ", url = " + urlTemp);
                    --maxNumOfRetriesOn404;
                } else {
                    // A non-2xx reply is logged with at most 100 characters of its body. Unless
                    // skipErroneousStatusCode is set, that body is still parsed as a log.
                    if(statusCode < 200 || statusCode >= 300) {
                        try {
                            debug("readAllRetries, status code = " + statusCode + ", url = " +
                                    req.getBaseUrl() + ", content = " +
                                    (xpoLogHttpResponse.getContent() == null ? "null" : xpoLogHttpResponse.getContent().substring(0, Math.min(100, xpoLogHttpResponse.getContent().length())))

                            );
                        } catch (Exception e) {
                            debug("readAllRetries, status code = " + statusCode + ", url = " +
                                    req.getBaseUrl(), e);
                        }

                        if(getPluginConfig().getConfigAsBoolean("skipErroneousStatusCode")) {
                            debug("Erroneous status code, skipping");
                            // Skipping does not use up the 404 budget; the loop goes on to the
                            // next try.
                            continue;
                        }
                    }

                    readFilesFromLog(xpoLogHttpResponse.getContent(), baseData, objectsFromLogs);
                }
            } catch (Exception e) {
                debug("readAllRetries, could not read files from log. Exception = ", e);
                // Rethrown so that the caller's catch drops every record of this task, including
                // those from earlier tries.
                throw e;
            }
        }

        try {
            // A spent 404 budget is logged as an error, but the records collected before it are
            // still returned.
            if (maxNumOfRetriesOn404 < 1) {
                String msg = "Stopped retry loop for url = " + url + ", because of maxNumOfRetriesOn404 = " + maxNumOfRetriesOn404;

                if (getPluginConfig().getConfigAsBoolean("printToConsole")) {
                    System.out.println(msg);
                }

                logger.error(msg);
            }
        } catch (Throwable t) {
            String msg = "Stopped retry loop for url = " + url + ", maxNumOfRetriesOn404 = " + maxNumOfRetriesOn404;

            if (getPluginConfig().getConfigAsBoolean("printToConsole")) {
                System.out.println(msg + t.getMessage());
            }

            logger.error(msg, t);
        }

        // A view over the map's values, one per distinct operation and path pair.
        return objectsFromLogs.values();
    }

    /**
     * Reads try_number from the first task instance of the run. A null body, a missing
     * task_instances array, an empty array or any other failure ends in the catch, which returns
     * 1. A non-numeric try_number also gives 1 through asInt(1).
     */
    private int getNumberOfRetries(Map<String, String> headers, String dagId, String runId, String baseUrl) {
        String fullUrl = null;
        try {
            XpoLogHttpMessageProperties request = new XpoLogHttpMessageProperties();

            updateHttpProperties(request);

            request.setHeaderProperties(headers);
            request.setCallType(CallType.GET);

            String getTaskInstancesPath = getPluginConfig().getConfigAsString("getTaskInstances");

            String dagIdPlaceHolder = getPluginConfig().getConfigAsString("dagIdPlaceholder");
            String runIdPlaceholder = getPluginConfig().getConfigAsString("runIdPlaceholder");

            getTaskInstancesPath = getTaskInstancesPath.replace(dagIdPlaceHolder, dagId);
            getTaskInstancesPath = getTaskInstancesPath.replace(runIdPlaceholder, runId);

            fullUrl = baseUrl + getTaskInstancesPath;

            request.setBaseUrl(fullUrl);

            // Clears any leftover params so that the task-instance call is sent without query
            // parameters.
            request.setParams(new HashMap<>());

            updateHttpProperties(request);

            XpoLogHttpResponse resp = httpService.sendMessage(request);

            String content = resp.getContent();

            // Only logged. The readTree call below then fails on the null, and the catch returns
            // 1.
            if (content == null) {
                debug("No content for url = " + request.getBaseUrl() + ", statusCode = " + resp.getStatusCode());
            }

            ObjectNode tasksMainObj = (ObjectNode) mapper.readTree(content);
            ArrayNode taskInstances = (ArrayNode) tasksMainObj.get("task_instances");
            // get(0) on an empty array returns null, and the next line then throws into the catch.
            JsonNode jsonNode = taskInstances.get(0);
            return jsonNode.get("try_number").asInt(1);
        } catch (Exception e) {
            String msg = "failed to get retry number for fullUrl = " + fullUrl;

            if(getPluginConfig().getConfigAsBoolean("printToConsole")) {
                System.out.println(msg + ", error = " + e.getMessage());
            }

            logger.error(msg, e);

            return 1;
        }
    }

    /**
     * Scans a log for lines ending in the results marker. For each one it parses the date on that
     * line, then reads the four fixed lines that follow, then the table after them. Records are
     * added into the caller's map, so several tries can share one map.
     */
    private void readFilesFromLog(String content, Map<String, String> baseData, Map<TaskAndPathTuple, ObjectNode> objectNodes) {
        if(content == null) {
            if (getPluginConfig().getConfigAsBoolean("printDebugToLog")) {
                StringBuilder sb = new StringBuilder("readFilesFromLog, content = null");

                if(baseData != null) {
                    sb.append("dag_id = ").append(baseData.get("dag_id"))
                            .append(", dag_run_id = ").append(baseData.get("dag_run_id"))
                            .append(", task_id = ").append(baseData.get("task_id"));
                }

                debug(sb.toString());
            }

            return;
        }

        // Lines from CRLF content keep a trailing carriage return.
        String[] lines = content.split("\\n");

        // Logs with fewer than 10 lines are ignored outright; a 9-line log yields nothing.
        if (lines.length < 10) {
            return;
        }

        // File processing
        boolean hasResults = false;

        // One iterator is shared with the helpers, which advance it past the fixed lines and the
        // table, so the scan resumes after each table.
        Iterator<String> linesIterator = Arrays.asList(lines).iterator();

        while (linesIterator.hasNext()) {

            String currentLine = linesIterator.next();

            if (!currentLine.endsWith("=== RESULTS ===")) {
                continue;
            }

            hasResults = true;

            // We found a table
            Map<String, String> taskLocalData = new HashMap<>(baseData);

            // The marker line begins with a timestamp. SimpleDateFormat parses from the start of
            // the string and ignores the text after the match.
            extractDate(currentLine, taskLocalData);

            // The sequence of lines must not change!
            extractTaskLocalData(taskLocalData, linesIterator);

            // Runs after extractTaskLocalData has taken the four fixed lines, so the iterator then
            // stands on the table's top border.
            readTableInplace(linesIterator, objectNodes, taskLocalData);
        }

        if(!hasResults && getPluginConfig().getConfigAsBoolean("printDebugToLog")) {
            String msg = "readFilesFromLog, hasResults = false, dag_id = " + baseData.get("dag_id")
                    + ", dag_run_id = " + baseData.get("dag_run_id")
                    + ", task_id = " + baseData.get("task_id");

            debug(msg);
        }
    }

    /**
     * Tries the primary pattern, then the backup one. If both fail, no "timestamp" key is added,
     * though a Time column in the table can still supply one. The formatters are built per call,
     * so parallel tasks share none.
     */
    private void extractDate(String currentLine, Map<String, String> taskLocalData) {
        try {
            SimpleDateFormat dateTimeFormatter = new SimpleDateFormat(getPluginConfig().getConfigAsString("firstTimePatternToParse"));
            Date parse = dateTimeFormatter.parse(currentLine);
            taskLocalData.put("timestamp", TIME_FORMAT_FOR_XPOLOG_TIMESTAMP.format(parse.toInstant()));
        } catch (ParseException e) {
            try {
                SimpleDateFormat secondParser = new SimpleDateFormat(getPluginConfig().getConfigAsString("backupTimePatternToParse"));
                Date parse = secondParser.parse(currentLine);
                taskLocalData.put("timestamp", TIME_FORMAT_FOR_XPOLOG_TIMESTAMP.format(parse.toInstant()));
            } catch (ParseException e1) {
                // No action
            }
        }
    }

    // The sequence here must not change
    private void extractTaskLocalData(Map<String, String> taskLocalData, Iterator<String> linesIterator) {
        // First line is operation name
        String currentLine = linesIterator.next();
        // A line shorter than the prefix throws StringIndexOutOfBoundsException. So does running
        // out of lines, which throws NoSuchElementException. Either propagates up to
        // readAllRetries, which rethrows.
        String operationName = currentLine.substring(OPERATION_PREFIX.length()).trim();

        // Second line is not used
        currentLine = linesIterator.next();

        // Third line is not used
        currentLine = linesIterator.next();

        // "Operation" goes into every record of the following table and forms half of the dedupe
        // key.
        taskLocalData.put("Operation", operationName);

        // Fourth line is not used
        currentLine = linesIterator.next();
    }

    /**
     * Expects a top border, a header row, a separator and data rows, ending at a line that starts
     * with "+". Without such a line, reading runs on to the end of the log, and every later row is
     * parsed as data.
     */
    private void readTableInplace(Iterator<String> linesIterator, Map<TaskAndPathTuple, ObjectNode> outputLines, Map<String, String> taskLocalData) {
        // Skip a standard line for a table
        linesIterator.next();

        // The next line contains the column headers
        String next = linesIterator.next();

        String[] headers = stripTableAttFromLine(next);

        // Fewer than 3 parts means fewer than two real columns, so the table is skipped. The outer
        // scan then resumes just after the header row.
        if (headers.length < 3) {
            return;
        }

        // Skip the separator line below the headers
        linesIterator.next();

        while (linesIterator.hasNext()) {
            String currline = linesIterator.next();

            if (currline.startsWith("+")) {
                // The end of out file data
                return;
            }

            String[] values = stripTableAttFromLine(currline);

            ObjectNode obj = compileEventFromHeadersAndValues(headers, values, taskLocalData);

            // Rows whose cell count differs from the header's are dropped.
            if (obj == null) {
                continue;
            }

            try {
                // A record without files.local_path throws here and is skipped. A repeated
                // operation and path pair replaces the earlier record.
                outputLines.put(new TaskAndPathTuple(taskLocalData.get("Operation"),obj.get("value").get("files").get("local_path").asText()), obj);
            } catch (Exception e) {
                // Records without a local path are skipped
            }
        }
    }

    /**
     * Copies the task-level fields (ids, end_date, Operation, timestamp) to the top level of the
     * record. The row's cells go into a file object nested under value.files, matching the shape
     * the dedupe key and the xcom records use.
     */
    private ObjectNode compileEventFromHeadersAndValues(String[] headers, String[] values, Map<String, String> taskLocalData) {
        // A cell that itself contains a pipe splits into an extra part and causes this mismatch.
        if (headers == null || values == null || headers.length != values.length) {
            debug("headers values mismatch. headers = " + Arrays.toString(headers) + ", values = " + Arrays.toString(values));
            return null;
        }

        ObjectNode objectNode = mapper.createObjectNode();

        for (Map.Entry<String, String> stringStringEntry : taskLocalData.entrySet()) {
            objectNode.put(stringStringEntry.getKey(), stringStringEntry.getValue());
        }

        ObjectNode file = mapper.createObjectNode();

        // Starts at 1 to skip the leading empty part that the pipe split leaves.
        for (int i = 1; i < headers.length; i++) {
            String header = headers[i];
            String value = values[i];

            // A parsed Time cell replaces any timestamp taken from the marker line. The shared
            // pattern is cloned because tasks may parse concurrently.
            if (header.equalsIgnoreCase(TIMESTAMP_COLUMN_NAME)) {
                try {
                    Date parse = ((SimpleDateFormat) TIMESTAMP_COLUMN_PATTERN.clone()).parse(value);
                    objectNode.put("timestamp", TIME_FORMAT_FOR_XPOLOG_TIMESTAMP.format(parse.toInstant()));
                } catch (Exception e) {
                    debug("failed to parse date, value = " + value, e);
                }
            }

            String replacement = columnNamesToReplace.get(header);

            if (StringUtils.isNotEmpty(replacement)) {
                header = replacement;
            }

            if ("size".equals(header)) {
                // A null naValue config throws NullPointerException here, which propagates out of
                // readTableInplace.
                if(getPluginConfig().getConfigAsString(N_A_VALUE_PROP).equals(value)) {
                    value = "0";
                }
            }

            // Matches only the raw header, since Destination is not in the rename map. A
            // not-available value returns null, and ObjectNode.set stores that as JSON null.
            if ("Destination".equals(header)) {
                // We have a destination
                ObjectNode parsedDest = parseDestString(values[i]);
                file.set("destination", parsedDest);
            } else {
                file.put(header, value);
            }
        }

        ObjectNode value = mapper.createObjectNode();
        value.set("files", file);

        if (value.size() == 0) {
            return null;
        }

        objectNode.set("value", value);

        if (value.size() == 0) {
            return null;
        }

        return objectNode;
    }

    /**
     * Expects the form Destination(k='v', k2=None). For "Destination(host='a', port=None)" the
     * result is {"host":"a","port":"null"}. Quotes are stripped, and None becomes the string
     * "null". An entry without "=" throws ArrayIndexOutOfBoundsException.
     */
    private ObjectNode parseDestString(String value) {
        ObjectNode dest = mapper.createObjectNode();

        if(getPluginConfig().getConfigAsString(N_A_VALUE_PROP).equals(value)) {
            return null;
        }

        // Assumes the "Destination(" prefix and a closing character; a shorter value throws
        // StringIndexOutOfBoundsException.
        String str = value.substring("Destination(".length(), value.length() - 1);

        String[] entries = str.split(",\\s");

        for (String entry : entries) {
            String[] keyAndValue = entry.split("=");

            if ("None".equals(keyAndValue[1])) {
                dest.put(keyAndValue[0], "null");
            } else {
                dest.put(keyAndValue[0], keyAndValue[1].replace("\'", ""));
            }
        }

        return dest;
    }


    /**
     * Limit 0 drops trailing empty parts, so a closing pipe adds no column.
     */
    private String[] stripTableAttFromLine(String line) {
        return STRIP_TABLE_REGEX.split(line, 0);
    }

    /**
     * Parses value as JSON as it is, with no literal rewriting and no date changes.
     */
    ObjectNode handle78flow(ObjectNode originalXCOMEvent) {
        return parseAndEnrichXCOMEvent(originalXCOMEvent, false, false);
    }

    /**
     * Rewrites Python literals in value before parsing, and reformats timestamp and
     * execution_date.
     */
    ObjectNode handle75flow(ObjectNode originalXCOMEvent) {
        return parseAndEnrichXCOMEvent(originalXCOMEvent, true, true);
    }

    /**
     * Replaces the value string with the parsed object, which is null if parsing fails. With date
     * adjustment on, timestamp and execution_date must both exist as ISO offset strings. Otherwise
     * the exception reaches the task's catch and the task yields no records.
     */
    ObjectNode parseAndEnrichXCOMEvent(ObjectNode originalXCOMEvent, boolean shouldStripPythonString, boolean shouldAdjustDates) {
        // format a new representation of data
        JsonNode value = originalXCOMEvent.get("value");

        if (Objects.nonNull(value)) {
            String valueStr = value.asText();

            ObjectNode jsonValue = getFixedValue(valueStr, shouldStripPythonString);

            originalXCOMEvent.set("value", jsonValue);
        }

        if (shouldAdjustDates) {
            String timestamp = originalXCOMEvent.get("timestamp").asText();

            TemporalAccessor parse = DateTimeFormatter.ISO_OFFSET_DATE_TIME.parse(timestamp);

            Instant updatedTime = Instant.from(parse).truncatedTo(ChronoUnit.MILLIS);

            // Truncation plus TIME_FORMAT_FOR_XPOLOG brings both dates to the millisecond UTC form
            // used for end_date.
            originalXCOMEvent.set("timestamp", new TextNode(TIME_FORMAT_FOR_XPOLOG.format(updatedTime)));

            // execution date
            String execution_date = originalXCOMEvent.get("execution_date").asText();

            parse = DateTimeFormatter.ISO_OFFSET_DATE_TIME.parse(execution_date);

            Instant executionDate = Instant.from(parse).truncatedTo(ChronoUnit.MILLIS);

            originalXCOMEvent.set("execution_date", new TextNode(TIME_FORMAT_FOR_XPOLOG.format(executionDate)));
        }

        return originalXCOMEvent;
    }


    /**
     * Called on every new message. ignoreSsl turns off certificate-chain checks, and an empty
     * preferred-service value leaves the service choice to httpService.
     */
    protected void updateHttpProperties(XpoLogHttpMessageProperties request) {
        boolean ignoreSsl = getPluginConfig().getConfigAsBoolean("ignoreSsl");

        if (ignoreSsl) {
            XpoLogHttpSecureConnectionParams secureParams = new XpoLogHttpSecureConnectionParams();
            secureParams.setValidateCertificateChain(false);
            request.setXpoLogHttpSecureConnectionParams(secureParams);
        }

        String preferredHttpService = getPluginConfig().getConfigAsString("preferredHttpService");

        if (StringUtils.isNotEmpty(preferredHttpService)) {
            request.setPreferredHttpService(preferredHttpService);
        }
    }

    /**
     * Lists a dag's task ids by reusing the caller's request and overwriting its URL and params.
     * It returns null when there is no tasks array. Guava will not cache a null and makes
     * Cache.get throw InvalidCacheLoadException, which sendRequest catches so that the lookup is
     * retried on a later call.
     */
    public List<String> getTaskIds(String url, XpoLogHttpMessageProperties request, String dagId) throws Exception {
        String tasksPath = getPluginConfig().getConfigAsString("getTasksEndPoint");
        String dagIdPlaceHolder = getPluginConfig().getConfigAsString("dagIdPlaceholder");

        tasksPath = tasksPath.replace(dagIdPlaceHolder, dagId);

        request.setBaseUrl(url + tasksPath);
        request.setParams(new HashMap<>());

        updateHttpProperties(request);

        XpoLogHttpResponse resp = httpService.sendMessage(request);

        String content = resp.getContent();

        ObjectNode tasksMainObj = (ObjectNode) mapper.readTree(content);
        // path returns a missing node rather than null, so an absent key reaches the isArray check
        // instead of throwing.
        JsonNode tasks = tasksMainObj.path("tasks");

        if (tasks.isArray()) {
            // A task without task_id throws NullPointerException, which Cache.get wraps and
            // sendRequest does not catch.
            return StreamSupport.stream(tasks.spliterator(), false)
                    .map(node -> node.get("task_id").asText()).collect(Collectors.toList());
        }

        logger.error("No task ids. url = " + request.getBaseUrl() + ", dagId = " + dagId);

        return null;
    }

    /**
     * Exclude wins over include, and both require a full match. With include "etl_.*" and exclude
     * ".*_test", "etl_load_test" is dropped and "etl_load" is kept. With no include pattern,
     * anything not excluded passes.
     */
    private boolean isDagIdRelevant(String dagId) {

        if (patternNeedToBeInitialized) {
            initializePatterns();
        }

        if (excludePattern != null && excludePattern.matcher(dagId).matches()) {
            return false;
        }

        if (includePattern != null) {
            return includePattern.matcher(dagId).matches();
        }

        return true;
    }

    /**
     * Only fills a pattern that is still null and whose config value is not empty, then marks the
     * work done, so config is read once.
     */
    private void initializePatterns() {
        String patternToInclude = getPluginConfig().getDagNameFilterRegexToInclude();

        if (StringUtils.isNotEmpty(patternToInclude) &&
                includePattern == null) {
            includePattern = Pattern.compile(patternToInclude);
        }

        String patternToExclude = getPluginConfig().getDagNameFilterRegexToExclude();

        if (StringUtils.isNotEmpty(patternToExclude) &&
                excludePattern == null) {
            excludePattern = Pattern.compile(patternToExclude);
        }

        patternNeedToBeInitialized = false;
    }

    /**
     * Rewrites only literals that follow ": ", so "[None]" in a list stays as it is and then fails
     * to parse. "{'a': True}" becomes "{'a': true}" and parses, because single quotes are enabled.
     * A parse failure is logged and gives null.
     */
    private ObjectNode getFixedValue(String valueStr, boolean shouldStripPythonString) {
        if (shouldStripPythonString) {
            valueStr = valueStr.replace(": None", ": null");
            valueStr = valueStr.replace(": True", ": true");
            valueStr = valueStr.replace(": False", ": false");
        }

        try {
            return mapper.readValue(valueStr, ObjectNode.class);
        } catch (Exception e) {
            logger.error("failed to parse value object , the obj was " + valueStr, e);
            return null;
        }
    }

    /**
     * Basic credentials joined as user:password and Base64-encoded. getBytes uses the platform
     * default charset, so non-ASCII passwords depend on it.
     */
    private String calculateAuthHeader() {
        String username = getPluginConfig().getUserName();
        String password = getPluginConfig().getUserPassword();

        String toEncode = username + ":" + password;

        return Base64.getEncoder().encodeToString(toEncode.getBytes());
    }

    /**
     * Reverses sendRequest's output: each array element is written back as its own JSON string.
     * Null content, or content that is not a JSON array, gives an empty list after logging.
     */
    @Override
    protected List<String> extractRecordsFromEvent(String content) throws Exception {
        if (content == null) {
            return new ArrayList<>();
        }

        try {
            List<ObjectNode> myObjects = mapper.readValue(content, new TypeReference<List<ObjectNode>>() {
            });
            return myObjects.stream().map(obj -> {
                try {
                    return mapper.writeValueAsString(obj);
                } catch (Exception e) {
                    return null;
                }
            }).filter(Objects::nonNull).collect(Collectors.toList());
        } catch (Exception e) {
            logger.error("Could not extract records from event", e);
            debug("Could not extract records from event. Content = " + content, e);
        }

        return new ArrayList<>();
    }

    @Override
    protected List<String> getRecordsFromUrlList(List<String> records) {
        return null;
    }

    /**
     * Paging is handled inside sendRequest through offsets, so there is no token to extract.
     */
    @Override
    protected void extractNextToken(XpoLogHttpResponse response) throws JsonProcessingException {

    }


    /**
     * Reads end_date in TIME_FORMAT_FOR_XPOLOG form from a JSON string or node. Other types, or
     * unparseable strings, give null. A node without end_date throws NullPointerException.
     */
    @Override
    public Instant getTimeFromEvent(Object event) {
        JsonNode eventJson = null;

        if (event instanceof String) {
            try {
                eventJson = mapper.readValue((String) event, JsonNode.class);
            } catch (Exception e) {
                eventJson = null;
            }
        } else if (event instanceof JsonNode) {
            eventJson = (JsonNode) event;
        }

        if (eventJson != null) {
            String end_date = eventJson.get("end_date").asText();
            return Instant.from(TIME_FORMAT_FOR_XPOLOG.parse(end_date));
        }

        return null;
    }

    /**
     * Joins dag_id, task_id and end_date with no separator, so dag "ab" with task "c" and dag "a"
     * with task "bc" give the same id for the same end date. Only JsonNode input is handled;
     * strings give null.
     */
    @Override
    public String getIdFromEvent(Object event) {
        if (event instanceof JsonNode) {
            JsonNode eventJson = (JsonNode) event;
            return eventJson.get("dag_id").asText() + eventJson.get("task_id").asText() + eventJson.get("end_date").asText();
        }

        return null;
    }

    @Override
    public AccellionPluginConfig getPluginConfig() {
        return (AccellionPluginConfig) pluginConfig;
    }

    /**
     * Reads the split settings from config; nulls fall back to the defaults inside the overload.
     */
    private List<ObjectNode> flatten(ObjectNode jsonNode) {
        String arrayJsonPath = getPluginConfig().getConfigAsString("arrayJsonPath");
        String pathSeparator = getPluginConfig().getConfigAsString("pathSeparator");
        String newKey = getPluginConfig().getConfigAsString("newKey");

        return flatten(jsonNode, arrayJsonPath, pathSeparator, newKey);
    }

    /**
     * Walks every path part but the last and returns the object that holds the array. A missing
     * key yields null, and a non-object value throws ClassCastException; the caller's catch
     * handles both.
     */
    private ObjectNode getArrObject(ObjectNode jsonNode, String[] pathParts) {
        ObjectNode res = jsonNode;

        String key;

        for(int i = 0; i < pathParts.length - 1 && res != null; ++i) {
            key = pathParts[i];

            res = (ObjectNode) res.get(key);
        }

        return res;
    }

    /**
     * Splits one record into one record per array element. With path "value->files",
     * {value:{files:[a,b]}} becomes {value:{files:a}} and {value:{files:b}}, or uses newKey in
     * place of files. A missing or empty array returns the record itself. A non-empty non-array
     * value is removed and yields an empty list. Any exception returns the record as it is.
     */
    private List<ObjectNode> flatten(ObjectNode jsonNode, String path, String pathSeparator, String newKey) {
        try {
            if(path == null) {
                path = DEFAULT_JSON_PATH;
            }

            if(pathSeparator == null) {
                pathSeparator = DEFAULT_JSON_PATH_SEPARATOR;
            }

            // The separator is used as a regex; "->" has no special characters.
            String[] pathParts = path.split(pathSeparator);

            ObjectNode objContainingArray = getArrObject(jsonNode, pathParts);

            String arrKey = pathParts[pathParts.length - 1];

            if (newKey == null || newKey.isEmpty()) {
                newKey = arrKey;
            }

            final String finalNewKey = newKey;

            // remove takes the array off the shared object. Each element is then set in its place,
            // and the whole record is deep-copied, so every copy is independent.
            JsonNode jsonNodeArr = objContainingArray.remove(arrKey);

            List<ObjectNode> flattened = new ArrayList<>();

            if(jsonNodeArr == null || jsonNodeArr.size() == 0) {
                return Arrays.asList(jsonNode);
            }

            if(jsonNodeArr instanceof ArrayNode) {
                ArrayNode arr = (ArrayNode)jsonNodeArr;

                arr.elements().forEachRemaining(node -> {
                    objContainingArray.set(finalNewKey, node);

                    flattened.add(jsonNode.deepCopy());
                });
            }

            return flattened;
        } catch (Exception e) {
            return jsonNode == null ? null : Arrays.asList(jsonNode);
        }
    }

    /**
     * Dedupe key for log records. equals and hashCode cover both fields and allow nulls. Changing
     * a field through a setter after the tuple is used as a HashMap key makes that entry
     * unreachable.
     */
    public static class TaskAndPathTuple {
        protected String taskid;
        protected String path;

        public TaskAndPathTuple(String taskid, String path) {
            this.taskid = taskid;
            this.path = path;
        }

        public String getTaskid() {
            return taskid;
        }

        public void setTaskid(String taskid) {
            this.taskid = taskid;
        }

        public String getPath() {
            return path;
        }

        public void setPath(String path) {
            this.path = path;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            TaskAndPathTuple that = (TaskAndPathTuple) o;
            return Objects.equals(taskid, that.taskid) &&
                    Objects.equals(path, that.path);
        }

        @Override
        public int hashCode() {
            return Objects.hash(taskid, path);
        }
    }
}
