/*
 * Plain stand-in for the host program that loads the plugin: it reads a settings file, creates
 * AccellionPlugin, calls init and connect, reads one time window and prints each record with its
 * time and id.
 * Usage: Host <settings file> <start> <end> [--init]   (start and end as 2026-12-01T00:00:00Z)
 */
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import impl.accellion.AccellionPlugin;

import java.io.File;
import java.time.Instant;

public class Host {

    public static void main(String[] args) throws Exception {
        ObjectMapper mapper = new ObjectMapper();
        AccellionPlugin plugin = new AccellionPlugin();

        plugin.init((ObjectNode) mapper.readTree(new File(args[0])));
        plugin.connect();
        plugin.setInitMode(args.length > 3 && "--init".equals(args[3]));

        for (String record : plugin.getRecords(Instant.parse(args[1]), Instant.parse(args[2]))) {
            JsonNode event = mapper.readTree(record);
            System.out.println(plugin.getTimeFromEvent(event) + " " + plugin.getIdFromEvent(event) + " " + record);
        }
    }
}
