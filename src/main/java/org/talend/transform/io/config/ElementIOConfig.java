/*
 * Holds the settings for one element's input or output: schema text, record and stream element
 * paths, factory class name, URL, append flag and a representation config, plus child
 * configurations keyed by element path. Every value is read from and written to the JSON object
 * kept by IOConfigBase through the key constants below, so a config and its children can be built
 * from JSON or turned back into it. Setters return this so calls can be chained, and the builder
 * methods hand back the same instance rather than a copy.
 */
package org.talend.transform.io.config;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public class ElementIOConfig extends IOConfigBase {

  private static final String NESTED_ELEMENT_IO_CONFIGS = "nestedElementIOConfigs";

  private static final String STREAM_ELEMENT_PATH = "streamElementPath";

  private static final String REP_CONFIG = "repConfig";

  private static final String APPEND_TO_FILE = "appendToFile";

  private static final String URL = "url";

  private static final String FACTORY_CLASS = "factoryClass";

  private static final String RECORD_ELEMENT_PATH = "recordElementPath";

  private static final String SCHEMA_AS_STRING = "schemaAsString";

  private static final String MAP_INPUT_IO_CONFIGS = "mapInputIOConfigs";

  public ElementIOConfig() {
    super();
  }

  public ElementIOConfig(JSONObject jo) {
    super(jo);
  }

  public String getSchemaAsString() {
    return optString(SCHEMA_AS_STRING);
  }

  public ElementIOConfig setSchemaAsString(String schemaAsString) {
    put(SCHEMA_AS_STRING, schemaAsString);
    return this;
  }

  public String getRecordElementPath() {
    return optString(RECORD_ELEMENT_PATH);
  }

  public ElementIOConfig setRecordElementPath(String recordElementPath) {
    put(RECORD_ELEMENT_PATH, recordElementPath);
    return this;
  }

  public String getFactoryClass() {
    return optString(FACTORY_CLASS);
  }

  public ElementIOConfig setFactoryClass(String factoryClass) {
    put(FACTORY_CLASS, factoryClass);
    return this;
  }

  public String getUrl() {
    return optString(URL);
  }

  public ElementIOConfig setUrl(String url) {
    put(URL, url);
    return this;
  }

  public boolean getAppendToFile() {
    return optBoolean(APPEND_TO_FILE);
  }

  public ElementIOConfig setAppendToFile(boolean appendToFile) {
    put(APPEND_TO_FILE, appendToFile);
    return this;
  }

  /**
   * Reads the object written by setRepConfig, whose single key is the config's class name, and
   * passes it to RepConfigBase.get to rebuild the typed config.
   */
  public RepConfigBase<?> getRepConfig() {
    return RepConfigBase.get(optJSONObject(REP_CONFIG));
  }

  /**
   * Wraps the config's JSON under its class name, for example {"SomeRepConfig": {...}}, so the
   * getter can tell which RepConfigBase subtype to rebuild.
   */
  public ElementIOConfig setRepConfig(RepConfigBase<?> repConfig) {
    JSONObject o = new JSONObject();
    o.put(repConfig.getClassName(), repConfig.getJSONObject());
    put(REP_CONFIG, o);
    return this;
  }

  public String getStreamElementPath() {
    return optString(STREAM_ELEMENT_PATH);
  }

  public ElementIOConfig setStreamElementPath(String streamElementPath) {
    put(STREAM_ELEMENT_PATH, streamElementPath);
    return this;
  }

  /**
   * Builds a fresh map of new ElementIOConfig wrappers each time, so changing the returned map
   * does not change this config. The stored value may hold the entries directly or under a "map"
   * key, and both forms are read the same way. When the key is absent the result is an empty map.
   */
  public Map<String, ElementIOConfig> getNestedElementIOConfigs() {
    Map<String, ElementIOConfig> res = new LinkedHashMap<>();
    JSONObject neics = optJSONObject(NESTED_ELEMENT_IO_CONFIGS);
    if (neics != null) {
      JSONObject map = neics.has("map") ? neics.getJSONObject("map") : neics;
      map.keySet().forEach(k -> res.put(k, new ElementIOConfig(map.getJSONObject(k))));
    }
    return res;
  }

  /**
   * Creates the container on first use, then stores the child's JSON under elementPath; adding the
   * same path again replaces the earlier child.
   */
  public ElementIOConfig addNestedElementIOConfig(String elementPath,
      ElementIOConfig elementIOConfig) {
    JSONObject neics = optJSONObject(NESTED_ELEMENT_IO_CONFIGS);
    if (neics == null) {
      neics = new JSONObject();
      put(NESTED_ELEMENT_IO_CONFIGS, neics);
    }
    neics.put(elementPath, elementIOConfig.getJSONObject());
    return this;
  }

  /**
   * Replaces every nested config at once, unlike addNestedElementIOConfig, which merges one entry
   * into the existing ones.
   */
  public ElementIOConfig setNestedElementIOConfigs(
      Map<String, ElementIOConfig> nestedElementIOConfigs) {
    if (nestedElementIOConfigs == null) {
      put(NESTED_ELEMENT_IO_CONFIGS, (JSONObject) null);
    } else {
      JSONObject o = new JSONObject();
      nestedElementIOConfigs.forEach((k, v) -> o.put(k, v.getJSONObject()));
      put(NESTED_ELEMENT_IO_CONFIGS, o);
    }
    return this;
  }

  /**
   * Same storage scheme as addNestedElementIOConfig but under the map-input key; IOConfigUtils
   * reads only the first entry in stored order.
   */
  public ElementIOConfig setMapInputElementIOConfig(String elementPath,
                                                    ElementIOConfig elementIOConfig) {
    JSONObject neics = optJSONObject(MAP_INPUT_IO_CONFIGS);
    if (neics == null) {
      neics = new JSONObject();
      put(MAP_INPUT_IO_CONFIGS, neics);
    }
    neics.put(elementPath, elementIOConfig.getJSONObject());
    return this;
  }

  public Map<String, ElementIOConfig> getMapInputElementIOConfig() {
    Map<String, ElementIOConfig> res = new LinkedHashMap<>();
    JSONObject neics = optJSONObject(MAP_INPUT_IO_CONFIGS);
    if (neics != null) {
      JSONObject map = neics.has("map") ? neics.getJSONObject("map") : neics;
      map.keySet().forEach(k -> res.put(k, new ElementIOConfig(map.getJSONObject(k))));
    }
    return res;
  }


  /*
   * **********************************************************************
   * Builder
   * **********************************************************************
   */

  public static ElementIOConfig newBuilder() {
    return new ElementIOConfig();
  }

  public ElementIOConfig build() {
    return this;
  }
}
