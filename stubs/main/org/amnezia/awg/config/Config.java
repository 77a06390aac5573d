// Stand-in for the AmneziaWG library (its backend, config and crypto are not available here).
package org.amnezia.awg.config;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.amnezia.awg.crypto.Key;

/**
 * Stand-in for the AmneziaWG config: parses wg-quick text, one [Interface] section and any
 * number of [Peer] sections of "Key = Value" lines ('#' starts a comment). Throws on text that is
 * not a valid config.
 */
public final class Config {
    /**
     * Sections stay as raw maps of lowercased keys to strings; the library's parser builds typed
     * interface and peer objects and rejects unknown or malformed attributes, while this stub
     * checks only the keys.
     */
    public final Map<String, String> interfaceSection = new LinkedHashMap<>();
    public final List<Map<String, String>> peers = new ArrayList<>();

    public static Config parse(BufferedReader reader) throws IOException, BadConfigException {
        Config config = new Config();
        Map<String, String> section = null;
        boolean hasInterface = false;
        String line;
        int number = 0;
        while ((line = reader.readLine()) != null) {
            number++;
            int hash = line.indexOf('#');
            if (hash >= 0) line = line.substring(0, hash);
            line = line.trim();
            if (line.isEmpty()) continue;
            if (line.equalsIgnoreCase("[Interface]")) {
                if (hasInterface) throw new BadConfigException("Line " + number + ": a second [Interface]");
                hasInterface = true;
                section = config.interfaceSection;
            } else if (line.equalsIgnoreCase("[Peer]")) {
                section = new LinkedHashMap<>();
                config.peers.add(section);
            } else if (line.startsWith("[")) {
                throw new BadConfigException("Line " + number + ": unknown section " + line);
            } else {
                int eq = line.indexOf('=');
                if (eq <= 0 || section == null) throw new BadConfigException("Line " + number + ": not a key = value line in a section");
                section.put(line.substring(0, eq).trim().toLowerCase(), line.substring(eq + 1).trim());
            }
        }
        if (!hasInterface) throw new BadConfigException("No [Interface] section");
        checkKey(config.interfaceSection, "privatekey");
        for (Map<String, String> peer : config.peers) {
            checkKey(peer, "publickey");
        }
        return config;
    }

    private static void checkKey(Map<String, String> section, String name) throws BadConfigException {
        String value = section.get(name);
        if (value == null) throw new BadConfigException("Missing " + name);
        try {
            Key.fromBase64(value);
        } catch (IllegalArgumentException e) {
            throw new BadConfigException("Bad " + name + ": " + e.getMessage());
        }
    }

    /**
     * Nested and message-only here; the library's BadConfigException is a separate class carrying
     * a section, location and reason.
     */
    public static final class BadConfigException extends Exception {
        public BadConfigException(String message) {
            super(message);
        }
    }
}
