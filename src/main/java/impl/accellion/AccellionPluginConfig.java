/*
 * Reads the plugin's connection settings (base URL, user name, password) and the DAG-name include
 * and exclude patterns out of its JSON configuration. The configuration node goes to the inherited
 * timed-configuration base, and each getter looks up one key in the inherited formData through
 * getConfigAsString.
 */
package impl.accellion;

import com.fasterxml.jackson.databind.JsonNode;

import impl.timebased.TimedPluginConfiguration;

/**
 * Manages reading the plugin configuration data from the form data.
 */
public class AccellionPluginConfig extends TimedPluginConfiguration {
    /**
     * These constants are the key names used in the configuration form data, and the getters below
     * pass one of them to the lookup.
     */
    public static final String DAG_ID_PLACEHOLDER = "dagIdPlaceholder";
    public static final String RUN_ID_PLACEHOLDER = "runIdPlaceholder";
    public static final String TASK_ID_PLACEHOLDER = "taskIdPlaceholder";
    public static final String RETRY_NUM_PLACEHOLDER = "retryNumberPlaceholder";
    public static final String MAX_NUMBER_OF_RETRIES = "maxNumberOfRetries";
    public static final String MAX_NUMBER_OF_RETRIES_ON_404 = "maxNumberOfRetriesOn404";
    public static final String SKIP_ERRONEOUS_STATUS_CODE = "skipErroneousStatusCode";
    public static final String GET_DAG_RUNS_ENDPOINT = "getDagRunsEndPoint";
    public static final String GET_TASKS_ENDPOINT = "getTasksEndPoint";
    public static final String GET_XCOM_ENDPOINT = "getXComForDagEndpoint";
    public static final String GET_LOGS_FOR_RETRY_NUM_ENDPOINT = "getLogsForDagRunIdByTryNumber";
    public static final String GET_TASK_INSTANCES = "getTaskInstances";
    public static final String PRINT_TO_CONSOLE = "printToConsole";
    public static final String PRINT_DEBUG_TO_LOG = "printDebugToLog";
    public static final String TASKS_TO_READ_LOGS_FROM_LIST = "tasksToReadLogsFrom";
    public static final String DAG_NAME_FILTER_REGEX_TO_INCLUDE = "dagNameFilterRegexToInclude";
    public static final String DAG_NAME_FILTER_REGEX_TO_EXCLUDE = "dagNameFilterRegexToExclude";
    public static final String USER_NAME = "userName";
    public static final String PASSWORD = "password";
    public static final String BASE_URL = "baseUrl";

    /**
     * The node is handed to the parent unchanged and nothing is read from it here.
     */
    public AccellionPluginConfig(final JsonNode pluginConfiguration) {
        super(pluginConfiguration);
    }

    /**
     * Each getter looks its key up again on every call, with no caching in this class.
     */
    public String baseUrl() {
        return getConfigAsString(formData, BASE_URL);
    }

    public String getUserName() {
        return getConfigAsString(formData, USER_NAME);
    }

    public String getUserPassword() {
        return getConfigAsString(formData, PASSWORD);
    }

    /**
     * Both filter patterns come back as raw strings and are not compiled here, so a malformed
     * pattern does not fail in this class.
     */
    public String getDagNameFilterRegexToInclude() {
        return getConfigAsString(formData, DAG_NAME_FILTER_REGEX_TO_INCLUDE);
    }

    public String getDagNameFilterRegexToExclude() {
        return getConfigAsString(formData, DAG_NAME_FILTER_REGEX_TO_EXCLUDE);
    }
}
