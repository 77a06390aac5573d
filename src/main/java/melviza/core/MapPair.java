/*
 * Takes shallow copies of both maps from a MapSource, so later changes to the source maps do not
 * reach these fields.
 */
package melviza.core;

import java.util.HashMap;

public final class MapPair {
  public final HashMap<Object, Object> firstMap;
  public final HashMap<Object, Object> secondMap;

  public MapPair(MapSource mapSource) {
    this.firstMap = new HashMap(mapSource.firstMap);
    this.secondMap = new HashMap(mapSource.secondMap);
  }
}
