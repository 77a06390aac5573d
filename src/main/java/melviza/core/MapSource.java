package melviza.core;

import java.util.Map;

/** Two maps copied by MapPair. */
public final class MapSource {
    /**
     * Both maps are public and start out null.
     */
    public Map firstMap;

    public Map secondMap;
}
