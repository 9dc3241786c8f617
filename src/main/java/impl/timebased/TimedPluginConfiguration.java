package impl.timebased;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * Reads the settings that the host hands to a time-based plugin as JSON. A missing key gives
 * null, false or the default given.
 */
public class TimedPluginConfiguration {
    public static final String LIMIT_PER_REQUEST = "limitPerRequest";

    protected JsonNode formData;

    public TimedPluginConfiguration(final JsonNode pluginConfiguration) {
        this.formData = pluginConfiguration;
    }

    public String getConfigAsString(JsonNode node, String key) {
        JsonNode value = node.get(key);
        return value == null || value.isNull() ? null : value.asText();
    }

    public String getConfigAsString(String key) {
        return getConfigAsString(formData, key);
    }

    public boolean getConfigAsBoolean(String key) {
        return getConfigAsBoolean(key, false);
    }

    public boolean getConfigAsBoolean(String key, boolean defaultValue) {
        JsonNode value = formData.get(key);
        return value == null ? defaultValue : value.asBoolean(defaultValue);
    }

    public int getConfigAsInt(String key, int defaultValue) {
        JsonNode value = formData.get(key);
        return value == null ? defaultValue : value.asInt(defaultValue);
    }

    /**
     * The page size, sent as the limit of each paged request.
     */
    public int getLimitPerRequest() {
        return getConfigAsInt(LIMIT_PER_REQUEST, 100);
    }
}
