/*
 * Flattens a JSON server configuration into one map from each IP string to the name of the server
 * that lists it. getDomainMapFromConfig has Gson read the JSON as an object whose values hold
 * sections, each section holding servers. It then calls ipsToHashMap on every section to copy each
 * server's IPs into the shared result map. Any failure, including a missing list or a null
 * top-level value, is logged. The map built up to that point is still returned.
 */
package unified.vpn.sdk;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import androidx.annotation.NonNull;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DomainMapParser {
    final Logger log = Logger.create("DomainMapParser");

    public Map<String,String> getDomainMapFromConfig(@NonNull String json) {
        HashMap<String, String> result = new HashMap<>();
        try {
            Gson gson = new Gson();
             Type configType = new TypeToken<Map<String, Default>>(){}.getType();
            Map<String, Default> entries = gson.<Map<String, Default>>fromJson(json, configType);
            for (Default item : entries.values()) {
                for (Section section : item.sections) {
                    ipsToHashMap(section, result);
                }
            }
        } catch (Throwable e) {
            // Entries added before the failure stay in the result, so a partly broken config
            // yields a partial map rather than an empty one.
            log.error(e);
        }
        return result;
    }

    private void ipsToHashMap(@NonNull Section section, @NonNull Map<String,String> result) {
        for (Server server : section.servers) {
            for (String ip: server.ips) {
                // An IP listed by two servers keeps the name of the one visited last.
                result.put(ip, server.name);
            }
        }
    }

    public class Default {
        @SerializedName("sections") List<Section> sections;
    }

    public class Section {
        @SerializedName("servers") List<Server> servers;
    }

    public class Server {
        @SerializedName("name") String name;
        @SerializedName("ips") List<String> ips;
    }

}
