package org.talend.transform.io.config;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.avro.Schema;
import org.talend.transform.io.RepConfiguration;

/**
 * Cache of the schemas and representation configurations of one map's IO configurations, keyed
 * by element path ("in$...", "out$..."): each schema is parsed once and each configuration is built
 * once, by the factory the element config names, loaded through the given class loader. Safe for
 * concurrent executions of the map.
 */
public class IOConfigCache implements IOConfigCacheProvider {

  /**
   * Every factory class named by an element config is loaded through this loader.
   */
  private final ClassLoader _factoryCl;

  /**
   * Both maps are keyed by element path only. A later call with the same path gets the cached
   * value, whatever elemIOConfig it passes.
   */
  private final Map<String, Schema> _schemas = new ConcurrentHashMap<>();

  private final Map<String, RepConfiguration> _configurations = new ConcurrentHashMap<>();

  public IOConfigCache(ClassLoader factoryCl) {
    _factoryCl = factoryCl;
  }

  @Override
  public Schema getSchemaFromConfig(String elemPath, ElementIOConfig elemIOConfig) {
    // If parsing throws, nothing is stored, so the next call parses again.
    return _schemas.computeIfAbsent(elemPath,
        p -> new Schema.Parser().parse(elemIOConfig.getSchemaAsString()));
  }

  /**
   * A factory that gives no configuration (null) is asked again on the next call.
   */
  @Override
  public RepConfiguration getConfiguration(String elemPath, ElementIOConfig elemIOConfig) {
    // The schema comes from the separate schema map, so this nested computeIfAbsent never updates
    // the map it runs in.
    return _configurations.computeIfAbsent(elemPath,
        p -> IOConfigUtils.getRepConfigurationFactory(elemIOConfig, _factoryCl)
            .getConfiguration(elemIOConfig, getSchemaFromConfig(elemPath, elemIOConfig)));
  }
}
