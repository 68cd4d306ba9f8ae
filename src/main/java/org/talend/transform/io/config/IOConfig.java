package org.talend.transform.io.config;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.avro.Schema;
import org.json.JSONObject;
import org.talend.transform.avro.AvroSchemaUtils;

/**
 * The input or output configuration of a map (inprops.json or outprops.json): its direction and
 * one element IO configuration per element path ("in$", "in$/a/b", "out$", ...), in the order they
 * are stored.
 */
public class IOConfig extends IOConfigBase {

  private static final String DIRECTION = "direction";

  private static final String ELEMENT_IO_CONFIGS = "elementIOConfigs";

  public IOConfig(JSONObject jo) {
    // The given object is used live, not copied.
    super(jo);
  }

  public IOConfig(Direction direction) {
    super();
    setDirection(direction);
  }

  public static IOConfig deserialize(InputStream is) throws IOException {
    // Closes the stream. Text that is not one JSON object throws JSONException, not IOException.
    return new IOConfig(read(is));
  }

  public Direction getDirection() {
    String direction = optEnum(DIRECTION, "org.talend.transform.io.config.Direction"); //$NON-NLS-1$
    // A stored name that is not a Direction constant makes valueOf throw IllegalArgumentException.
    return direction == null ? null : Direction.valueOf(direction);
  }

  public IOConfig setDirection(Direction direction) {
    put(DIRECTION, direction == null ? null : direction.toString());
    return this;
  }

  public Map<String, ElementIOConfig> getElementIOConfigs() {
    Map<String, ElementIOConfig> res = new LinkedHashMap<>();
    JSONObject eics = optJSONObject(ELEMENT_IO_CONFIGS);
    if (eics != null) {
      // Both a flat object of path to config and one wrapped under a "map" key are read, as for the
      // nested configs of ElementIOConfig.
      JSONObject map = eics.has("map") ? eics.getJSONObject("map") : eics;
      map.keySet().forEach(k -> res.put(k, new ElementIOConfig(map.getJSONObject(k))));
    }
    return res;
  }

  /**
   * Adding under an existing element path replaces the earlier config for that path and keeps its
   * place.
   */
  public IOConfig addElementIOConfig(String elementPath, ElementIOConfig elementIOConfig) {
    JSONObject eics = optJSONObject(ELEMENT_IO_CONFIGS);
    if (eics == null) {
      // An ordered object, so entries keep insertion order and the first one added wins ties in
      // getTopElementIOConfig.
      eics = newJSONObject();
      put(ELEMENT_IO_CONFIGS, eics);
    } else if (eics.has("map")) {
      // Entries go inside an existing "map" wrapper, because getElementIOConfigs reads only the
      // wrapper when one is present.
      eics = eics.getJSONObject("map");
    }
    eics.put(elementPath, elementIOConfig.getJSONObject());
    return this;
  }

  /**
   * The entry of the document root: the element path with the fewest steps, the first one stored
   * on a tie; null when there is none.
   */
  public Map.Entry<String, ElementIOConfig> getTopElementIOConfig() {
    Map.Entry<String, ElementIOConfig> top = null;
    int topSteps = 0;
    for (Map.Entry<String, ElementIOConfig> entry : getElementIOConfigs().entrySet()) {
      // The limit -1 keeps trailing empty parts, so a path ending in the separator counts one more
      // step.
      int steps = entry.getKey().split(IOConfigUtils.PATH_SEPARATOR, -1).length;
      if (top == null || steps < topSteps) {
        top = entry;
        topSteps = steps;
      }
    }
    return top;
  }

  /**
   * The name of the document root: the first step of the top element's record element path, or
   * when it has none the original name of its schema.
   */
  public String getRootName() {
    // Needs at least one element config. With none, the top entry is null and this throws
    // NullPointerException.
    ElementIOConfig top = getTopElementIOConfig().getValue();
    String path = top.getRecordElementPath();
    if (path != null && !path.isEmpty()) {
      return path.split(IOConfigUtils.PATH_SEPARATOR)[0];
    }
    // The schema text is parsed again on every call.
    return AvroSchemaUtils.getOriginalName(new Schema.Parser().parse(top.getSchemaAsString()));
  }

  /**
   * The schema of the top element, taken through the cache.
   */
  public Schema getSchema(IOConfigCacheProvider cacheProvider) {
    // As in getRootName, with no element configs this throws NullPointerException.
    Map.Entry<String, ElementIOConfig> top = getTopElementIOConfig();
    return cacheProvider.getSchemaFromConfig(top.getKey(), top.getValue());
  }
}
