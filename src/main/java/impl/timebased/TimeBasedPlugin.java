/*
 * Defines the contract for reading one time window over HTTP. Subclasses supply the request for a
 * window, the parsing of its body into record strings, and the time and id of each event.
 * getRecords ties the request and the parsing together. The two settings getters read through the
 * abstract getPluginConfig rather than the pluginConfig field, so they return whatever
 * configuration the subclass hands back.
 */
package impl.timebased;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.xpolog.plugins.common.interfaces.services.http.XpoLogHttpResponse;
import com.xpolog.plugins.common.interfaces.services.http.XpoLogHttpService;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of the plugins that the host reads by time window: it calls init and connect, then
 * getRecords for each window.
 */
public abstract class TimeBasedPlugin {
    /**
     * Settings keys read below. A missing key, or a value that Jackson's asInt cannot turn into a
     * number, gives the defaults 10 and 10000.
     */
    public static final String MIN_NUMBER_OF_LINES = "minNumberOfLines";
    public static final String MAX_ALLOWED_EVENTS_BEFORE_FLUSH = "maxAllowedEventsBeforeFlush";

    protected TimedPluginConfiguration pluginConfig;

    protected ObjectMapper mapper = new ObjectMapper();

    protected XpoLogHttpService httpService = new XpoLogHttpService();

    protected Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Set by the host for its first, sample read, which stops after getMinNumberOfLines() records.
     */
    protected boolean initMode;

    public abstract void init(ObjectNode pluginConfig) throws Exception;

    public abstract void connect();

    protected abstract XpoLogHttpResponse sendRequest(Instant startTime, Instant endTime) throws Exception;

    protected abstract List<String> extractRecordsFromEvent(String content) throws Exception;

    protected abstract List<String> getRecordsFromUrlList(List<String> records);

    protected abstract void extractNextToken(XpoLogHttpResponse response) throws JsonProcessingException;

    public abstract Instant getTimeFromEvent(Object event);

    public abstract String getIdFromEvent(Object event);

    public abstract TimedPluginConfiguration getPluginConfig();

    public void setInitMode(boolean initMode) {
        this.initMode = initMode;
    }

    public int getMinNumberOfLines() {
        // With {"minNumberOfLines": 1} this gives 1. With {} or {"minNumberOfLines": "many"} it
        // gives 10.
        return getPluginConfig().getConfigAsInt(MIN_NUMBER_OF_LINES, 10);
    }

    public int maxAllowedEventsBeforeFlush() {
        return getPluginConfig().getConfigAsInt(MAX_ALLOWED_EVENTS_BEFORE_FLUSH, 10000);
    }

    /**
     * The records of the window; a status other than 200 is logged and gives none.
     */
    public List<String> getRecords(Instant startTime, Instant endTime) throws Exception {
        // Exceptions thrown by sendRequest pass to the caller unchanged; only the status check
        // below turns a failed answer into an empty result.
        XpoLogHttpResponse response = sendRequest(startTime, endTime);

        // Only exactly 200 counts as success, so 204 or any other 2xx also gives an empty list,
        // and the body of such an answer is never parsed.
        if (response.getStatusCode() != 200) {
            logger.error("Could not read records. Status code = " + response.getStatusCode() + ", startTime = " + startTime + ", endTime = " + endTime);
            return new ArrayList<>();
        }

        return extractRecordsFromEvent(response.getContent());
    }
}
