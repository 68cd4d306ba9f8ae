/*
 * Checks an IOConfig before it is run and throws IOConfigException when it does not fit. One check
 * requires that every element config key, and the top element's map-input key, appears among the
 * caller's stream keys. The other check limits how many element configs a single operation may
 * hold.
 */
package org.talend.transform.io.config;

import java.util.Collection;
import java.util.Map;

public class IOConfigChecker {

  /**
   * Tests the map-input key first, then the element keys in map order, and stops at the first key
   * missing from streamKeys; keys found in streamKeys but not in the config are allowed.
   */
  public static void check(Collection<String> streamKeys, IOConfig ioProps) {
    Map.Entry<String, ElementIOConfig> topElementIOConfig = ioProps.getTopElementIOConfig();
    Map.Entry<String, ElementIOConfig> mapInputIOConfig = IOConfigUtils.getMapInputElementIOConfig(topElementIOConfig.getValue());
    if (mapInputIOConfig != null && !streamKeys.contains(mapInputIOConfig.getKey())) {
      throw new IOConfigException("Stream key "+ mapInputIOConfig.getKey() +" does not match an element IO Config");
    }
    for (CharSequence elemPropsKey : ioProps.getElementIOConfigs().keySet()) {
      if (!streamKeys.contains(elemPropsKey)) {
        throw new IOConfigException("Stream key "+ elemPropsKey +" does not match an element IO Config");
      }
    }
  }

  /**
   * Zero configs are rejected, one or two are accepted, and three or more are rejected, which
   * matches what IOConfigUtils.getElemIOConfigEntry accepts.
   */
  public static void check(IOConfig ioProps) {
    if (ioProps.getElementIOConfigs().size() == 0) {
      throw new IOConfigException("IO Config must contain an IO element Config");
    } else if (ioProps.getElementIOConfigs().size() > 1) {
      if (ioProps.getElementIOConfigs().size() == 2) {
        // two element configs are still accepted for a single IO operation
      } else {
        throw new IOConfigException(
            "IO Config contain more than one IO element, " + "but this is a single IO operation");
      }
    }
  }

}
